/*
 * Checks the pages that the side menu shows inside MainActivity: each item replaces the fragment
 * in content_frame, and Back asks whether to leave. On a page, confirming returns to the Menu
 * fragment and keeps the activity. On Menu, declining stays and confirming finishes the activity.
 */
package com.valvinix.ajerureCobranzaSanycer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PaginasTest {

    private MainActivity main;

    @Before
    public void setUp() {
        MainActivity.bandera = 0;
        LoginActivityTest.dispositivoActivado("127.0.0.1:1");
        main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("user", "admin")).setup().get();
    }

    private Fragment pagina() {
        // Fragment transactions run on the main looper, so it is idled before the current fragment
        // is looked up.
        ShadowLooper.idleMainLooper();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void cadaPaginaSeMuestraYAtrasVuelveAlMenu() {
        NavigationView nav = main.findViewById(R.id.navview);
        int[] items = {R.id.menu_acerca, R.id.menu_politica, R.id.menu_manual};
        Class<?>[] paginas = {Acercade.class, Politica.class, Manual.class};
        for (int i = 0; i < items.length; i++) {
            nav.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(paginas[i], pagina().getClass());
            // The page must be on screen with its view shown, not only added.
            assertTrue(pagina().getView().isShown());

            // On a page, a yes to the exit question goes back to Menu rather than closing the app.
            main.onBackPressed();
            ConfiguracionesTest.confirma("¿Desea salir de la aplicación?", DialogInterface.BUTTON_POSITIVE);
            assertTrue(pagina() instanceof Menu);
            assertTrue(pagina().getView().isShown());
            assertFalse(main.isFinishing());
        }
    }

    @Test
    public void atrasEnElMenuPreguntaSiSale() {
        main.onBackPressed();
        // Answering no keeps both the Menu and the activity.
        ConfiguracionesTest.confirma("¿Desea salir de la aplicación?", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(pagina() instanceof Menu);
        assertFalse(main.isFinishing());

        main.onBackPressed();
        ConfiguracionesTest.confirma("¿Desea salir de la aplicación?", DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }
}
