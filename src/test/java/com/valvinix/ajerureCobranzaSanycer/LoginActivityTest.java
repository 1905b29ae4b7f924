/*
 * Covers LoginActivity on the local database: the first start with no configuration, the admin
 * login, and a user who gives no collector. Its two static helpers are shared with the other test
 * classes. dispositivoActivado writes the configuration row of a device whose serial is active,
 * and ingresar fills the login form and presses Ingresar, which leads either to MainActivity or to
 * a toast.
 */
package com.valvinix.ajerureCobranzaSanycer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() {
        // The static flag is reset so that earlier tests leave nothing behind.
        MainActivity.bandera = 0;
    }

    /** An activated device: the CONFIGURACION row as the app seeds it, with the serial already active. */
    static void dispositivoActivado(String direccionIp) {
        // Written before any screen starts; primerInicioCreaLaBaseYPideElSerial shows what the app
        // stores itself when no such row exists.
        SQLiteDatabase db = new AjerureSQLite(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("CODCONFIGURACION", 1);
        // A value of 1 marks the serial as active; the app's own row has 0 and makes the login
        // show the serial dialog.
        cv.put("ACTIVADO_SERIAL", 1);
        // ServidorPrueba passes the port of its TdsServer here, so the app connects to that
        // server.
        cv.put("DIRECCIONIP", direccionIp);
        cv.put("INSTANCIASQL", "AJERURE");
        cv.put("USUARIOSQL", "sa");
        cv.put("PASSSQL", "sa");
        cv.put("USUARIO", "admin");
        cv.put("PASSUSUARIO", "admin");
        db.insert("CONFIGURACION", null, cv);
        db.close();
    }

    /** Types the user, the password and, if given, the collector (looked up with the search button), then taps Ingresar. */
    static LoginActivity ingresar(String usuario, String clave, String cobrador) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.user)).setText(usuario);
        ((EditText) login.findViewById(R.id.pass)).setText(clave);
        if (cobrador != null) {
            ((EditText) login.findViewById(R.id.codcob)).setText(cobrador);
            // The collector lookup runs before Ingresar; LoginServidorTest expects its result,
            // number and name, in the user extra.
            login.findViewById(R.id.buscar).performClick();
        }
        login.findViewById(R.id.ingresar).performClick();
        return login;
    }

    @Test
    public void primerInicioCreaLaBaseYPideElSerial() {
        // No dispositivoActivado here: the first start itself creates the database and the
        // CONFIGURACION row.
        Robolectric.buildActivity(LoginActivity.class).setup();

        SQLiteDatabase db = new AjerureSQLite(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT ACTIVADO_SERIAL, USUARIO FROM CONFIGURACION WHERE CODCONFIGURACION = 1", null);
        assertTrue(c.moveToFirst());
        // ACTIVADO_SERIAL 0 is why the serial dialog below is showing.
        assertEquals(0, c.getInt(0));
        assertEquals("admin", c.getString(1));
        c.close();
        Dialog dialogo = ShadowDialog.getLatestDialog();
        assertNotNull(dialogo);
        assertTrue(dialogo.isShowing());
        assertNotNull(dialogo.findViewById(R.id.serial_input));
    }

    @Test
    public void adminAbreElMenuPrincipal() {
        dispositivoActivado("127.0.0.1:1");
        LoginActivity login = ingresar("admin", "admin", null);

        Intent siguiente = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), siguiente.getComponent().getClassName());
        // The login screen finishes itself after starting MainActivity.
        assertTrue(login.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, siguiente).setup().get();
        // For the admin, the Menu fragment is what fills content_frame.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof Menu);
    }

    @Test
    public void otroUsuarioSinCobradorNoIngresa() {
        dispositivoActivado("127.0.0.1:1");
        // A user other than admin with no collector gets the empty-fields toast and stays on the
        // login screen.
        LoginActivity login = ingresar("cobrador1", "1234", null);

        assertEquals("Hay parametros vacios", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }
}
