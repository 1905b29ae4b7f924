/*
 * Robolectric tests of the Sincronizacion screen against a TdsServer started anew for each test. A
 * test changes the server's data through its h2() connection, runs a sync with
 * ServidorPrueba.sincronizar, and then checks three things: the screen's labels through pantalla,
 * the device's SQLite row counts through filas, and single values through local. Running the sync
 * twice shows that a second run against changed server data updates rows and does not add them,
 * since the row counts stay the same.
 */
package com.valvinix.ajerureCobranzaSanycer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.sql.Connection;
import java.util.concurrent.TimeUnit;

import stubs.sqlserver.TdsServer;

@RunWith(RobolectricTestRunner.class)
public class SincronizacionTest {

    private static final String TABLAS = "MONEDA COTIZACION EMPRESA TIPOCOMPROBANTE COBRADOR CLIENTES VENTAS FACTURACOBRAR "
            + "TIPOCLIENTE TIPONOTIFICACION BANCO TIPOTARJETA TIPOFORMACOBRO LIBRADOR NUMERORECIBO";
    /**
     * Expected row counts of the TABLAS tables, matched by position: MONEDA 2, COTIZACION 2, and
     * so on to NUMERORECIBO 1. Each count is followed by a space, which is the form filas()
     * builds.
     */
    private static final String FILAS = "2 2 1 2 2 3 6 9 2 3 2 2 5 2 1 ";
    /** The receipt range on the device, then CONFIGURACION.INICIOFACTURA. */
    private static final String RANGO = "SELECT CODCOBRADOR || ' ' || RANGO1 || ' ' || RANGO2 || ' ' || ULTIMO || ' ' || INICIOFACTURA "
            + "FROM NUMERORECIBO, CONFIGURACION";

    private TdsServer servidor;

    @Before
    public void setUp() throws Exception {
        // A fresh server for every test, closed again in tearDown, so data changed by one test
        // never reaches another.
        servidor = ServidorPrueba.iniciar();
    }

    @After
    public void tearDown() {
        servidor.close();
        // These four fields are static on MainActivity and outlive the activity, so they are
        // cleared here; otherwise the next test would start with them already set.
        MainActivity.ip = null;
        MainActivity.basedatos = null;
        MainActivity.usuariobd = null;
        MainActivity.passbd = null;
    }

    /** The first column of each row of a local query, each followed by a space. */
    private static String local(String sql) {
        // Each call opens and closes its own database handle, so nothing stays open between
        // queries or into the next test.
        SQLiteDatabase db = new AjerureSQLite(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor c = db.rawQuery(sql, null);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) sb.append(c.getString(0)).append(' ');
        c.close();
        db.close();
        return sb.toString();
    }

    private static String filas() {
        StringBuilder sb = new StringBuilder();
        // With MONEDA at 2 rows and COTIZACION at 2, the result starts "2 2 ", the same form as
        // FILAS.
        for (String t : TABLAS.split(" ")) sb.append(local("SELECT COUNT(*) FROM " + t));
        return sb.toString();
    }

    /** The screen's labels for currencies, installments, clients and receipt ranges, then the message. */
    private static String pantalla(Sincronizacion s) {
        StringBuilder sb = new StringBuilder();
        // Labels are read in this fixed order and each is followed by '|'. The expected strings in
        // the tests list them the same way, ending with the message label.
        for (int id : new int[]{R.id.dismo, R.id.ingmo, R.id.actmo, R.id.ingemp, R.id.ingcuen, R.id.ingtico, R.id.ingcob,
                R.id.ingcli, R.id.actcli, R.id.ingtinot, R.id.ingban, R.id.ingtitar, R.id.ingrec, R.id.actrec, R.id.error})
            sb.append(((TextView) s.findViewById(id)).getText()).append('|');
        return sb.toString();
    }

    @Test
    public void sincronizaLosCatalogosYLuegoActualiza() throws Exception {
        // The rate goes straight into the server's H2 database, before the first sync runs.
        try (Connection h2 = servidor.h2()) { // an older rate, which is not the latest
            h2.createStatement().execute("INSERT INTO COTIZACION VALUES ('2023-12-01 00:00:00', 9, 1, 1, 7000, 6900, '2023-12-01 08:00:00', 7000, 6900)");
        }
        Sincronizacion s = ServidorPrueba.sincronizar();
        assertEquals("En dispositivo: 0|Ingresados: 2|Actualizados: 0|Ingresados: 1|Ingresados: 9|Ingresados: 2|Ingresados: 2|"
                + "Ingresados: 3|Actualizados: 0|Ingresados: 3|Ingresados: 2|Ingresados: 2|Ingresados: 1|Actualizados: 0|"
                + "Sincronizacion Exitosa|", pantalla(s));
        assertEquals(FILAS, filas());
        // The device holds 7350 for currency 9, not the 7000 of the row inserted above, so that
        // older rate is not the one the sync kept.
        assertEquals("7350 ", local("SELECT FACTORVENTA FROM COTIZACION WHERE CODMONEDA = 9"));
        // Collector 1 has receipts 1001 to 1500 with 1000 as the last one used, and INICIOFACTURA
        // is also 1000.
        assertEquals("1 1001 1500 1000 1000 ", local(RANGO));

        try (Connection h2 = servidor.h2()) {
            // The name and FECGRA change together. The second sync then reports one currency
            // updated, and the new name appears on the device.
            h2.createStatement().execute("UPDATE MONEDA SET DESMONEDA = 'DOLARES USA', FECGRA = '2024-01-15 09:00:00' WHERE CODMONEDA = 9");
            // receipt 1005 of collector 1, sent from the field: the range continues after it
            h2.createStatement().execute("INSERT INTO COBRANZAS (CODCOBRANZA, CODFORCOBRO, CODCOBRADOR, NUMCOMPROBANTE, GPS_LATITUD, FECGRA) "
                    + "VALUES (1, 1, 1, '1005', '-25.3', '2024-02-01 10:00:00')");
        }
        s = ServidorPrueba.sincronizar();
        // En dispositivo now shows the 2 currencies stored by the first sync. ingcuen and ingtico
        // report 9 and 2 again, yet the FILAS check below still holds, so those rows are replaced
        // rather than added.
        assertEquals("En dispositivo: 2|Ingresados: 0|Actualizados: 1|Ingresados: 0|Ingresados: 9|Ingresados: 2|Ingresados: 0|"
                + "Ingresados: 0|Actualizados: 3|Ingresados: 0|Ingresados: 0|Ingresados: 0|Ingresados: 0|Actualizados: 1|"
                + "Sincronizacion Exitosa|", pantalla(s));
        assertEquals(FILAS, filas());
        assertEquals("GUARANIES DOLARES USA ", local("SELECT DESMONEDA FROM MONEDA ORDER BY CODMONEDA"));
        // ULTIMO and INICIOFACTURA both move from 1000 to 1005, the receipt number inserted into
        // COBRANZAS. The bounds 1001 and 1500 stay as they were.
        assertEquals("1 1001 1500 1005 1005 ", local(RANGO));
    }

    @Test
    public void elStockTraeLosProductosDeLaSucursalQueListaYDetallaProductos() throws Exception {
        ServidorPrueba.sincronizar();
        // UNION ALL keeps the four counts in this order: 3 products, 2 IVA rows, 5 prices and 2
        // branch rows.
        assertEquals("3 2 5 2 ", local("SELECT COUNT(*) FROM PRODUCTOS UNION ALL SELECT COUNT(*) FROM IVA "
                + "UNION ALL SELECT COUNT(*) FROM PRECIO UNION ALL SELECT COUNT(*) FROM PRODUCTOSUCURSAL"));
        // Menu's "productos": the products with stock in branch 101, counted all
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductosActivity.class).putExtra("coduso", 1);
        ProductosActivity productos = Robolectric.buildActivity(ProductosActivity.class, intent).setup().get();
        assertEquals("PRODUCTOS: 3", ((TextView) productos.findViewById(R.id.productos)).getText().toString());
        ListView lista = productos.findViewById(R.id.ListViewProductos);
        assertEquals("7840001000011  |  YERBA MATE 1KG", lista.getItemAtPosition(0));
        ListasTest.busca(productos, R.id.buscli, R.id.ListViewProductos, "azu", 1).performItemClick(null, 0, 0);
        // The detail screen is built from the intent that the list click started, so it shows the
        // product clicked above.
        ProductosDetalle detalle = Robolectric.buildActivity(ProductosDetalle.class, Shadows.shadowOf(productos).getNextStartedActivity()).setup().get();
        int[] campos = {R.id.codigo2, R.id.codigo3, R.id.codigo5, R.id.precio1, R.id.precio2};
        // Each expected text pairs by index with the field id in campos.
        String[] valores = {"AZUCAR 1KG", "IVA AL 5 % coef: 1.05", "120", "8400", "7980"};
        for (int i = 0; i < campos.length; i++) {
            assertEquals(valores[i], ((TextView) detalle.findViewById(campos[i])).getText().toString());
        }

        // a product changed on the server comes with the next sync, and not with "stock" unticked
        String[] cambios = {"AZUCAR BLANCA 1KG", "AZUCAR MORENA 1KG"};
        // Pass 0 makes the first name change and runs a plain sync. Pass 1 makes the second
        // change, with a later FECGRA built from i, and syncs with checkBox14 passed to
        // ServidorPrueba.sincronizar.
        for (int i = 0; i < 2; i++) {
            try (Connection h2 = servidor.h2()) {
                h2.createStatement().execute("UPDATE PRODUCTOS SET DESPRODUCTO = '" + cambios[i] + "', FECGRA = '2024-02-0" + (i + 1)
                        + " 09:00:00' WHERE CODPRODUCTO = 2");
            }
            Sincronizacion s = i == 0 ? ServidorPrueba.sincronizar() : ServidorPrueba.sincronizar(R.id.checkBox14);
            assertEquals("Sincronizacion Exitosa", ((TextView) s.findViewById(R.id.error)).getText().toString());
            // Both passes expect the same text. The first change arrives, and after the second
            // pass the name is still the first one, while the product count stays at 3.
            assertEquals("3 AZUCAR BLANCA 1KG ", local("SELECT COUNT(*) FROM PRODUCTOS UNION ALL SELECT DESPRODUCTO FROM PRODUCTOS WHERE CODPRODUCTO = 2"));
        }
    }

    @Test
    public void alIrAlFondoSueltaElWakeLockYAlVolverLoToma() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Sincronizacion.class).putExtra("checkBox1", false);
        ActivityController<Sincronizacion> pantalla = Robolectric.buildActivity(Sincronizacion.class, intent).setup();
        // Waits, at most 60 seconds, for the activity's sync task, so the lifecycle steps below
        // start only after it is done.
        pantalla.get().sincronizar.get(60, TimeUnit.SECONDS);
        // Pause, saving state and stop are the steps of going to the background, and by stop the
        // wake lock must already be released.
        pantalla.pause().saveInstanceState(new Bundle()).stop();
        assertFalse(pantalla.get().wakelock.isHeld());
        // Restart and resume bring the screen back, after which the lock must be held again.
        pantalla.restart().resume();
        assertTrue(pantalla.get().wakelock.isHeld());
    }

    @Test
    public void sinServidorAvisaYConservaLasFilas() throws Exception {
        ServidorPrueba.sincronizar();
        servidor.close(); // nothing listens at the set address any more
        Sincronizacion s = ServidorPrueba.sincronizar();
        assertEquals("NO SE ENCUENTRA CONEXIÓN CON EL SERVIDOR", ((TextView) s.findViewById(R.id.error)).getText().toString());
        // The failed attempt deletes nothing: every table keeps the count the first sync stored.
        assertEquals(FILAS, filas());
    }
}
