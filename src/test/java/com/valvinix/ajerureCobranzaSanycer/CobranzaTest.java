/*
 * Drives the collection screens end to end under Robolectric. Each test starts the server from
 * ServidorPrueba, syncs the local database from it, builds MainActivity for collector 101, and
 * walks CobranzaActivity, Pendiente, CobranzaDetalle and TipoFormaCobroDetalle by clicking views
 * and handing results back as the system would. The helpers at the bottom hold that walk: abrir
 * builds whatever activity a parent last started, elegir and devolver feed picker and form results
 * back, and dialogo, pulsar and tecla press buttons and keys, each then draining the main looper.
 * Outcomes are checked on both sides through local and servidorSql, which flatten rows into "a, b
 * | c, d". Tests that close the server first check what stays on the device and what is sent
 * later.
 */
package com.valvinix.ajerureCobranzaSanycer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import stubs.sqlserver.TdsServer;

/** Collections recorded through the app's screens, from Menu's "cobranzas" button, on data synced from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CobranzaTest {

    /**
     * Closed in tearDown. Tests that close and restart it reassign this field, so the newest
     * server is the one closed.
     */
    private TdsServer servidor;
    /**
     * Built once per test. cabecera starts every header from its cobranzas button.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        servidor = ServidorPrueba.iniciar();
        ServidorPrueba.sincronizar();
        // Lets CobranzaActivity register its location listeners, whose removal the last test
        // checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // bandera is static on MainActivity, so it is reset for every test.
        MainActivity.bandera = 0;
        // The user extra carries the collector's number and name together, while coduser carries
        // only the number.
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("user", "101 - COBRADOR UNO").putExtra("coduser", "101")).setup().get();
    }

    @After
    public void tearDown() {
        servidor.close();
    }

    @Test
    public void laCabeceraBuscaLosCodigosYControlaElRecibo() throws Exception {
        ServidorPrueba.sincronizar(R.id.checkBox8); // Comprobantes unticked keeps the vouchers
        CobranzaActivity cabecera = cabecera("501");
        assertEquals("COBRADOR UNO", texto(cabecera, R.id.nomcob));
        assertEquals("ANA GOMEZ", texto(cabecera, R.id.nomcli));
        dialogo(Dialog.BUTTON_POSITIVE); // owes in GS and DL: Aceptar = DL
        assertEquals("DOLARES", texto(cabecera, R.id.moneda));
        assertEquals("11", texto(cabecera, R.id.codcomp));
        assertEquals("1001", texto(cabecera, R.id.nrorec));
        // an empty code opens its picker and the picked code comes back
        int[] campos = {R.id.codcob, R.id.moneda, R.id.codcomp};
        String[] elegidos = {"101", "GS", "11"};
        // Fields and codes are paired by index: codcob gets 101, moneda gets GS and codcomp gets
        // 11.
        for (int i = 0; i < campos.length; i++) {
            EditText campo = cabecera.findViewById(campos[i]);
            campo.setText("");
            tecla(campo);
            elegir(cabecera, elegidos[i]);
        }
        assertEquals("COBRADOR UNO", texto(cabecera, R.id.nomcob));
        assertEquals("GUARANIES", texto(cabecera, R.id.moneda));
        // the last number of the range is announced, then "SI" opens Pendiente
        ((EditText) cabecera.findViewById(R.id.nrorec)).setText("1500");
        pulsar(cabecera, "Continuar");
        assertEquals("el nro 1500 es el ultimo nro del rango de comprobante", mensaje());
        dialogo(Dialog.BUTTON_POSITIVE);
        assertEquals("Pudo realizar la Cobranza ?", mensaje());
        dialogo(Dialog.BUTTON_POSITIVE);
        Intent siguiente = shadowOf(cabecera).getNextStartedActivity();
        assertEquals(Pendiente.class.getName(), siguiente.getComponent().getClassName());
        // The extras are joined with spaces so one assertion covers all six: collector key 1,
        // client key 1, currency code 7, voucher 11, receipt 1500, and latitude -25.3 from
        // cabecera's simulated fix.
        assertEquals("1 1 7 11 1500 -25.3", siguiente.getStringExtra("codcobE") + " " + siguiente.getStringExtra("codcliE") + " "
                + siguiente.getStringExtra("moneda") + " " + siguiente.getStringExtra("codcomprobante") + " "
                + siguiente.getStringExtra("Nrorecibo") + " " + siguiente.getStringExtra("LAT"));
    }

    @Test
    public void sinCobranzaLaNotificacionSeGuardaYSeEnvia() throws Exception {
        // server unreachable: kept on the device, sent by MainActivity's timer on its next tick
        servidor.close();
        // Row 1 of the reason list is picked, and the notification is stored with
        // CODTIPONOTIFICACION 2.
        notificacion("501", 1);
        assertEquals("GUARDADO INTERNAMENTE, SE ENVIARA DESPUES !", ShadowToast.getTextOfLatestToast());
        assertEquals("2, 1, 0", local("SELECT CODTIPONOTIFICACION, CODCLIENTE, ENVIADO FROM NOTIFICACIONVENTA"));
        // Reassigning the field makes tearDown close this new server.
        servidor = ServidorPrueba.iniciar();
        // Runs the looper through 100 seconds of scheduled work, so the timer callback has sent
        // the stored row before ENVIADO is read.
        ShadowLooper.idleMainLooper(100, TimeUnit.SECONDS);
        assertEquals("1", local("SELECT MIN(ENVIADO) FROM NOTIFICACIONVENTA"));
        // server answering: sent at once; both under the collector's key, and an empty server table starts at 1
        try (Connection h2 = servidor.h2()) {
            // "<> 1" skips the server's row with code 1, so only the row sent from the device is
            // read: code 2, type 2, collector key 1, client key 1.
            String sql = "SELECT CODNOTIFICACION, CODTIPONOTIFICACION, CODCOBRADOR, CODCLIENTE FROM NOTIFICACIONVENTA WHERE CODNOTIFICACION <> 1";
            assertEquals("2, 2, 1, 1", servidorSql(h2, sql));
            h2.createStatement().execute("DELETE FROM NOTIFICACIONVENTA");
            notificacion("502", 0);
            assertEquals("GUARDADO Y ENVIADO !", ShadowToast.getTextOfLatestToast());
            // Swapping "<>" for "=" reads the only row left after the DELETE: code 1, type 1 from
            // reason row 0, collector 1, and client 2 (number 502).
            assertEquals("1, 1, 1, 2", servidorSql(h2, sql.replace("<>", "=")));
        }
        assertEquals("1", local("SELECT MIN(ENVIADO) FROM NOTIFICACIONVENTA"));
    }

    @Test
    public void lasCuotasPendientesSeMarcanEnteraOEnParteYVuelvenDelDetalle() throws Exception {
        CobranzaActivity cabecera = cabecera("501");
        // Client 501 owes in both currencies, and the negative button picks GS.
        dialogo(Dialog.BUTTON_NEGATIVE);
        Pendiente pendiente = pendiente(cabecera);
        ListView lista = pendiente.findViewById(R.id.lista);
        assertEquals(2, lista.getCount());
        // Each row shows a number, then the balance with its thousands grouped by dots.
        assertEquals("1001 | 550.000", lista.getItemAtPosition(1));
        // Tapping toggles a row. Rows 0 and 1 give 1.100.000, and tapping row 1 again takes off
        // its 550.000.
        shadowOf(lista).performItemClick(0);
        shadowOf(lista).performItemClick(1);
        assertEquals("1.100.000", texto(pendiente, R.id.total));
        shadowOf(lista).performItemClick(1);
        assertEquals("550.000", texto(pendiente, R.id.total));
        // a long press takes part of an installment
        lista.getOnItemLongClickListener().onItemLongClick(lista, null, 1, 1);
        // vista returns the first EditText found in the dialog's view tree.
        EditText parcial = vista(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
        parcial.setText("200000");
        // Grouping happens in the field itself, before the dialog is confirmed.
        assertEquals("200.000", parcial.getText().toString());
        dialogo(Dialog.BUTTON_POSITIVE);
        assertEquals("1001 | 200.000", lista.getItemAtPosition(1));
        // The whole of row 0 plus the partial of row 1: 550.000 + 200.000 = 750.000.
        assertEquals("750.000", texto(pendiente, R.id.total));
        // imageButton2 moves on to CobranzaDetalle with the marked total.
        pendiente.findViewById(R.id.imageButton2).performClick();
        CobranzaDetalle detalle = abrir(pendiente);
        assertEquals("750.000", texto(detalle, R.id.importe));
        // "Facturas" goes back with the installments marked; changing them updates the amount
        pulsar(detalle, "Facturas");
        pendiente = abrir(detalle);
        lista = pendiente.findViewById(R.id.lista);
        // Both installments come back checked, the partial one included.
        assertEquals(true, lista.isItemChecked(0) && lista.isItemChecked(1));
        // Clicking the total raises "Desea modificar?", and only after confirming is row 1
        // untapped.
        pendiente.findViewById(R.id.total).performClick();
        dialogo(Dialog.BUTTON_POSITIVE); // "Desea modificar?"
        shadowOf(lista).performItemClick(1);
        pendiente.findViewById(R.id.imageButton2).performClick();
        // Pendiente's result goes to the original detalle, whose importe is the one read next.
        devolver(detalle, pendiente);
        // Untapping row 1 leaves only row 0: 550.000.
        assertEquals("550.000", texto(detalle, R.id.importe));
    }

    @Test
    public void unClienteConIrpLlevaUnaFacturaYSinSeleccionNoSeSigue() throws Exception {
        // IRP is set on the local client before the header reads it.
        new AjerureSQLite(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL("UPDATE CLIENTES SET IRP = 1 WHERE NUMCLIENTE = '501'");
        CobranzaActivity cabecera = cabecera("501");
        dialogo(Dialog.BUTTON_NEGATIVE);
        Pendiente pendiente = pendiente(cabecera);
        ListView lista = pendiente.findViewById(R.id.lista);
        // the chosen invoice can be deselected, and a long press counts the one it takes
        shadowOf(lista).performItemClick(0);
        // Tapping and untapping row 0 leaves nothing marked, so the total is 0.
        shadowOf(lista).performItemClick(0);
        assertEquals("0", texto(pendiente, R.id.total));
        lista.getOnItemLongClickListener().onItemLongClick(lista, null, 1, 1);
        // The first long press is cancelled. The second one takes a 200000 partial on row 1.
        dialogo(Dialog.BUTTON_NEGATIVE);
        lista.getOnItemLongClickListener().onItemLongClick(lista, null, 1, 1);
        vista(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("200000");
        dialogo(Dialog.BUTTON_POSITIVE);
        // With row 1 already taken, tapping row 0 is refused with the IRP toast and the total
        // stays at the partial.
        shadowOf(lista).performItemClick(0);
        assertEquals("¡El cliente tiene IRP! Es permitido una factura por recibo.", ShadowToast.getTextOfLatestToast());
        assertEquals("200.000", texto(pendiente, R.id.total));
        // in dollars, an invoice taken and left again leaves nothing to collect
        cabecera = cabecera("502");
        // For client 502 the positive button picks DL.
        dialogo(Dialog.BUTTON_POSITIVE);
        pendiente = pendiente(cabecera);
        lista = pendiente.findViewById(R.id.lista);
        shadowOf(lista).performItemClick(0);
        shadowOf(lista).performItemClick(0);
        // Moving on with nothing marked is refused.
        pendiente.findViewById(R.id.imageButton2).performClick();
        assertEquals("Debe seleccionar un monto", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void getFilaDevuelveCadaCampoEntero() {
        // the partial amount reads the sale and installment with it, from "CODVENTA | CUOTA | SALDO"
        String cadena = "P|11111|EMPRESA EJEMPLO|5550000";
        // Positions count from 1: position 1 is the first field and position 4 the last of the
        // four.
        assertEquals("P", Funcion.getFila(cadena, 1));
        assertEquals("11111", Funcion.getFila(cadena, 2));
        assertEquals("5550000", Funcion.getFila(cadena, 4));
    }

    @Test
    public void cadaFormaDeCobroSeSumaYUnaLineaSeBorra() throws Exception {
        CobranzaActivity cabecera = cabecera("501");
        dialogo(Dialog.BUTTON_NEGATIVE);
        // Rows 0 and 1 are client 501's two GS installments, 1.100.000 in all.
        CobranzaDetalle detalle = detalle(pendiente(cabecera), 0, 1);
        TipoFormaCobroDetalle forma = forma(detalle, "EFE");
        forma.codigo2.setText("300000");
        aceptar(detalle, forma);
        // vuelto is the amount collected minus the amount owed: 300.000 − 1.100.000 = −800.000.
        assertEquals("300.000 -800.000", texto(detalle, R.id.totalcobro) + " " + texto(detalle, R.id.vuelto));
        // cheque: typed bank and drawer codes are looked up, the due date is checked
        forma = forma(detalle, "CHE");
        forma.codigo1.setText("1");
        tecla(forma.codigo1);
        forma.codigo2.setText("2");
        tecla(forma.codigo2);
        assertEquals("LIBRADOR UNO BANCO DOS", texto(forma, R.id.textView34) + " " + forma.codigo2.getText());
        forma.codigo3.setText("123");
        forma.codigo6.setText("500000");
        // A day that the month does not have is rejected by the date check.
        forma.codigo4.setText("31-02-2024");
        pulsar(forma, "Aceptar");
        assertEquals("Ingrese correctamente la fecha", ShadowToast.getTextOfLatestToast());
        forma.codigo4.setText("20-03-2024");
        aceptar(detalle, forma);
        forma = forma(detalle, "TAR");
        forma.codigo1.setText("MAS");
        tecla(forma.codigo1);
        forma.codigo2.setText("5500");
        forma.codigo4.setText("100000");
        aceptar(detalle, forma);
        forma = forma(detalle, "NC");
        forma.codigo2.setText("77");
        forma.codigo4.setText("100000");
        aceptar(detalle, forma);
        forma = forma(detalle, "TRF");
        forma.codigo2.setText("150000");
        forma.codigo3.setText("GIRO");
        aceptar(detalle, forma);
        ListView lineas = detalle.findViewById(R.id.carrito);
        assertEquals(5, lineas.getCount());
        assertEquals("CHE - [2 -LIBRADOR UNO - 123 - 20-03-2024] - GUARANIES - 0 - 500.000", lineas.getItemAtPosition(1));
        // 300.000 + 500.000 + 100.000 + 100.000 + 150.000 = 1.150.000, which is 50.000 over the
        // 1.100.000 owed.
        assertEquals("1.150.000 50.000", texto(detalle, R.id.totalcobro) + " " + texto(detalle, R.id.vuelto));
        lineas.getOnItemLongClickListener().onItemLongClick(lineas, null, 0, 0);
        dialogo(Dialog.BUTTON_NEGATIVE); // Cancelar keeps the line
        assertEquals(5, lineas.getCount());
        // a long press deletes a line: the cash, then the cheque
        for (String quedan : new String[]{"850.000 -250.000", "350.000 -750.000"}) {
            // Position 0 is the oldest line each time. Removing the 300.000 cash leaves 850.000,
            // then removing the 500.000 cheque leaves 350.000.
            lineas.getOnItemLongClickListener().onItemLongClick(lineas, null, 0, 0);
            dialogo(Dialog.BUTTON_POSITIVE);
            assertEquals(quedan, texto(detalle, R.id.totalcobro) + " " + texto(detalle, R.id.vuelto));
        }
        assertEquals(3, lineas.getCount());
        forma = forma(detalle, "EFE");
        // 750.000 more brings the total to 1.100.000, exactly the amount owed.
        forma.codigo2.setText("750000");
        aceptar(detalle, forma);
        guardar(detalle);
        // The deleted lines leave no rows, and the two cash lines are saved as one row of 750000
        // under form 1.
        assertEquals("1, 750000 | 3, 100000 | 4, 100000 | 5, 150000",
                local("SELECT CODFORCOBRO, IMPORTECOBRO FROM COBRANZAS ORDER BY CODFORCOBRO"));
        // The transfer's text and the credit note's number go to their own tables, besides the
        // COBRANZAS line.
        assertEquals("GIRO, 150000 | 77, 100000", local("SELECT DESDEFINIDO, IMPORTE FROM DEFINIDOS UNION ALL SELECT NUMNOTACREDITO, IMPORTE FROM NOTACREDITO"));
        try (Connection h2 = servidor.h2()) {
            assertEquals("GIRO | 77", servidorSql(h2, "SELECT DESDEFINIDO FROM DEFINIDOS WHERE CODCOBRANZA = 1 UNION ALL SELECT NUMNOTACREDITO FROM NOTACREDITO"));
        }
    }

    @Test
    public void guardaYEnviaDosCobranzasDeUnCliente() throws Exception {
        // two GS installments in cash
        CobranzaActivity cabecera = cabecera("501");
        dialogo(Dialog.BUTTON_NEGATIVE); // owes in GS and DL: Cancelar = GS
        CobranzaDetalle detalle = detalle(pendiente(cabecera), 0, 1);
        TipoFormaCobroDetalle forma = forma(detalle, "EFE");
        forma.codigo2.setText("1100000");
        aceptar(detalle, forma);
        guardar(detalle);

        // one DL installment with a cheque and a card
        detalle = detalle(pendiente(cabecera("501")), 0);
        forma = forma(detalle, "CHE");
        tecla(forma.codigo2); // empty bank: its picker
        elegir(forma, "1");
        // btnBuscarLib opens the drawer picker, where code 2 is chosen.
        forma.findViewById(R.id.btnBuscarLib).performClick();
        elegir(forma, "2");
        forma.codigo3.setText("556677");
        forma.codigo4.setText("15-03-2024");
        // DL amounts take a dot decimal. 120.5 + 99.5 = 220, which is what FACTURAAFECTADA records
        // on sale 2.
        forma.codigo6.setText("120.5");
        aceptar(detalle, forma);
        forma = forma(detalle, "TAR");
        tecla(forma.codigo1); // empty card type: its picker
        elegir(forma, "VIS");
        forma.codigo2.setText("4111");
        forma.codigo4.setText("99.5");
        aceptar(detalle, forma);
        guardar(detalle);

        // Collection 1 has one form line and collection 2 has two. A MIN(ENVIADO) of 1 means every
        // line was sent.
        assertEquals("1, 1", local("SELECT COUNT(*), MIN(ENVIADO) FROM COBRANZAS WHERE CODCOBRANZA = 1"));
        assertEquals("2, 1", local("SELECT COUNT(*), MIN(ENVIADO) FROM COBRANZAS WHERE CODCOBRANZA = 2"));
        try (Connection h2 = servidor.h2()) {
            // Each receipt takes the next number, 1001 then 1002, and the server keeps amounts
            // with two decimals.
            assertEquals("1, 1, 1100000.00, 1001 | 2, 2, 120.50, 1002 | 2, 3, 99.50, 1002",
                    servidorSql(h2, "SELECT CODCOBRANZA, CODFORCOBRO, IMPORTECOBRO, NUMCOMPROBANTE FROM COBRANZAS ORDER BY 1, 2"));
            // The first receipt pays installments 1 and 2 of sale 1 at 550000 each, and the second
            // pays 220.00 on sale 2.
            assertEquals("1, 1, 1, 550000.00 | 1, 1, 2, 550000.00 | 2, 2, 1, 220.00",
                    servidorSql(h2, "SELECT CODCOBRANZA, CODVENTA, CODNUMEROCUOTA, IMPORTE FROM FACTURAAFECTADA WHERE CODCOBRANZA > 0 ORDER BY 1, 2, 3"));
            assertEquals("1, 1 | 2, 2 | 2, 3", servidorSql(h2, "SELECT CODCOBRANZA, CODFORCOBRO FROM CAJAFACTURASCREDITO ORDER BY 1, 2"));
            assertEquals("556677, 2, 1, 120.50, LIBRADOR DOS, 2",
                    servidorSql(h2, "SELECT NUMCHEQUE, CODCOBRANZA, CODBANCO, IMPORTE, LIBRADOR, CODLIBRADOR FROM CHEQUERECIBIDO"));
            assertEquals("2, 1, 4111, 99.50", servidorSql(h2, "SELECT CODCOBRANZA, CODTARJETA, NUMTARJETA, IMPORTE FROM TARJETA"));
            // Every installment of sales 1 and 2 ends at a zero balance on the server.
            assertEquals("0.00 | 0.00 | 0.00", servidorSql(h2, "SELECT SALDOCUOTA FROM FACTURACOBRAR WHERE CODVENTA IN (1, 2) ORDER BY CODVENTA, CODNUMEROCUOTA"));
            // The server's last receipt number for collector 1 matches the second receipt.
            assertEquals("1002", servidorSql(h2, "SELECT ULTIMO FROM NUMERORECIBO WHERE CODCOBRADOR = 1"));
        }
    }

    @Test
    public void unaCobranzaEnDolaresSaldaLasCuotasComoElServidorEImprimeTarjetaYNota() throws Exception {
        // Prepared before saving, so that the printing step has a device to write to.
        BluetoothDevice impresora = ImpresionTest.impresora();
        CobranzaActivity cabecera = cabecera("503");
        dialogo(Dialog.BUTTON_POSITIVE); // DL
        CobranzaDetalle detalle = detalle(pendiente(cabecera), 0, 1);
        TipoFormaCobroDetalle forma = forma(detalle, "TAR");
        forma.codigo1.setText("VIS");
        tecla(forma.codigo1);
        forma.codigo2.setText("4111");
        // 300.25 + 139.75 = 440.00, which clears both installments of client 503, as the balance
        // checks below show.
        forma.codigo4.setText("300.25");
        aceptar(detalle, forma);
        forma = forma(detalle, "NC");
        forma.codigo2.setText("77");
        forma.codigo4.setText("139.75");
        aceptar(detalle, forma);
        guardar(detalle, Dialog.BUTTON_POSITIVE); // and print
        assertEquals("0 | 0", local("SELECT SALDOCUOTA FROM FACTURACOBRAR WHERE CODVENTA = 6 ORDER BY CODNUMEROCUOTA"));
        try (Connection h2 = servidor.h2()) {
            assertEquals("0.00 | 0.00", servidorSql(h2, "SELECT SALDOCUOTA FROM FACTURACOBRAR WHERE CODVENTA = 6 ORDER BY CODNUMEROCUOTA"));
        }
        Impresion impresion = abrir(detalle);
        impresion.findViewById(R.id.imprimir).performClick();
        impresion.stopWorker = true;
        String recibo = ImpresionTest.enviado(shadowOf(impresora.createRfcommSocketToServiceRecord(ImpresionTest.SPP)).getOutputStreamSink());
        // Each form prints with its amount and details, and the DL total uses a comma decimal.
        assertEquals(true, recibo.contains("TARJETA           300.25\nVISA    4111"));
        assertEquals(true, recibo.contains("NOTA DE CREDITO   139.75\n77\n        Total: DL 440,00"));
    }

    @Test
    public void hacerCobranzaEnviaLaGuardadaSinServidor() throws Exception {
        servidor.close();
        CobranzaActivity cabecera = cabecera("502");
        dialogo(Dialog.BUTTON_NEGATIVE);
        CobranzaDetalle detalle = detalle(pendiente(cabecera), 0);
        TipoFormaCobroDetalle forma = forma(detalle, "EFE");
        forma.codigo2.setText("350000");
        aceptar(detalle, forma);
        pulsar(detalle, "Guardar");
        // Saved while the server is down, so the collection stays unsent on the device.
        dialogo(Dialog.BUTTON_POSITIVE);
        // the server is back, and holds no collection yet
        servidor = ServidorPrueba.iniciar();
        // AsyncTasks run on this single thread. shutdown and awaitTermination wait for the task to
        // finish, and idling then delivers its toast on the main thread.
        ExecutorService hilo = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(hilo);
        // Sends stored collection 1, which the server receives as receipt 1001.
        main.hacerCobranza("1");
        hilo.shutdown();
        hilo.awaitTermination(30, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        assertEquals("Cobranza Enviada!", ShadowToast.getTextOfLatestToast());
        assertEquals("1", local("SELECT ENVIADO FROM COBRANZAS"));
        try (Connection h2 = servidor.h2()) {
            assertEquals("1, 1001, 350000.00", servidorSql(h2, "SELECT CODCOBRANZA, NUMCOMPROBANTE, IMPORTECOBRO FROM COBRANZAS"));
        }
    }

    @Test
    public void sinServidorQuedaGuardadaSinEnviarYSeRechazanReciboYTotal() throws Exception {
        servidor.close();
        CobranzaActivity cabecera = cabecera("502");
        dialogo(Dialog.BUTTON_NEGATIVE);
        CobranzaDetalle detalle = detalle(pendiente(cabecera), 0);
        TipoFormaCobroDetalle forma = forma(detalle, "EFE");
        forma.codigo2.setText("300000");
        aceptar(detalle, forma);
        pulsar(detalle, "Guardar");
        // 300.000 against the 350.000 installment of client 502 is refused.
        assertEquals("El Total cobrado no es igual al importe del recibo ", ShadowToast.getTextOfLatestToast());
        forma = forma(detalle, "EFE");
        // 50.000 more makes 350.000, the full installment.
        forma.codigo2.setText("50000");
        aceptar(detalle, forma);
        pulsar(detalle, "Guardar");
        dialogo(Dialog.BUTTON_POSITIVE);
        assertEquals("GUARDADO, SE ENVIARA DESPUES !", ShadowToast.getTextOfLatestToast());
        assertEquals("1, 1001, 0", local("SELECT CODCOBRANZA, NUMCOMPROBANTE, ENVIADO FROM COBRANZAS"));
        // The local balance is cleared at save time even though nothing was sent.
        assertEquals("0", local("SELECT SALDOCUOTA FROM FACTURACOBRAR WHERE CODVENTA = 3"));
        // the next receipt: above the range refused, one already used asks first
        cabecera = cabecera("502");
        // The next proposed receipt follows the saved 1001.
        assertEquals("1002", texto(cabecera, R.id.nrorec));
        ((EditText) cabecera.findViewById(R.id.nrorec)).setText("1501");
        pulsar(cabecera, "Continuar");
        assertEquals("El nro de Recibo es mayor al rango permitido", ShadowToast.getTextOfLatestToast());
        ((EditText) cabecera.findViewById(R.id.nrorec)).setText("1001");
        pulsar(cabecera, "Continuar");
        assertEquals("EL recibo nro 1001 ya esta cargado en el telefono, ¿Desea Continuar?", mensaje());
        // stray spaces are read as the number; an empty one is refused
        ((EditText) cabecera.findViewById(R.id.nrorec)).setText(" 1400 ");
        pulsar(cabecera, "Continuar");
        assertEquals("Pudo realizar la Cobranza ?", mensaje());
        ((EditText) cabecera.findViewById(R.id.nrorec)).setText("");
        pulsar(cabecera, "Continuar");
        assertEquals("Hay parametros vacios", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void laCabeceraConClienteDesconocidoOSinRangoNoSigueYAlCerrarDejaLaUbicacion() throws Exception {
        main.findViewById(R.id.cobranzas).performClick();
        // The activity is built by hand so its controller can pause, stop and destroy it at the
        // end.
        ActivityController<CobranzaActivity> pantalla = Robolectric.buildActivity(CobranzaActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        CobranzaActivity cabecera = pantalla.get();
        elegir(cabecera, "501");
        dialogo(Dialog.BUTTON_NEGATIVE);
        tecla(cabecera.findViewById(R.id.codcob)); // collector and client known: location followed
        EditText cliente = cabecera.findViewById(R.id.codcli);
        cliente.setText("999");
        tecla(cliente);
        assertEquals("No existe Cliente con el codigo ingresado", ShadowToast.getTextOfLatestToast());
        // The unknown client leaves no dialog showing.
        assertEquals(false, ShadowDialog.getLatestDialog().isShowing());
        // With no receipt range on the device, the header refuses to continue.
        new AjerureSQLite(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL("DELETE FROM NUMERORECIBO");
        pulsar(cabecera, "Continuar");
        assertEquals("Hay parametros vacios", ShadowToast.getTextOfLatestToast());
        ShadowLocationManager gps = shadowOf((LocationManager) cabecera.getSystemService(Context.LOCATION_SERVICE));
        assertEquals(true, gps.getLocationUpdateListeners().size() > 1);
        pantalla.pause().stop().destroy();
        // Destroying the header removes every location listener it registered.
        assertEquals(0, gps.getLocationUpdateListeners().size());
    }

    // ---- walking the screens ----

    /** Menu's "cobranzas": CobranzaActivity with the collector filled in; the client is picked in the picker it opens. */
    private CobranzaActivity cabecera(String cliente) throws Exception {
        main.findViewById(R.id.cobranzas).performClick();
        CobranzaActivity cabecera = abrir(main);
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(-25.3);
        gps.setLongitude(-57.6);
        // The fix comes before the client is picked, so the extras passed on later carry latitude
        // -25.3.
        shadowOf((LocationManager) cabecera.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(gps);
        elegir(cabecera, cliente);
        return cabecera;
    }

    /** Not collected: "NO" to "Pudo realizar la Cobranza ?", then the reason in row motivo. */
    private void notificacion(String cliente, int motivo) throws Exception {
        CobranzaActivity cabecera = cabecera(cliente);
        dialogo(Dialog.BUTTON_NEGATIVE); // GS
        pulsar(cabecera, "Continuar");
        dialogo(Dialog.BUTTON_NEGATIVE);
        // The reason list is a support AlertDialog, and the row tapped here becomes the stored
        // type.
        shadowOf(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(motivo);
        ShadowLooper.idleMainLooper();
    }

    /** "Continuar" and "SI" to "Pudo realizar la Cobranza ?". */
    private Pendiente pendiente(CobranzaActivity cabecera) throws Exception {
        pulsar(cabecera, "Continuar");
        dialogo(Dialog.BUTTON_POSITIVE);
        return abrir(cabecera);
    }

    /** Taps the given installments, then the payment-form button. */
    private CobranzaDetalle detalle(Pendiente pendiente, int... filas) throws Exception {
        ListView lista = pendiente.findViewById(R.id.lista);
        for (int fila : filas) {
            shadowOf(lista).performItemClick(fila);
        }
        pendiente.findViewById(R.id.imageButton2).performClick();
        return abrir(pendiente);
    }

    /** "Forma de cobro": picks the form in TipoFormaCobro and opens its TipoFormaCobroDetalle. */
    private TipoFormaCobroDetalle forma(CobranzaDetalle detalle, String forma) throws Exception {
        detalle.findViewById(R.id.btnforcob).performClick();
        elegir(detalle, forma);
        return abrir(detalle);
    }

    /** The form's "Aceptar": its line goes back to CobranzaDetalle. */
    private void aceptar(CobranzaDetalle detalle, TipoFormaCobroDetalle forma) {
        pulsar(forma, "Aceptar");
        devolver(detalle, forma);
    }

    /** "Guardar", "Si", the service run as the system would (its task waited for), then "NO" to printing. */
    private void guardar(CobranzaDetalle detalle) throws Exception {
        guardar(detalle, Dialog.BUTTON_NEGATIVE);
        // Answering NO to printing leaves CobranzaActivity as the next activity the detail starts.
        assertEquals(CobranzaActivity.class.getName(), shadowOf(detalle).getNextStartedActivity().getComponent().getClassName());
    }

    /** "Guardar", "Si", the service run to its end, then the answer to printing. */
    private void guardar(CobranzaDetalle detalle, int imprimir) throws Exception {
        pulsar(detalle, "Guardar");
        // The executor is set before "Si", so the task the service starts runs on this thread.
        ExecutorService hilo = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(hilo);
        dialogo(Dialog.BUTTON_POSITIVE);
        Intent servicio = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric does not run started services by itself, so the service is built from the
        // started intent and run once.
        Robolectric.buildService(EnviarCobranzaService.class, servicio).create().startCommand(0, 1);
        hilo.shutdown();
        // Waits for the send to finish before its results are drained on the main thread.
        hilo.awaitTermination(30, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        dialogo(imprimir);
    }

    /** Starts the activity that padre asked for, as the system would. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T abrir(Activity padre) throws Exception {
        Intent intent = shadowOf(padre).getNextStartedActivity();
        // Class.forName on the intent's component rebuilds the exact activity. The unchecked cast
        // lets each caller choose the type it expects.
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    /** Opens the picker padre asked for, taps the row starting with inicio and hands its result back. */
    private static void elegir(Activity padre, String inicio) throws Exception {
        Activity lista = abrir(padre);
        ListView filas = vista(lista.getWindow().getDecorView(), ListView.class);
        // Only the first row starting with inicio is tapped. If no row matches, nothing is tapped
        // and the picker's unset result is handed back.
        for (int i = 0; i < filas.getCount(); i++) {
            if (((String) filas.getItemAtPosition(i)).startsWith(inicio)) {
                shadowOf(filas).performItemClick(i);
                break;
            }
        }
        devolver(padre, lista);
    }

    private static void devolver(Activity padre, Activity hijo) {
        // Replays the child's result into the parent under the child's own intent, so it matches
        // the parent's request.
        shadowOf(padre).receiveResult(hijo.getIntent(), shadowOf(hijo).getResultCode(), shadowOf(hijo).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /**
     * Searches depth-first, returns the first view of the class, and returns null if there is
     * none.
     */
    private static <V extends View> V vista(View raiz, Class<V> clase) {
        if (clase.isInstance(raiz)) {
            return clase.cast(raiz);
        }
        if (raiz instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) raiz).getChildCount(); i++) {
                V v = vista(((ViewGroup) raiz).getChildAt(i), clase);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** Clicks the button showing texto. */
    private static void pulsar(Activity activity, String texto) {
        ArrayList<View> botones = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(botones, texto, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches case-insensitively and on substrings, and the first hit is
        // clicked. If nothing matches, get(0) throws.
        botones.get(0).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Enter on a field. */
    private static void tecla(EditText campo) {
        campo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ShadowLooper.idleMainLooper();
    }

    /** Clicks a button of the latest dialog (framework or support AlertDialog). */
    private static void dialogo(int boton) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) d).getButton(boton).performClick();
        } else {
            ((android.app.AlertDialog) d).getButton(boton).performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    private static String texto(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The message of the latest dialog. */
    private static String mensaje() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static String local(String sql) {
        SQLiteDatabase db = new AjerureSQLite(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor c = db.rawQuery(sql, null);
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) {
                // No separator before the first value, " | " between rows and ", " between
                // columns, e.g. "1, 750000 | 3, 100000".
                s.append(s.length() == 0 ? "" : i == 0 ? " | " : ", ").append(c.getString(i));
            }
        }
        c.close();
        return s.toString();
    }

    private static String servidorSql(Connection h2, String sql) throws Exception {
        ResultSet rs = h2.createStatement().executeQuery(sql);
        StringBuilder s = new StringBuilder();
        while (rs.next()) {
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                // JDBC columns count from 1, so the row break is tested at column 1 instead of 0.
                s.append(s.length() == 0 ? "" : i == 1 ? " | " : ", ").append(rs.getString(i));
            }
        }
        return s.toString();
    }

    @Test
    public void variasLineasDeEfectivoSeSumanYBorrarUnaDejaElResto() throws Exception {
        CobranzaActivity cabecera = cabecera("502");
        dialogo(Dialog.BUTTON_NEGATIVE);
        CobranzaDetalle detalle = detalle(pendiente(cabecera), 0);
        // 100000 + 100000 + 100000 + 50000 + 100000 = 450000. Deleting the last 100000 leaves
        // 350000, the installment of client 502.
        for (String monto : new String[]{"100000", "100000", "100000", "50000", "100000"}) {
            TipoFormaCobroDetalle forma = forma(detalle, "EFE");
            forma.codigo2.setText(monto);
            aceptar(detalle, forma);
        }
        ListView lineas = detalle.findViewById(R.id.carrito);
        lineas.getOnItemLongClickListener().onItemLongClick(lineas, null, 4, 4); // the last line
        dialogo(Dialog.BUTTON_POSITIVE);
        guardar(detalle);
        // The remaining cash lines are stored as one COBRANZAS row holding their sum.
        assertEquals("1, 350000", local("SELECT CODFORCOBRO, IMPORTECOBRO FROM COBRANZAS"));
        try (Connection h2 = servidor.h2()) {
            assertEquals("1, 350000.00", servidorSql(h2, "SELECT CODFORCOBRO, IMPORTECOBRO FROM COBRANZAS WHERE CODCOBRANZA > 0"));
        }
    }

    @Test
    public void enDolaresSeBorraUnaLineaDeMilYUnVueltoDeMilLlegaAlServidor() throws Exception {
        CobranzaActivity cabecera = cabecera("503");
        dialogo(Dialog.BUTTON_POSITIVE); // DL
        CobranzaDetalle detalle = detalle(pendiente(cabecera), 0, 1);
        for (String monto : new String[]{"1000", "1500"}) {
            TipoFormaCobroDetalle forma = forma(detalle, "EFE");
            forma.codigo2.setText(monto);
            aceptar(detalle, forma);
        }
        ListView lineas = detalle.findViewById(R.id.carrito);
        lineas.getOnItemLongClickListener().onItemLongClick(lineas, null, 0, 0);
        dialogo(Dialog.BUTTON_POSITIVE);
        // Deleting the 1000 line leaves 1500.0 against the 440 owed by client 503, so the change
        // is 1500 − 440 = 1060.
        assertEquals("1500.0 1,060", texto(detalle, R.id.totalcobro) + " " + texto(detalle, R.id.vuelto));
        guardar(detalle);
        try (Connection h2 = servidor.h2()) {
            // The change reaches the server in VUELTOMR.
            assertEquals("1500.00, 1060.00", servidorSql(h2, "SELECT IMPORTECOBRO, VUELTOMR FROM COBRANZAS WHERE CODCOBRANZA > 0"));
        }
    }

    @Test
    public void unChequeRepetidoEnElMismoBancoSeRechazaAunqueElBancoNoSeHayaBuscado() throws Exception {
        CobranzaActivity cabecera = cabecera("501");
        dialogo(Dialog.BUTTON_NEGATIVE);
        CobranzaDetalle detalle = detalle(pendiente(cabecera), 0);
        // The bank is typed without Enter on both passes, and the second identical cheque is
        // refused.
        for (int i = 0; i < 2; i++) {
            TipoFormaCobroDetalle forma = forma(detalle, "CHE");
            forma.codigo2.setText("2"); // no Enter on the bank
            forma.codigo3.setText("123");
            forma.codigo6.setText("100000");
            aceptar(detalle, forma);
        }
        assertEquals("Ya existe este nro de Cheque con el mismo Banco, Favor verificar", ShadowToast.getTextOfLatestToast());
        // Only the first cheque line stays.
        assertEquals(1, ((ListView) detalle.findViewById(R.id.carrito)).getCount());
    }

    @Test
    public void laFormaDiezEnDolaresLeeElPendienteConSeparadorYDecimales() {
        // what CobranzaDetalle sends once a line is in: its change, still owed
        Intent datos = new Intent(RuntimeEnvironment.getApplication(), TipoFormaCobroDetalle.class).putExtra("codforcobro", "10")
                .putExtra("numforcobro", "10").putExtra("desforcobro", "DEPOSITO").putExtra("moneda", "9").putExtra("faltacobro", "-1,060.5");
        // The screen is built directly with the extras CobranzaDetalle would pass, without walking
        // the earlier screens.
        TipoFormaCobroDetalle forma = Robolectric.buildActivity(TipoFormaCobroDetalle.class, datos).setup().get();
        forma.codigo2.setText("1061");
        pulsar(forma, "Aceptar");
        // faltacobro "-1,060.5" is read as 1060.5 still owed, so 1061 would leave change.
        assertEquals("Este cobro genera vuelto, favor ingresar el monto exacto", ShadowToast.getTextOfLatestToast());
        forma.codigo2.setText("1060.5");
        pulsar(forma, "Aceptar");
        // The accepted line carries the code, the number, the currency name, the exact amount, and
        // "*".
        assertEquals("[10, 10, DOLARES, 1060.5, *]", shadowOf(forma).getResultIntent().getStringArrayListExtra("detalle").toString());
    }
}
