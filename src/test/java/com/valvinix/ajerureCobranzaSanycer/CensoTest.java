/*
 * Runs CensoActivity under Robolectric against the app's local SQLite database. Each test opens
 * the census from MainActivity's drawer, feeds one GPS fix, resolves a client and checks what
 * Guardar stored. setUp seeds client number 100 under key 10, grants both location permissions,
 * enables GPS and points MainActivity.ip at a port where nothing answers, so saves stay on the
 * device unless a test starts ServidorPrueba. tearDown clears the static connection settings so
 * that later tests do not inherit them.
 */
package com.valvinix.ajerureCobranzaSanycer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.NavigationView;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.sql.Connection;
import java.sql.ResultSet;

import stubs.sqlserver.TdsServer;

@RunWith(RobolectricTestRunner.class)
public class CensoTest {

    @Before
    public void setUp() {
        // bandera is static on MainActivity, so it is reset for every test.
        MainActivity.bandera = 0;
        LoginActivityTest.dispositivoActivado("127.0.0.1:1");
        // nothing listens on port 1: the server does not answer
        MainActivity.ip = "127.0.0.1:1";
        SQLiteDatabase db = new AjerureSQLite(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.execSQL("INSERT INTO CLIENTES (CODCLIENTE, CODEMPRESA, NUMCLIENTE, NOMBRE, APELLIDO) VALUES (10, 1, '100', 'ANA', 'GOMEZ')");
        db.close();
        // Granted before any activity is built, so locationStart registers its listeners instead
        // of asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With GPS enabled, locationStart does not open the location settings screen, which would
        // otherwise be the first activity the census reports as started.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        // The chained assignment sets all four static settings to null in one statement.
        MainActivity.ip = MainActivity.basedatos = MainActivity.usuariobd = MainActivity.passbd = null;
    }

    /** Opens the census from the drawer and lets the phone report a position. */
    static CensoActivity abreCenso() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("user", "admin")).setup().get();
        ((NavigationView) main.findViewById(R.id.navview)).getMenu().performIdentifierAction(R.id.menu_geo, 0);
        Intent siguiente = shadowOf(main).getNextStartedActivity();
        assertEquals(CensoActivity.class.getName(), siguiente.getComponent().getClassName());
        // The intent that main started is replayed into a new CensoActivity, as the system would
        // do.
        CensoActivity censo = Robolectric.buildActivity(CensoActivity.class, siguiente).setup().get();
        Location aqui = new Location(LocationManager.GPS_PROVIDER);
        aqui.setLatitude(-25.2637);
        aqui.setLongitude(-57.5759);
        aqui.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to the registered listener. Idling the main looper lets
        // onLocationChanged write lat and lon before the tests read them.
        shadowOf((LocationManager) censo.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(aqui);
        ShadowLooper.idleMainLooper();
        return censo;
    }

    /** Types the client code and presses Enter. */
    static void escribeCliente(CensoActivity censo, String codigo) {
        EditText codcli = censo.findViewById(R.id.codcli);
        codcli.setText(codigo);
        // Only a key-down Enter triggers ConsultaCliente, so a single down event is enough.
        codcli.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /**
     * Reads back the three census columns of one client by internal key. A null GPS_LATITUD means
     * Guardar never wrote that row.
     */
    static String[] censoGuardado(String codcliente) {
        SQLiteDatabase db = new AjerureSQLite(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT GPS_LATITUD, GPS_LONGITUD, FECGRACENSO FROM CLIENTES WHERE CODCLIENTE = ?", new String[]{codcliente});
        c.moveToFirst();
        String[] fila = {c.getString(0), c.getString(1), c.getString(2)};
        c.close();
        db.close();
        return fila;
    }

    @Test
    public void guardaLaUbicacionDelClienteEnElEquipo() {
        CensoActivity censo = abreCenso();
        assertEquals("-25.2637", ((TextView) censo.findViewById(R.id.lat)).getText().toString());
        escribeCliente(censo, "100");
        assertEquals("ANA GOMEZ", ((TextView) censo.findViewById(R.id.nomcli)).getText().toString());

        censo.findViewById(R.id.guardar).performClick();
        // Nothing answers at the configured server, so only the local update happens.
        assertEquals("GUARDADO INTERNAMENTE, SIN CONEXION AL SERVIDOR !", ShadowToast.getTextOfLatestToast());
        // Client number 100 is stored under internal key 10 by setUp.
        String[] fila = censoGuardado("10");
        assertEquals("-25.2637", fila[0]);
        assertEquals("-57.5759", fila[1]);
        // Only the shape of FECGRACENSO is checked, because its value comes from the current
        // clock.
        assertTrue(fila[2].matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        // Both the finish and the result come from the end of Guardar.
        assertTrue(censo.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(censo).getResultCode());
    }

    @Test
    public void sinCodigoAbreLaListaDeClientesYTomaElElegido() {
        CensoActivity censo = abreCenso();
        // With codcli still empty, this click ends in ClientesActivity being started, as checked
        // below.
        censo.findViewById(R.id.buscar).performClick();
        Intent lista = shadowOf(censo).getNextStartedActivity();
        assertEquals(ClientesActivity.class.getName(), lista.getComponent().getClassName());
        assertEquals(2, lista.getIntExtra("coduso", 0));
        // Replays request 2 with "datos" 100. onActivityResult puts that in codcli and looks it
        // up.
        shadowOf(censo).receiveResult(lista, Activity.RESULT_OK, new Intent().putExtra("datos", "100"));
        assertEquals("ANA GOMEZ", ((TextView) censo.findViewById(R.id.nomcli)).getText().toString());
    }

    @Test
    public void unClienteDesconocidoNoSeGuarda() {
        CensoActivity censo = abreCenso();
        escribeCliente(censo, "999");
        assertEquals("No existe Cliente con el codigo ingresado", ShadowToast.getTextOfLatestToast());
        // A failed lookup empties the field, which is what makes the following Guardar refuse.
        assertEquals("", ((EditText) censo.findViewById(R.id.codcli)).getText().toString());
        censo.findViewById(R.id.guardar).performClick();
        assertEquals("Hay parametros vacios", ShadowToast.getTextOfLatestToast());
        // The seeded client keeps a null latitude, so nothing reached the database.
        assertNull(censoGuardado("10")[0]);
        // Guardar returned before calling finish.
        assertFalse(censo.isFinishing());
    }

    @Test
    public void conElServidorLaUbicacionSeGuardaTambienAlla() throws Exception {
        // try-with-resources closes the server when the test ends.
        try (TdsServer servidor = ServidorPrueba.iniciar()) {
            // Fills the local database from the server. After this, client number 501 maps to
            // internal key 1, which is used below.
            ServidorPrueba.sincronizar();
            CensoActivity censo = abreCenso();
            escribeCliente(censo, "501");
            assertEquals("ANA GOMEZ", ((TextView) censo.findViewById(R.id.nomcli)).getText().toString());

            censo.findViewById(R.id.guardar).performClick();
            assertEquals("GUARDADO Y ENVIADO !", ShadowToast.getTextOfLatestToast());
            String[] local = censoGuardado("1");
            assertEquals("-25.2637", local[0]);
            try (Connection h2 = servidor.h2();
                 ResultSet rs = h2.createStatement().executeQuery("SELECT GPS_LATITUD, GPS_LONGITUD, FECGRACENSO FROM CLIENTES WHERE CODCLIENTE = 1")) {
                assertTrue(rs.next());
                assertEquals("-25.2637", rs.getString(1));
                assertEquals("-57.5759", rs.getString(2));
                // the day-first text the app sends, read as SQL Server reads it
                String[] f = local[2].split("[- ]");
                assertEquals(f[2] + "-" + f[1] + "-" + f[0] + " " + f[3], rs.getString(3).substring(0, 19));
            }
        }
    }
}
