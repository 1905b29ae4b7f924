/*
 * Robolectric tests of ConfigAvanzada, the screen reached from MainActivity's admin menu entry,
 * run against a local database seeded in setUp. abre follows the real navigation path, and cuenta
 * reads single numbers back from the database, so each test drives the screen through clicks and
 * dialogs and then checks both the list and the stored rows. The "admin" user can toggle a
 * receipt's ENVIADO flag with a long press and can empty the collection tables with btnLimpiar.
 * Any other user only sees the list.
 */
package com.valvinix.ajerureCobranzaSanycer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.design.widget.NavigationView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfigAvanzadaTest {

    @Before
    public void setUp() {
        // MainActivity.bandera is a static field shared across tests, so it is set back to 0
        // before each test and no value left by an earlier test carries over.
        MainActivity.bandera = 0;
        LoginActivityTest.dispositivoActivado("127.0.0.1:1");
        // two receipts as CobranzaDetalle leaves them: 15 unsent, 16 sent (its number padded, which the list trims); an open installment and a card payment
        SQLiteDatabase db = new AjerureSQLite(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.execSQL("INSERT INTO COBRANZAS (CODCOBRANZA, CODFORCOBRO, NUMCOMPROBANTE, ENVIADO, IMPORTECOBRO, FECHACOBRO) VALUES (15, 1, '0000150', 0, 50000, '02-03-2026')");
        db.execSQL("INSERT INTO COBRANZAS (CODCOBRANZA, CODFORCOBRO, NUMCOMPROBANTE, ENVIADO, IMPORTECOBRO, FECHACOBRO) VALUES (16, 3, '0000151   ', 1, 20000, '03-03-2026')");
        // The card row is tied to receipt 16 by CODCOBRANZA. Together with the sale and
        // installment rows below, it gives btnLimpiar four tables to empty, while the client row
        // must survive.
        db.execSQL("INSERT INTO TARJETA (CODCOBRANZA, CODFORCOBRO, NUMTARJETA) VALUES (16, 3, '4111')");
        db.execSQL("INSERT INTO VENTAS (CODVENTA, NUMVENTA, CODCLIENTE) VALUES (500, '001-001-0000500', 10)");
        db.execSQL("INSERT INTO FACTURACOBRAR (CODVENTA, CODNUMEROCUOTA, SALDOCUOTA) VALUES (500, 1, 70000)");
        db.execSQL("INSERT INTO CLIENTES (CODCLIENTE, NUMCLIENTE, NOMBRE) VALUES (10, '100', 'ANA')");
        db.close();
    }

    private static ConfigAvanzada abre(String user) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("user", user)).setup().get();
        ((NavigationView) main.findViewById(R.id.navview)).getMenu().performIdentifierAction(R.id.menu_admin, 0);
        // Robolectric records a started activity instead of launching it, so the intent is taken
        // from the shadow and built by hand. That way ConfigAvanzada gets exactly the extras
        // MainActivity put on it.
        Intent siguiente = shadowOf(main).getNextStartedActivity();
        assertEquals(ConfigAvanzada.class.getName(), siguiente.getComponent().getClassName());
        return Robolectric.buildActivity(ConfigAvanzada.class, siguiente).setup().get();
    }

    /**
     * Returns column 0 of the first row as an int. Every caller passes a query that yields exactly
     * one row, either a COUNT or a single ENVIADO value.
     */
    private static int cuenta(String sql) {
        SQLiteDatabase db = new AjerureSQLite(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        db.close();
        return n;
    }

    @Test
    public void adminCambiaElEstadoYLimpiaLasCobranzas() {
        ConfigAvanzada av = abre("admin");
        ListView lista = av.findViewById(R.id.lista);
        // Both seeded receipts are listed, whatever their ENVIADO value.
        assertEquals(2, lista.getAdapter().getCount());
        // A list row is the number, ENVIADO, amount and date joined with "  |  ". Row 0 is receipt
        // 15, still unsent.
        assertEquals("0000150  |  0  |  50000  |  02-03-2026", lista.getAdapter().getItem(0));
        assertTrue(av.findViewById(R.id.btnLimpiar).isEnabled());

        // A long press on position 0 asks for confirmation, and BUTTON_POSITIVE flips ENVIADO from
        // 0 to 1. The row is then rebuilt from the database, so its second field reads 1.
        lista.getOnItemLongClickListener().onItemLongClick(lista, null, 0, 0);
        ConfiguracionesTest.confirma("¿Cambiar estado?: ", DialogInterface.BUTTON_POSITIVE);
        assertEquals("El estado cambio a Enviado", ShadowToast.getTextOfLatestToast());
        assertEquals(1, cuenta("SELECT ENVIADO FROM COBRANZAS WHERE CODCOBRANZA = 15"));
        assertEquals("0000150  |  1  |  50000  |  02-03-2026", lista.getAdapter().getItem(0));

        // Position 1 is receipt 16, which is already sent, so the same gesture flips it from 1 to
        // 0.
        lista.getOnItemLongClickListener().onItemLongClick(lista, null, 1, 0);
        ConfiguracionesTest.confirma("¿Cambiar estado?: ", DialogInterface.BUTTON_POSITIVE);
        assertEquals("El estado cambio a No-Enviado", ShadowToast.getTextOfLatestToast());
        assertEquals(0, cuenta("SELECT ENVIADO FROM COBRANZAS WHERE CODCOBRANZA = 16"));

        av.findViewById(R.id.btnLimpiar).performClick();
        ConfiguracionesTest.confirma("¿Desea limpiar la base de datos? \n Esto implica eliminar las cobranzas restaurando el sitema a su etapa inicial ",
                DialogInterface.BUTTON_POSITIVE);
        assertEquals("Basse de Datos Limpiada", ShadowToast.getTextOfLatestToast());
        // The sum of the four counts is 0 only when COBRANZAS, TARJETA, VENTAS and FACTURACOBRAR
        // are all empty. CLIENTES keeps its single row, so the wipe touches only collection data.
        assertEquals(0, cuenta("SELECT (SELECT COUNT(*) FROM COBRANZAS) + (SELECT COUNT(*) FROM TARJETA) + (SELECT COUNT(*) FROM VENTAS) + (SELECT COUNT(*) FROM FACTURACOBRAR)"));
        assertEquals(1, cuenta("SELECT COUNT(*) FROM CLIENTES"));
    }

    @Test
    public void limpiarSinConfirmarNoBorra() {
        ConfigAvanzada av = abre("admin");
        av.findViewById(R.id.btnLimpiar).performClick();
        ConfiguracionesTest.confirma("¿Desea limpiar la base de datos? \n Esto implica eliminar las cobranzas restaurando el sitema a su etapa inicial ",
                DialogInterface.BUTTON_NEGATIVE);
        // Answering no leaves both seeded receipts in place.
        assertEquals(2, cuenta("SELECT COUNT(*) FROM COBRANZAS"));
    }

    @Test
    public void otroUsuarioSoloVeLaLista() {
        // For any user other than "admin", the screen shows a toast, disables btnLimpiar and sets
        // no long-press listener, yet the list still shows both receipts.
        ConfigAvanzada av = abre("001 - JUAN");
        assertEquals("Requiere Permisos de Administrador", ShadowToast.getTextOfLatestToast());
        ListView lista = av.findViewById(R.id.lista);
        assertEquals(2, lista.getAdapter().getCount());
        assertFalse(av.findViewById(R.id.btnLimpiar).isEnabled());
        assertNull(lista.getOnItemLongClickListener());
    }
}
