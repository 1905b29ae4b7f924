/*
 * Checks that each of the menu's six buttons and three side-menu items starts its own activity.
 * MainActivity is built as admin on an activated device. After each click, abre takes the intent
 * that the click queued, checks its target class and builds that activity, so the id and class
 * arrays must stay in the same order.
 */
package com.valvinix.ajerureCobranzaSanycer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private MainActivity main;

    @Before
    public void setUp() {
        MainActivity.bandera = 0;
        LoginActivityTest.dispositivoActivado("127.0.0.1:1");
        Intent intent = new Intent().putExtra("user", "admin");
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Starts the screen that main asked for, as the system would, and checks it is the expected one. */
    private Activity abre(Class<? extends Activity> esperada) {
        // Each call takes the next queued intent, so each click must be followed by exactly one
        // abre.
        Intent siguiente = shadowOf(main).getNextStartedActivity();
        assertEquals(esperada.getName(), siguiente.getComponent().getClassName());
        // Building the target runs its setup, so a screen that fails to start also fails the test.
        return Robolectric.buildActivity(esperada, siguiente).setup().get();
    }

    @Test
    public void losBotonesDelMenuAbrenSusPantallas() {
        int[] botones = {R.id.cobranzas, R.id.productos, R.id.historial, R.id.clientes, R.id.sincro, R.id.responsa};
        Class<?>[] pantallas = {CobranzaActivity.class, ProductosActivity.class, HistorialVentas.class,
                ClientesActivity.class, Sincronizando.class, CobradoresActivity.class};
        for (int i = 0; i < botones.length; i++) {
            main.findViewById(botones[i]).performClick();
            abre((Class<? extends Activity>) pantallas[i]);
        }
    }

    @Test
    public void elMenuLateralAbreSusPantallas() {
        NavigationView nav = main.findViewById(R.id.navview);
        // Only these three items start activities; the other items show fragments, which
        // PaginasTest checks.
        int[] pantallas = {R.id.menu_admin, R.id.menu_geo, R.id.menu_ajuste};
        Class<?>[] clases = {ConfigAvanzada.class, CensoActivity.class, Configuraciones.class};
        for (int i = 0; i < pantallas.length; i++) {
            nav.getMenu().performIdentifierAction(pantallas[i], 0);
            abre((Class<? extends Activity>) clases[i]);
        }
    }
}
