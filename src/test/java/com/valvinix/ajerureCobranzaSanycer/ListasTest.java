/*
 * Exercises the app's list screens over a SQLite database seeded in setUp with two to four rows
 * per catalog. Each row of SELECTORES drives one picker: abre starts it with coduso 2, busca types
 * into its search box and polls the main looper until the adapter count settles, and a tap on the
 * only remaining row must finish the screen with RESULT_OK and the row's code in the "datos"
 * extra. A second test types text that nothing matches and expects the picker to stay open. A
 * third reaches collectors, products and clients through MainActivity's buttons, where a tap opens
 * a detail screen or nothing instead of returning a result.
 */
package com.valvinix.ajerureCobranzaSanycer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ListasTest {

    /** Picker, search box, list, text typed, rows the catalog has, code of the row the text finds. */
    private static final Object[][] SELECTORES = {
            {CobradoresActivity.class, R.id.buscob, R.id.ListViewCobradores, "maria", 2, "002"},
            {ClientesActivity.class, R.id.buscar, R.id.lista, "pedro", 2, "101"},
            {MonedaActivity.class, R.id.busmon, R.id.ListViewMonedas, "dola", 2, "DL"},
            {ComprobanteActivity.class, R.id.buscompro, R.id.ListViewCompro, "cobr", 2, "11"},
            {TipoTarjetaActivity.class, R.id.bustar, R.id.ListViewTarjeta, "master", 2, "MC"},
            {TipoFormaCobro.class, R.id.buscli, R.id.ListViewProductos, "cheq", 4, "CHE"},
            {BancoActivity.class, R.id.buscar, R.id.lista, "conti", 2, "02"},
            {LibradorActivity.class, R.id.buscar, R.id.lista, "sur", 2, "L2"},
            {ProductosActivity.class, R.id.buscli, R.id.ListViewProductos, "yerba", 1, "7840001"},
    };

    @Before
    public void setUp() {
        // bandera is a static field of MainActivity, so it is set back to 0 before each test
        // rather than keeping what an earlier test left.
        MainActivity.bandera = 0;
        // Seeds an activated CONFIGURACION row so the screens start without asking for a serial.
        LoginActivityTest.dispositivoActivado("127.0.0.1:1");
        // catalogs as the sync leaves them
        SQLiteDatabase db = new AjerureSQLite(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // The row counts here fix the expected totals in SELECTORES, and the PRECIO, IVA and
        // PRODUCTOSUCURSAL rows fix the prices and stock the product detail must show.
        String[] filas = {
                "INSERT INTO COBRADOR (CODCOBRADOR, CODEMPRESA, NUMCOBRADOR, DESCOBRADOR, FECGRA) VALUES (1, 1, '001', 'JUAN PEREZ', '2026-01-05 10:00:00.0'), (2, 1, '002', 'MARIA LOPEZ', '2026-01-06 11:30:00.0')",
                "INSERT INTO CLIENTES (CODCLIENTE, CODEMPRESA, NUMCLIENTE, NOMBRE, APELLIDO) VALUES (10, 1, '100', 'ANA', 'GOMEZ'), (11, 1, '101', 'PEDRO', 'BENITEZ')",
                "INSERT INTO MONEDA (CODMONEDA, CODEMPRESA, NUMMONEDA, DESMONEDA) VALUES (7, 1, 'GS', 'GUARANIES'), (9, 1, 'DL', 'DOLARES')",
                "INSERT INTO TIPOCOMPROBANTE (CODCOMPROBANTE, CODEMPRESA, NUMTIPOCOMPRO, DESCOMPROBANTE) VALUES (3, 1, '11', 'COBRANZA'), (9, 1, '9', 'NOTA DE CREDITO')",
                "INSERT INTO TIPOTARJETA (CODTARJETA, CODEMPRESA, NUMTIPOTARJE, DESTARJETA) VALUES (1, 1, 'VI', 'VISA'), (2, 1, 'MC', 'MASTERCARD')",
                "INSERT INTO TIPOFORMACOBRO (CODFORCOBRO, CODEMPRESA, NUMFORCOBRO, DESFORCOBRO) VALUES (1, 1, 'EFE', 'EFECTIVO'), (2, 1, 'CHE', 'CHEQUE'), (3, 1, 'TAR', 'TARJETA'), (4, 1, 'NC', 'NOTA DE CREDITO')",
                "INSERT INTO BANCO (CODBANCO, CODEMPRESA, NUMBANCO, DESBANCO) VALUES (1, 1, '01', 'BANCO NACIONAL'), (2, 1, '02', 'BANCO CONTINENTAL')",
                "INSERT INTO LIBRADOR (CODLIBRADOR, CODEMPRESA, NUMLIBRADOR, DESLIBRADOR) VALUES (1, 1, 'L1', 'COMERCIAL ESTE'), (2, 1, 'L2', 'DISTRIBUIDORA SUR')",
                "INSERT INTO IVA (CODIVA, NUMIVA, COHEFICIENTE) VALUES (1, '10', 1.1)",
                "INSERT INTO PRODUCTOS (CODPRODUCTO, CODIGOBARRA, DESPRODUCTO, CODIVA) VALUES (1, '7840001', 'YERBA 1KG', 1), (2, '7840002', 'AZUCAR 1KG', 1)",
                "INSERT INTO PRECIO (CODPRODUCTO, CODLISTA, PRECIOVENTA) VALUES (1, 1, 10000), (1, 2, 9000), (2, 1, 5000)",
                "INSERT INTO PRODUCTOSUCURSAL (CODPRODUCTO, CANTIDAD) VALUES (1, 25), (2, 0)",
        };
        for (String fila : filas) db.execSQL(fila);
        db.close();
    }

    /** Starts a list as its callers do: new Intent(this, X.class).putExtra("coduso", coduso). */
    private static Activity abre(Class<? extends Activity> clase, int coduso) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), clase).putExtra("coduso", coduso);
        return Robolectric.buildActivity(clase, intent).setup().get();
    }

    /** Types texto in the search box (Cobradores filters on Enter, TipoFormaCobro also searches on it) and waits until the list shows filas rows. */
    static ListView busca(Activity a, int buscar, int lista, String texto, int filas) throws InterruptedException {
        EditText caja = a.findViewById(buscar);
        caja.setText(texto);
        if (a instanceof CobradoresActivity || a instanceof TipoFormaCobro) {
            caja.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        }
        ListView vista = a.findViewById(lista);
        // Filtering may finish off the main thread and post its result, so the loop idles the main
        // looper every 10 ms for at most 200 rounds, about two seconds. It stops as soon as the
        // count matches; a list that never reaches filas fails the assertion below, with texto as
        // its message.
        for (int i = 0; i < 200 && vista.getAdapter().getCount() != filas; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(texto, filas, vista.getAdapter().getCount());
        return vista;
    }

    @Test
    public void losSelectoresFiltranYDevuelvenElCodigoElegido() throws Exception {
        for (Object[] s : SELECTORES) {
            Activity a = abre((Class<? extends Activity>) s[0], 2);
            String nombre = a.getClass().getSimpleName();
            // Before any typing, the list must already hold the picker's full row count, s[4].
            assertEquals(nombre, (int) (Integer) s[4], ((ListView) a.findViewById((Integer) s[2])).getAdapter().getCount());
            ListView lista = busca(a, (Integer) s[1], (Integer) s[2], (String) s[3], 1);
            // Position 0 is the single row left by the filter.
            lista.performItemClick(null, 0, 0);
            assertTrue(nombre, a.isFinishing());
            assertEquals(nombre, Activity.RESULT_OK, shadowOf(a).getResultCode());
            // The extra carries the row's code column, not its description: for MonedaActivity,
            // "dola" must give back DL.
            assertEquals(nombre, s[5], shadowOf(a).getResultIntent().getStringExtra("datos"));
        }

        // typing alone filters the collectors through the search box's shared adapter: the tapped row is the one shown
        Activity a = abre(CobradoresActivity.class, 2);
        ((EditText) a.findViewById(R.id.buscob)).setText("maria");
        // No Enter key is sent here, unlike busca does for this activity, so only the text change
        // can have filtered the list.
        ListView lista = a.findViewById(R.id.ListViewCobradores);
        for (int i = 0; i < 200 && lista.getAdapter().getCount() != 1; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        lista.performItemClick(null, 0, 0);
        assertEquals("002", shadowOf(a).getResultIntent().getStringExtra("datos"));
    }

    @Test
    public void unCodigoDesconocidoNoDejaNadaParaElegir() throws Exception {
        for (Object[] s : SELECTORES) {
            Activity a = abre((Class<? extends Activity>) s[0], 2);
            // ZZ99 matches no code or description in setUp, so busca waits for an empty list; with
            // no row to tap, the picker must not be finishing.
            busca(a, (Integer) s[1], (Integer) s[2], "ZZ99", 0);
            assertFalse(a.getClass().getSimpleName(), a.isFinishing());
        }
    }

    @Test
    public void desdeElMenuSeConsultanCobradoresProductosYClientes() throws Exception {
        // Opened from the menu rather than through abre, a tap on a row shows a detail screen
        // instead of returning a result.
        Intent intent = new Intent().putExtra("user", "admin");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        main.findViewById(R.id.responsa).performClick();
        // getNextStartedActivity hands over the intent the button asked for, and the list is then
        // built from it as the system would.
        Activity cobradores = Robolectric.buildActivity(CobradoresActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        busca(cobradores, R.id.buscob, R.id.ListViewCobradores, "juan", 1).performItemClick(null, 0, 0);
        assertFalse(cobradores.isFinishing());
        Activity detalle = Robolectric.buildActivity(CobradoresDetalle.class, shadowOf(cobradores).getNextStartedActivity()).setup().get();
        // The detail shows the collector's number, name and FECGRA exactly as stored in setUp.
        assertEquals("001", ((TextView) detalle.findViewById(R.id.codigo1)).getText().toString());
        assertEquals("JUAN PEREZ", ((TextView) detalle.findViewById(R.id.codigo2)).getText().toString());
        assertEquals("2026-01-05 10:00:00.0", ((TextView) detalle.findViewById(R.id.fecgra)).getText().toString());

        main.findViewById(R.id.productos).performClick();
        Activity productos = Robolectric.buildActivity(ProductosActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The header counts both PRODUCTOS rows.
        assertEquals("PRODUCTOS: 2", ((TextView) productos.findViewById(R.id.productos)).getText().toString());
        // "7840" starts both barcodes, yet one row is expected, the same single row the products
        // picker in SELECTORES shows before any search.
        busca(productos, R.id.buscli, R.id.ListViewProductos, "7840", 1).performItemClick(null, 0, 0);
        assertFalse(productos.isFinishing());
        detalle = Robolectric.buildActivity(ProductosDetalle.class, shadowOf(productos).getNextStartedActivity()).setup().get();
        int[] campos = {R.id.codigo1, R.id.codigo2, R.id.codigo3, R.id.codigo5, R.id.precio1, R.id.precio2, R.id.precio3};
        // Prices are PRECIO times the IVA coefficient: 10000 × 1.1 = 11000 for list 1, and 9000 ×
        // 1.1 = 9900 for list 2. List 3 has no PRECIO row and shows empty text, and 25 is the
        // PRODUCTOSUCURSAL stock.
        String[] valores = {"7840001", "YERBA 1KG", "IVA AL 10 % coef: 1.1", "25", "11000", "9900", ""};
        for (int i = 0; i < campos.length; i++) {
            assertEquals(valores[i], ((TextView) detalle.findViewById(campos[i])).getText().toString());
        }

        main.findViewById(R.id.clientes).performClick();
        Activity clientes = Robolectric.buildActivity(ClientesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        busca(clientes, R.id.buscar, R.id.lista, "ana", 1).performItemClick(null, 0, 0);
        assertFalse(clientes.isFinishing());
        // A client tapped from the menu neither finishes the list nor starts another screen.
        assertNull(shadowOf(clientes).getNextStartedActivity());
    }
}
