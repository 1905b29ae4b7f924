/*
 * Robolectric tests of Configuraciones, the three-tab settings screen opened from MainActivity's
 * settings menu entry. The static helpers open the screen, select a tab and return its fragment's
 * view, answer the latest dialog, and run the Modificar, type, Guardar, confirm sequence.
 * ConfigAvanzadaTest reuses confirma. Saved values are read back from row 1 of CONFIGURACION and,
 * for the server address, from the static MainActivity.ip, so the screen, the table and the
 * in-memory connection settings are checked together. Only the "admin" user gets the Modificar
 * button.
 */
package com.valvinix.ajerureCobranzaSanycer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubs.sqlserver.TdsServer;

@RunWith(RobolectricTestRunner.class)
public class ConfiguracionesTest {

    @Before
    public void setUp() {
        // MainActivity.bandera is reset and the device is set up with a fixed address, so every
        // tab starts from the same stored configuration.
        MainActivity.bandera = 0;
        LoginActivityTest.dispositivoActivado("127.0.0.1:1");
    }

    @After
    public void tearDown() {
        // The connection settings live in static fields of MainActivity. Tests write them through
        // Tecnicos or LoginActivity, so clearing them here keeps one test's server from leaking
        // into the next.
        MainActivity.ip = MainActivity.basedatos = MainActivity.usuariobd = MainActivity.passbd = null;
    }

    /** Opens Configuraciones from the drawer of MainActivity, logged in as user. */
    static Configuraciones abreConfiguraciones(String user) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("user", user)).setup().get();
        ((NavigationView) main.findViewById(R.id.navview)).getMenu().performIdentifierAction(R.id.menu_ajuste, 0);
        Intent siguiente = shadowOf(main).getNextStartedActivity();
        assertEquals(Configuraciones.class.getName(), siguiente.getComponent().getClassName());
        return Robolectric.buildActivity(Configuraciones.class, siguiente).setup().get();
    }

    /** The view of the tab at posicion, after selecting it. */
    static View pestana(Configuraciones conf, int posicion) {
        // After setCurrentItem the fragment's view does not exist until the main looper runs. The
        // adapter holds the same fragment instance the pager shows, so getView returns the tab
        // that is on screen.
        conf.viewPager.setCurrentItem(posicion);
        ShadowLooper.idleMainLooper();
        return conf.adapter.getItem(posicion).getView();
    }

    /** Confirms (or not) the dialog just shown. */
    static void confirma(String mensaje, int boton) {
        // This always takes the most recent dialog, so callers must call it right after the click
        // that opens one. The message is matched exactly, spaces and line breaks included.
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mensaje, ((TextView) dialogo.findViewById(android.R.id.message)).getText().toString());
        dialogo.getButton(boton).performClick();
        // Idling lets the button's handler, and the toast or view changes it posts, run before the
        // caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** Modificar, types the values, Guardar and confirms. */
    private static void guarda(View tab, int[] ids, String... valores) {
        // ids and valores are paired by index, so valores needs at least ids.length entries.
        tab.findViewById(R.id.modificar).performClick();
        for (int i = 0; i < ids.length; i++) {
            EditText campo = tab.findViewById(ids[i]);
            // setText also works on a disabled EditText, so this check is what shows that
            // Modificar really unlocked the field.
            assertTrue(campo.isEnabled());
            campo.setText(valores[i]);
        }
        tab.findViewById(R.id.guardar).performClick();
        confirma("¿Desea guardar esta configuracion?", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Configuracion Actualizada Exitosamente", ShadowToast.getTextOfLatestToast());
        // After a confirmed save the tab is read-only again: Guardar is hidden and the fields are
        // disabled. Only the first id is checked.
        assertEquals(View.GONE, tab.findViewById(R.id.guardar).getVisibility());
        assertFalse(tab.findViewById(ids[0]).isEnabled());
    }

    private static String[] configuracion(String columnas) {
        SQLiteDatabase db = new AjerureSQLite(RuntimeEnvironment.getApplication()).getReadableDatabase();
        // columnas is inserted into the SQL as written, so callers pass a comma-separated list of
        // CONFIGURACION columns. The values come back as strings in that order, numbers included,
        // and row 1 must exist.
        Cursor c = db.rawQuery("SELECT " + columnas + " FROM CONFIGURACION WHERE CODCONFIGURACION = 1", null);
        assertTrue(c.moveToFirst());
        String[] fila = new String[c.getColumnCount()];
        for (int i = 0; i < fila.length; i++) fila[i] = c.getString(i);
        c.close();
        db.close();
        return fila;
    }

    @Test
    public void adminGuardaLasTresPestanasYLaSincronizacionAlcanzaElServidorNuevo() throws Exception {
        Configuraciones conf = abreConfiguraciones("admin");
        // getCount is the number of fragments added, so 3 means three tabs, and Tecnicos is at
        // index 1.
        assertEquals(3, conf.adapter.getCount());
        assertEquals("Tecnicos", conf.adapter.getPageTitle(1));

        // The TdsServer is started with port 0, and the port it really listens on is read back
        // with getPort. The saved address therefore points at a live server for the sync further
        // down.
        try (TdsServer servidor = TdsServer.start(0)) {
            String direccion = "127.0.0.1:" + servidor.getPort();
            View tecnicos = pestana(conf, 1);
            // Before any change, Tecnicos shows the address stored in setUp.
            assertEquals("127.0.0.1:1", ((EditText) tecnicos.findViewById(R.id.ipservidor)).getText().toString());
            guarda(tecnicos, new int[]{R.id.ipservidor, R.id.basedatos, R.id.usuariobd, R.id.passbd, R.id.frecuencia, R.id.frecuenciaSync},
                    direccion, "AJERURE", "sa", "sa", "7", "30");
            assertEquals(Arrays.asList(direccion, "AJERURE", "sa", "sa", "7", "30"),
                    Arrays.asList(configuracion("DIRECCIONIP, INSTANCIASQL, USUARIOSQL, PASSSQL, DIASLIMPIEZA, HORASINCROAUTO")));
            // Saving Tecnicos updates MainActivity.ip in memory as well as the table.
            assertEquals(direccion, MainActivity.ip);

            View impresion = pestana(conf, 0);
            guarda(impresion, new int[]{R.id.empresa, R.id.ruc, R.id.telefono, R.id.direccion, R.id.codsucursal, R.id.codpuntoventa,
                            R.id.iniciofactura, R.id.timbradonumero, R.id.valideztimbrado},
                    "COBROS SA", "80000001-2", "021 555", "CALLE 1", "001", "002", "150", "12345678", "31-12-2027");
            assertEquals(Arrays.asList("COBROS SA", "80000001-2", "021 555", "CALLE 1", "001", "002", "150", "12345678", "31-12-2027"),
                    Arrays.asList(configuracion("DESEMPRESA, RUCCONTRIBUYENTE, TELEFONO, DIRECCION, NUMSUCURSAL, PUNTOVENTA, INICIOFACTURA, TIMBRADO, VALIDEZ")));

            View cuenta = pestana(conf, 2);
            guarda(cuenta, new int[]{R.id.usuario, R.id.contraseña, R.id.codsucursal}, "juan", "1234", "101");
            // The codsucursal field of Cuenta is stored both as NUMCOBRADOR and as CODIGOSUCURSAL,
            // so "101" appears twice. DIRECCIONIP is read again to show that saving Cuenta kept
            // the address saved in Tecnicos.
            assertEquals(Arrays.asList("juan", "1234", "101", "101", direccion),
                    Arrays.asList(configuracion("USUARIO, PASSUSUARIO, NUMCOBRADOR, CODIGOSUCURSAL, DIRECCIONIP")));

            // the next sync (Menu's sync button) reaches the server saved in Tecnicos
            ServidorPrueba.sincronizar();
            // Client 501 can only come from the TdsServer, so finding it proves the sync used the
            // new address.
            SQLiteDatabase db = new AjerureSQLite(RuntimeEnvironment.getApplication()).getReadableDatabase();
            Cursor c = db.rawQuery("SELECT NOMBRE FROM CLIENTES WHERE NUMCLIENTE = '501'", null);
            assertTrue(c.moveToFirst());
            assertEquals("ANA", c.getString(0));
            c.close();
            db.close();

            // a later start of the app reads the same address back (LoginActivity.traerDatosIp)
            MainActivity.ip = null;
            // With MainActivity.ip cleared, the only source of the address is CONFIGURACION, read
            // again when LoginActivity starts.
            Robolectric.buildActivity(LoginActivity.class).setup();
            assertEquals(direccion, MainActivity.ip);
        }
    }

    @Test
    public void cancelarDescartaLoEscritoYGuardarSinConfirmarNoGuarda() {
        View tecnicos = pestana(abreConfiguraciones("admin"), 1);
        EditText ip = tecnicos.findViewById(R.id.ipservidor);
        tecnicos.findViewById(R.id.modificar).performClick();
        // This address is typed but never saved.
        ip.setText("10.0.0.9:1433");
        tecnicos.findViewById(R.id.guardar).performClick();
        confirma("¿Desea guardar esta configuracion?", DialogInterface.BUTTON_NEGATIVE);
        // Declining the confirmation leaves the stored address unchanged.
        assertEquals("127.0.0.1:1", configuracion("DIRECCIONIP")[0]);
        // Cancelar puts the stored value back into the field and returns the tab to read-only.
        tecnicos.findViewById(R.id.cancelar).performClick();
        assertEquals("127.0.0.1:1", ip.getText().toString());
        assertFalse(ip.isEnabled());
        assertEquals(View.GONE, tecnicos.findViewById(R.id.guardar).getVisibility());
    }

    @Test
    public void otroUsuarioVeLosDatosSinModificar() {
        Configuraciones conf = abreConfiguraciones("001 - JUAN");
        // All three tabs hide Modificar for a non-admin user.
        for (int i = 0; i < 3; i++) {
            View tab = pestana(conf, i);
            assertEquals(View.GONE, tab.findViewById(R.id.modificar).getVisibility());
        }
        // The stored values are still shown: the address from setUp and the account user already
        // in CONFIGURACION.
        assertEquals("127.0.0.1:1", ((EditText) pestana(conf, 1).findViewById(R.id.ipservidor)).getText().toString());
        assertEquals("admin", ((EditText) pestana(conf, 2).findViewById(R.id.usuario)).getText().toString());
    }
}
