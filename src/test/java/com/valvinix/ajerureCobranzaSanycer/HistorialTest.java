/*
 * Robolectric tests of the history screens reached from HistorialVentas. They cover the dated
 * collections list HistorialVentas_Detalle with its filter and send button, the receipt shown
 * through Impresion, and the sales, notices and summary lists. setUp starts the TdsServer through
 * ServidorPrueba, syncs from it, and stores two unsent collections for today with
 * cobranzaGuardada, so every test starts from receipts 1001 and 1002. enServidor reads what
 * reached the server through its H2 connection and enviados reads the local ENVIADO flags, so each
 * send test checks both sides.
 */
package com.valvinix.ajerureCobranzaSanycer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import stubs.sqlserver.TdsServer;

@RunWith(RobolectricTestRunner.class)
public class HistorialTest {

    /**
     * Dates use dd-MM-yyyy, the format the date field shows and cobranzaGuardada stores. AYER is
     * exactly 86400000 ms, one day, before now.
     */
    private static final String HOY = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
    private static final String AYER = new SimpleDateFormat("dd-MM-yyyy").format(new Date(System.currentTimeMillis() - 86400000L));
    /**
     * An expected row is the receipt number, ENVIADO, amount and the FECGRA written by
     * cobranzaGuardada, joined with "  |  ".
     */
    private static final String R1001 = "1001  |  0  |  550000  |  " + HOY + " 09:15:00";
    private static final String R1002 = "1002  |  0  |  350000  |  " + HOY + " 09:15:00";
    private TdsServer servidor;

    @Before
    public void setUp() throws Exception {
        MainActivity.bandera = 0;
        // The sync runs before the collections are saved, because cobranzaGuardada lowers
        // installment balances of synced sales and refers to synced clients.
        servidor = ServidorPrueba.iniciar();
        ServidorPrueba.sincronizar();
        // two collections saved today while the server was unreachable: ANA pays invoice 1001 in cash, LUIS invoice 1003 by cheque
        cobranzaGuardada("1", "1001", "1", "1", "550000", "1", HOY, "0");
        cobranzaGuardada("2", "1002", "2", "3", "350000", "2", HOY, "0");
    }

    @After
    public void tearDown() {
        // Closing the server and clearing the static connection fields keeps this test's port out
        // of the next test.
        servidor.close();
        MainActivity.ip = MainActivity.basedatos = MainActivity.usuariobd = MainActivity.passbd = null;
    }

    /**
     * One collection as CobranzaDetalle.Grabar2 saves it for collector 1: one GS payment form paying installment 1 of a synced
     * invoice in full (payment form 2 adds its cheque).
     */
    private static void cobranzaGuardada(String cod, String recibo, String cliente, String venta, String importe, String forcobro,
                                         String fecha, String enviado) {
        AjerureSQLite ayuda = new AjerureSQLite(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = ayuda.getWritableDatabase();
        // FECGRA is the date plus a fixed time, which is why every expected row ends in that time.
        String fecgra = fecha + " 09:15:00";
        // cod, recibo, cliente, forcobro, importe, fecha and enviado pass straight into
        // InsertCobranzaCab alongside fixed codes. importe is given both as the collected amount
        // and as the paid amount.
        ayuda.InsertCobranzaCab(cod, "1", "1", "7", "7", "7", "7", "11", "1", cliente, forcobro, recibo, "1", importe, importe, fecha,
                "0", "1", "1", "1", "1", fecgra, "0", fecha, importe, "0", "-25.28", "-57.63", enviado);
        // This keeps NUMERORECIBO in step with the receipt just saved, as the real save does.
        db.execSQL("UPDATE NUMERORECIBO SET ULTIMO = ? WHERE CODCOBRADOR = 1", new Object[]{recibo});
        ayuda.InsertCajaCredito(cod, cod, "7", forcobro);
        // Installment 1 of venta is lowered by the whole amount. The send tests later find that
        // installment at 0.00 on the server.
        db.execSQL("UPDATE FACTURACOBRAR SET SALDOCUOTA = SALDOCUOTA - ? WHERE CODNUMEROCUOTA = 1 AND CODVENTA = ?", new Object[]{importe, venta});
        ayuda.InsertFacturaAfectada(cod, "1", "1", cod, "7", forcobro, "1", venta, importe, fecgra);
        // Only payment form 2 adds a cheque row, for the same amount. The send test looks for its
        // number on the server.
        if (forcobro.equals("2")) {
            ayuda.InsertChequeRecibido("778899", "7", "7", "1", cod, "7", "2", "1", "1", "1", fecha, importe, "1", "1", fecgra,
                    "LUIS BENITEZ", "null");
        }
        // Closing the helper also closes db, which was opened through it.
        ayuda.close();
    }

    /**
     * HistorialVentas with the intent Menu's historial button builds for the logged-in collector 101 (MenuTest clicks that
     * button); not through MainActivity, whose upload timer would send the saved notices.
     */
    private static HistorialVentas historial() {
        // The extras are the ones Menu sends: coduser is the collector code and user is the name
        // shown in the Resumen title.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistorialVentas.class)
                .putExtra("coduser", "101").putExtra("user", "cobrador1");
        return Robolectric.buildActivity(HistorialVentas.class, intent).setup().get();
    }

    /** Clicks HistorialVentas' button with that text and starts the screen it asks for. */
    private static <T extends Activity> T abre(HistorialVentas h, String boton, Class<T> clase) {
        // Buttons are found by their visible text among the siblings of textView41. If no button
        // has that text, nothing starts and getNextStartedActivity gives no intent, so the test
        // fails there.
        ViewGroup botones = (ViewGroup) h.findViewById(R.id.textView41).getParent();
        for (int i = 0; i < botones.getChildCount(); i++) {
            View v = botones.getChildAt(i);
            if (v instanceof Button && ((Button) v).getText().toString().equals(boton)) v.performClick();
        }
        Intent siguiente = shadowOf(h).getNextStartedActivity();
        assertEquals(clase.getName(), siguiente.getComponent().getClassName());
        return Robolectric.buildActivity(clase, siguiente).setup().get();
    }

    /** The collections screen with a date typed digit by digit into its field. */
    private static HistorialVentas_Detalle detalle(String fecha) {
        HistorialVentas_Detalle d = abre(historial(), "Cobranzas", HistorialVentas_Detalle.class);
        escribe(d, fecha);
        return d;
    }

    private static void escribe(HistorialVentas_Detalle d, String fecha) {
        EditText campo = d.findViewById(R.id.fecha);
        campo.setText("");
        // Each digit is inserted at the cursor, so the field's watchers run once per keystroke.
        // The assert then proves the field adds the dashes itself: eight digits end up shown as
        // dd-MM-yyyy.
        for (char c : fecha.replace("-", "").toCharArray()) campo.getText().insert(campo.getSelectionStart(), String.valueOf(c));
        assertEquals(fecha, campo.getText().toString());
    }

    private static List<String> filtra(HistorialVentas_Detalle d, String opcion) {
        Spinner filtro = d.findViewById(R.id.filtro);
        // Matching is by the entry's text; if none matches, the spinner keeps its selection.
        // Idling lets the selection listener reload the list before the rows are read.
        for (int i = 0; i < filtro.getCount(); i++) if (filtro.getItemAtPosition(i).equals(opcion)) filtro.setSelection(i);
        ShadowLooper.idleMainLooper();
        return filas(d);
    }

    private static List<String> filas(Activity a) {
        ListView lista = a.findViewById(R.id.lista);
        List<String> l = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) l.add(lista.getAdapter().getItem(i).toString());
        return l;
    }

    private List<String> enServidor(String sql) throws Exception {
        List<String> l = new ArrayList<>();
        // Queries the server's H2 database directly, without going through the app. Only the first
        // two columns are kept, joined with a space.
        try (Connection c = servidor.h2(); ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) l.add(rs.getString(1) + " " + rs.getString(2));
        }
        return l;
    }

    private static List<String> enviados() {
        SQLiteDatabase db = new AjerureSQLite(RuntimeEnvironment.getApplication()).getReadableDatabase();
        // Ordered by CODCOBRANZA, so the result follows the order in which cobranzaGuardada was
        // called.
        Cursor c = db.rawQuery("SELECT NUMCOMPROBANTE, ENVIADO FROM COBRANZAS ORDER BY CODCOBRANZA", null);
        List<String> l = new ArrayList<>();
        while (c.moveToNext()) l.add(c.getString(0) + " " + c.getString(1));
        c.close();
        return l;
    }

    @Test
    public void detallesFiltraLasCobranzasDeLaFechaEscrita() {
        // A third receipt, dated yesterday and already sent, shows that both the date and the
        // filter narrow the list.
        cobranzaGuardada("3", "1003", "3", "5", "1000000", "1", AYER, "1"); // sent yesterday
        String r1003 = "1003  |  1  |  1000000  |  " + AYER + " 09:15:00";
        HistorialVentas_Detalle d = detalle(HOY);
        View enviar = d.findViewById(R.id.enviar);

        assertEquals(Arrays.asList(R1001, R1002), filtra(d, "TODAS"));
        // With nothing sent today, ENVIADAS is empty and the send button is invisible. NO ENVIADAS
        // makes the button visible again.
        assertEquals(Collections.emptyList(), filtra(d, "ENVIADAS"));
        assertEquals(View.INVISIBLE, enviar.getVisibility());
        assertEquals(Arrays.asList(R1001, R1002), filtra(d, "NO ENVIADAS"));
        assertEquals(View.VISIBLE, enviar.getVisibility());
        // INICIO - FIN ignores the typed date and lists every receipt, yesterday's included.
        assertEquals(Arrays.asList(R1001, R1002, r1003), filtra(d, "INICIO - FIN"));

        // After typing yesterday's date, the three status filters only see receipt 1003.
        escribe(d, AYER);
        assertEquals(Collections.singletonList(r1003), filtra(d, "TODAS"));
        assertEquals(Collections.singletonList(r1003), filtra(d, "ENVIADAS"));
        assertEquals(Collections.emptyList(), filtra(d, "NO ENVIADAS"));
    }

    @Test
    public void enviarEntregaLasNoEnviadasDeLaFechaYLasMarca() throws Exception {
        HistorialVentas_Detalle d = detalle(HOY);
        filtra(d, "NO ENVIADAS");
        d.findViewById(R.id.enviar).performClick();

        assertEquals("COBRANZA(s) ENVIADA(s)!", ShadowToast.getTextOfLatestToast());
        // The server returns amounts with two decimals, so 550000 reads back as 550000.00.
        assertEquals(Arrays.asList("1001 550000.00", "1002 350000.00"),
                enServidor("SELECT NUMCOMPROBANTE, IMPORTECOBRO FROM COBRANZAS ORDER BY CODCOBRANZA"));
        // The affected sales are 1 and 3, the venta values given in setUp, each with the full
        // collected amount.
        assertEquals(Arrays.asList("1 550000.00", "3 350000.00"),
                enServidor("SELECT CODVENTA, IMPORTE FROM FACTURAAFECTADA WHERE CODCOBRANZA > 0 ORDER BY CODAFECTADA"));
        assertEquals(Arrays.asList("1 0.00", "3 0.00"),
                enServidor("SELECT CODVENTA, SALDOCUOTA FROM FACTURACOBRAR WHERE CODNUMEROCUOTA = 1 AND CODVENTA IN (1, 3) ORDER BY CODVENTA"));
        assertEquals(Collections.singletonList("778899 350000.00"), enServidor("SELECT NUMCHEQUE, IMPORTE FROM CHEQUERECIBIDO"));
        assertEquals(Arrays.asList("1001 1", "1002 1"), enviados());
        // Once both receipts are marked, NO ENVIADAS for today has no rows.
        assertEquals(Collections.emptyList(), filas(d));

        // the device loses the mark (say the answer never came back): sending again only reports them
        new AjerureSQLite(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL("UPDATE COBRANZAS SET ENVIADO = 0");
        filtra(d, "TODAS");
        assertEquals(Arrays.asList(R1001, R1002), filtra(d, "NO ENVIADAS"));
        d.findViewById(R.id.enviar).performClick();
        // The second send finds both receipts already on the server and lists their numbers in the
        // toast. It inserts nothing, so the server still has two rows.
        assertEquals("Lo(s) recibo(s) 1001,1002, ya se enviaron", ShadowToast.getTextOfLatestToast());
        assertEquals(2, enServidor("SELECT NUMCOMPROBANTE, IMPORTECOBRO FROM COBRANZAS").size());
    }

    @Test
    public void sinServidorEnviarNoMarcaNada() {
        HistorialVentas_Detalle d = detalle(HOY);
        filtra(d, "NO ENVIADAS");
        // The server is closed after the screen has loaded, so only the send finds no connection.
        servidor.close();
        d.findViewById(R.id.enviar).performClick();

        assertEquals("NO SE PUDO ENVIAR VENTA, NO SE ENCUENTRA CONEXI\u00d3N!", ShadowToast.getTextOfLatestToast());
        // No local flag changes, and both rows stay listed.
        assertEquals(Arrays.asList("1001 0", "1002 0"), enviados());
        assertEquals(Arrays.asList(R1001, R1002), filas(d));
    }

    @Test
    public void verificarAbreElReciboEnModo1() {
        HistorialVentas_Detalle d = detalle(HOY);
        filtra(d, "TODAS");
        ListView lista = d.findViewById(R.id.lista);
        // This long-presses the second row, receipt 1002 with CODCOBRANZA 2. The dialog's negative
        // button is the choice that opens the receipt.
        lista.getOnItemLongClickListener().onItemLongClick(lista, lista.getChildAt(1), 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        Intent intent = shadowOf(d).getNextStartedActivity();
        assertEquals(Impresion.class.getName(), intent.getComponent().getClassName());
        // Impresion receives the local CODCOBRANZA as a string and "modificar" set to "1".
        assertEquals("2", intent.getStringExtra("codcobranza"));
        assertEquals("1", intent.getStringExtra("modificar"));
        Impresion recibo = Robolectric.buildActivity(Impresion.class, intent).setup().get();
        assertEquals("Nro: 1002", ((TextView) recibo.findViewById(R.id.comprobante)).getText().toString());
        assertEquals("BENITEZ LUIS", ((TextView) recibo.findViewById(R.id.cliente)).getText().toString());
        // The total is in Gs with '.' thousands grouping, so 350000 is shown as 350.000.
        assertEquals("TOTAL : Gs 350.000   ", ((TextView) recibo.findViewById(R.id.total)).getText().toString());
        recibo.stopWorker = true;
    }

    @Test
    public void enviarLlevaLaMarcaDeLaFormaDeCobro12() throws Exception {
        // A third unsent collection for today, paid with payment form 12.
        cobranzaGuardada("3", "1003", "3", "5", "1000000", "12", HOY, "0");
        HistorialVentas_Detalle d = detalle(HOY);
        filtra(d, "NO ENVIADAS");
        d.findViewById(R.id.enviar).performClick();

        // On the server, the VUELTOCHE of that collection holds 2. Only this column is checked for
        // form 12.
        assertEquals(Collections.singletonList("1003 2"), enServidor("SELECT NUMCOMPROBANTE, VUELTOCHE FROM COBRANZAS WHERE CODFORCOBRO = 12"));
    }

    @Test
    public void enviarEnSegundoPlanEntregaYMarcaLasDelDia() throws Exception {
        HistorialVentas_Detalle d = detalle(HOY);
        filtra(d, "NO ENVIADAS");
        ExecutorService hilo = Executors.newSingleThreadExecutor();
        // AsyncTask work runs on a real single thread here. shutdown and awaitTermination wait up
        // to 30 s for it to finish, and idling the main looper then runs whatever the task posts
        // back.
        ShadowPausedAsyncTask.overrideExecutor(hilo);
        d.EnviarEnSegundoPlano(null);
        hilo.shutdown();
        hilo.awaitTermination(30, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("1001 1", "1002 1"), enviados());
        assertEquals(Arrays.asList("1 0.00", "3 0.00"),
                enServidor("SELECT CODVENTA, SALDOCUOTA FROM FACTURACOBRAR WHERE CODNUMEROCUOTA = 1 AND CODVENTA IN (1, 3) ORDER BY CODVENTA"));
    }

    @Test
    public void ventasNotificacionesYResumenListanSusTablas() {
        // a notice sent when saved and one saved offline, as CobranzaActivity writes them
        SQLiteDatabase db = new AjerureSQLite(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // The two notices differ in ENVIADO and FECHANOTIFICACION: the sent notice has a date, and
        // the offline one has null.
        String notificacion = "INSERT INTO NOTIFICACIONVENTA (CODNOTIFICACION, CODTIPONOTIFICACION, CODCOBRADOR, CODCLIENTE, CODUSUARIO, "
                + "CODEMPRESA, GPS_LATITUD, GPS_LONGITUD, FECGRA, FECHANOTIFICACION, ENVIADO) VALUES (?, ?, '101', ?, 1, 1, '-25.28', '-57.63', ?, ?, ?)";
        db.execSQL(notificacion, new Object[]{2, "1", 3, HOY + " 10:00:00", HOY, 1});
        db.execSQL(notificacion, new Object[]{3, "3", 2, HOY + " 11:00:00", null, 0});
        HistorialVentas h = historial();

        // The sales list shows the six synced sales as number, client, currency and amount, in
        // this order.
        assertEquals(Arrays.asList("1001  |  ANA GOMEZ  |  GS  |  550000", "1002  |  ANA GOMEZ  |  DL  |  220",
                "1003  |  LUIS BENITEZ  |  GS  |  0", "1004  |  LUIS BENITEZ  |  DL  |  165",
                "1005  |  COMERCIAL SUR  |  GS  |  2000000", "1006  |  COMERCIAL SUR  |  DL  |  440"),
                filas(abre(h, "Ventas", HistorialVentas_Ventas.class)));
        // A notice row is FECGRA, client, notice type, and ENVIADO written out as ENVIADO or NO
        // ENVIADO.
        assertEquals(Arrays.asList(HOY + " 10:00:00  |  COMERCIAL SUR  |  CLIENTE AUSENTE  |  ENVIADO",
                HOY + " 11:00:00  |  LUIS BENITEZ  |  VOLVER OTRO DIA  |  NO ENVIADO"),
                filas(abre(h, "Notificaciones", HistorialVentas_Notificacion.class)));
        HistorialVentas_Resumen resumen = abre(h, "Resumen", HistorialVentas_Resumen.class);
        assertTrue(((TextView) resumen.findViewById(R.id.titulo)).getText().toString().endsWith("Usuario: cobrador1"));
        // The summary groups the two collections by payment form and currency, with names taken
        // from TIPOFORMACOBRO and MONEDA. The result is one cash total and one cheque total, both
        // in GS.
        assertEquals(Arrays.asList("EFECTIVO  |  GS  |  550000", "CHEQUE  |  GS  |  350000"), filas(resumen));
    }
}
