package com.valvinix.ajerureCobranzaSanycer;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubs.sqlserver.TdsServer;

/**
 * Starts the SQL Server stand-in (stubs/) on a free port and points the device at it, as an activated device
 * whose server address (Configuraciones, Tecnicos) and collector number (Cuentas) were set: the number saved in Cuentas is also its branch, 101.
 */
final class ServidorPrueba {

    static TdsServer iniciar() throws Exception {
        TdsServer servidor = TdsServer.start(0);
        String direccion = "127.0.0.1:" + servidor.getPort();
        LoginActivityTest.dispositivoActivado(direccion);
        SQLiteDatabase db = new AjerureSQLite(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("NUMCOBRADOR", "101");
        cv.put("CODIGOSUCURSAL", "101");
        db.update("CONFIGURACION", cv, null, null);
        db.close();
        MainActivity.ip = direccion;
        MainActivity.basedatos = "AJERURE";
        MainActivity.usuariobd = "sa";
        MainActivity.passbd = "sa";
        return servidor;
    }

    /** Menu's sync button: Sincronizando with every box but sinMarcar checked starts Sincronizacion, which is run to its end. */
    static Sincronizacion sincronizar(int... sinMarcar) throws Exception {
        Sincronizando seleccion = Robolectric.buildActivity(Sincronizando.class).setup().get();
        for (int id : sinMarcar) {
            ((CheckBox) seleccion.findViewById(id)).setChecked(false);
        }
        seleccion.findViewById(R.id.sincronizar).performClick();
        Intent intent = Shadows.shadowOf(seleccion).getNextStartedActivity();
        Sincronizacion sincronizacion = Robolectric.buildActivity(Sincronizacion.class, intent).setup().get();
        sincronizacion.sincronizar.get(60, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        return sincronizacion;
    }
}
