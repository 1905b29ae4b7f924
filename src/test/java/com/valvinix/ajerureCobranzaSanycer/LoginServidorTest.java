/*
 * Runs login and serial activation against the TdsServer that ServidorPrueba starts for each test
 * and points the device at; tearDown closes it so each test gets its own server. A full sync runs
 * before the first login. The user name's case is not checked, but the password's is. A serial
 * typed into the activation dialog is refused, and the dialog stays up.
 */
package com.valvinix.ajerureCobranzaSanycer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.sqlserver.TdsServer;

/** Login and serial activation against the SQL Server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginServidorTest {

    private TdsServer servidor;

    @Before
    public void setUp() throws Exception {
        MainActivity.bandera = 0;
        servidor = ServidorPrueba.iniciar();
    }

    @After
    public void tearDown() {
        servidor.close();
    }

    @Test
    public void elUsuarioDelServidorIngresaConSuCobrador() throws Exception {
        ServidorPrueba.sincronizar();
        LoginActivity login = LoginActivityTest.ingresar("Cobrador1", "1234", "101");

        Intent siguiente = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), siguiente.getComponent().getClassName());
        // The user extra joins the collector number and its name: 101 - COBRADOR UNO.
        assertEquals("101 - COBRADOR UNO", siguiente.getStringExtra("user"));
        Robolectric.buildActivity(MainActivity.class, siguiente).setup();

        // The lowercase user name is accepted later on, so here only the wrong password causes the
        // incorrect-user toast and the missing next screen.
        login = LoginActivityTest.ingresar("cobrador1", "9999", "101");
        assertEquals("Usuario Incorrecto", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());

        // the server compares the password as typed: another case does not match
        try (java.sql.Connection h2 = servidor.h2()) {
            // Changes the password directly in the server's H2 database, with no new sync, so the
            // next logins are checked against this value.
            h2.createStatement().executeUpdate("UPDATE USUARIO SET PASSUSUARIO = 'Clave1'");
        }
        assertNull(shadowOf(LoginActivityTest.ingresar("cobrador1", "clave1", "101")).getNextStartedActivity());
        assertNotNull(shadowOf(LoginActivityTest.ingresar("cobrador1", "Clave1", "101")).getNextStartedActivity());
    }

    @Test
    public void elServidorRechazaTodoSerial() {
        SQLiteDatabase db = new AjerureSQLite(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // iniciar activated the serial; setting it back to 0 makes the login open the serial
        // dialog.
        db.execSQL("UPDATE CONFIGURACION SET ACTIVADO_SERIAL = 0");
        db.close();
        Robolectric.buildActivity(LoginActivity.class).setup();

        Dialog dialogo = ShadowDialog.getLatestDialog();
        ((EditText) dialogo.findViewById(R.id.serial_input)).setText("ABCD-1234-EFGH");
        dialogo.findViewById(R.id.buttonaceptar).performClick();

        assertEquals("El codigo serial no existe", ShadowToast.getTextOfLatestToast());
        // A refused serial leaves the dialog open for another try.
        assertTrue(dialogo.isShowing());
    }
}
