/*
 * Administrative screen that lists every row of COBRANZAS as "comprobante | enviado | importe |
 * fecha". It also lets the "admin" user toggle a cobranza's ENVIADO flag and wipe the collection
 * tables. A long press stores the row position in codelim before calling CambiarEstado.
 * CambiarEstado parses the comprobante and date back out of that row's text, updates the matching
 * row and reloads the list. limpiarBase asks for confirmation before borrarBase deletes the
 * contents of the tables. Other users see the list read-only, with a toast.
 */
package com.valvinix.ajerureCobranzaSanycer;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ConfigAvanzada extends AppCompatActivity{

    private Button btnLimpiar;
    ListView lista;
    ArrayList<String> ListaSQlite,ListaDetalle;
    ArrayAdapter adapter;
    /**
     * codelim is the position of the long-pressed row; pos is the end index of the comprobante
     * inside that row's text.
     */
    public int pos, codelim;
    /**
     * CODCOB, numcob, envcob, imporcob and fechacobr are overwritten per row, so after the loop
     * they hold only the last one.
     */
    public String FECGRA_COB, coduser, user, CODCOB,numcob,imporcob,envcob,fechacobr,enviado,codcobranza,numventa;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avanzada);

        lista = findViewById(R.id.lista);
        btnLimpiar = findViewById(R.id.btnLimpiar);

        ListaSQlite = new ArrayList<String>();
        ListaDetalle = new ArrayList<String>();

        Bundle recibeDatos = getIntent().getExtras();
        // Both extras are needed; user must be non-null because it is compared with equals below.
        user = recibeDatos.getString("user");
        coduser = recibeDatos.getString("coduser");


        // Cleaning stays disabled unless the user name is exactly "admin".
        btnLimpiar.setEnabled(false);

        AjerureSQLite DBHelper = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = DBHelper.getWritableDatabase();

        // CODCOBRANZA is in the select list, so DISTINCT only merges rows that are identical in
        // all five columns.
        Cursor c = db.rawQuery("SELECT DISTINCT CODCOBRANZA, RTRIM(NUMCOMPROBANTE), ENVIADO,IMPORTECOBRO, FECHACOBRO FROM COBRANZAS",null);
        if (c.moveToFirst()) {
            //aki huno el bucle
            do {
                CODCOB =c.getString(0);
                numcob = c.getString(1);
                envcob = c.getString(2);
                imporcob=c.getString(3);
                fechacobr=c.getString(4);
                // The key CODCOBRANZA is not shown, so CambiarEstado must find the row again from
                // the comprobante and the date in this text.
                ListaSQlite.add(c.getString(1)+"  |  "+c.getString(2)+"  |  "+c.getString(3)+"  |  "+c.getString(4));
            } while(c.moveToNext());
        }
        c.close();
        db.close();

        adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, ListaSQlite);
        lista.setAdapter(adapter);

        // The comparison is exact and case-sensitive.
        if(user.equals("admin")){
            btnLimpiar.setEnabled(true);
            lista.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> parent, View view,
                                               final int position, long id) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ConfigAvanzada.this);
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setMessage("¿Cambiar estado?: ");
                    builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The position is kept in a field because CambiarEstado takes no
                            // arguments and reads codelim.
                            codelim= position;
                            CambiarEstado();
                        }
                    });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                    // Returning true consumes the long press so it is not also handled as a normal
                    // click.
                    return true;
                }
            });
        }else{
            Toast.makeText(this, "Requiere Permisos de Administrador", Toast.LENGTH_LONG).show();
        }

    }

    public void CambiarEstado(){

        AjerureSQLite DBHelper = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = DBHelper.getWritableDatabase();


        // The position indexes ListaSQlite, which is the list the adapter shows in the same order.
        final String itemAtPos = ListaSQlite.get(codelim);

        // el numero de comprobante es el texto antes del primer '|'
        for (int i = 0 ; i < itemAtPos.length(); i++)
        {
            if (itemAtPos.charAt(i) == '|')
            {
                // Subtracting 2 drops the two spaces before '|': in "R-15  |  1 ..." the '|' is at
                // 6, so pos is 4 and numventa is "R-15".
                pos = i - 2;
                numventa = itemAtPos.substring(0, pos);
                break;
            }
        }

        // la fecha de cobro es el texto despues del ultimo '|'
        for (int i = itemAtPos.length()-1 ; i > 0; i--)
        {
            if (itemAtPos.charAt(i) == '|')
            {
                // i + 2 skips "| " and trim removes the remaining padding space.
                FECGRA_COB = itemAtPos.substring(i +2 , itemAtPos.length()).trim();
                break;
            }
        }

        // A cobranza is located by comprobante number (trimmed, as the list shows it) plus fecha de cobro. Only the first matching
        // row is toggled.
        Cursor cobranza = db.rawQuery("SELECT CODCOBRANZA, ENVIADO FROM COBRANZAS WHERE RTRIM(NUMCOMPROBANTE) = ? AND FECHACOBRO = ?", new String[]{numventa, FECGRA_COB});
        // If no row matches, nothing is updated, no toast appears and the list is not refreshed.
        if (cobranza.moveToFirst()) {
            codcobranza = cobranza.getString(0);
            enviado = cobranza.getString(1);

            // Only "1" becomes 0; any other stored value, including "0", becomes 1.
            if(enviado.equals("1")){
                db.execSQL("UPDATE COBRANZAS SET ENVIADO = 0 WHERE CODCOBRANZA = ?", new Object[]{codcobranza});
                Toast.makeText(this, "El estado cambio a No-Enviado", Toast.LENGTH_SHORT).show();
            }else{
                db.execSQL("UPDATE COBRANZAS SET ENVIADO = 1 WHERE CODCOBRANZA = ?", new Object[]{codcobranza});
                Toast.makeText(this, "El estado cambio a Enviado", Toast.LENGTH_SHORT).show();
            }

            //clarear el listview
            ListaSQlite.clear();
            // The list is rebuilt with the same query as onCreate so the new ENVIADO value shows
            // at once.
            lista.setAdapter(null);


            Cursor c = db.rawQuery("SELECT DISTINCT CODCOBRANZA, RTRIM(NUMCOMPROBANTE), ENVIADO,IMPORTECOBRO, FECHACOBRO FROM COBRANZAS",null);
            if (c.moveToFirst()) {
                //aki huno el bucle
                do {
                    ListaSQlite.add(c.getString(1)+"  |  "+c.getString(2)+"  |  "+c.getString(3)+"  |  "+c.getString(4));
                } while(c.moveToNext());
            }
            c.close();

            adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, ListaSQlite);
            lista.setAdapter(adapter);
        }
        // Reached whether or not a row matched, so the cursor and database are closed on both
        // paths.
        cobranza.close();
        db.close();

    }

    /**
     * Takes a View so it can act as a click handler; borrarBase runs only from the "Si" button.
     */
    public void limpiarBase(View v){
        AlertDialog.Builder builder = new AlertDialog.Builder(ConfigAvanzada.this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage("¿Desea limpiar la base de datos? \n Esto implica eliminar las cobranzas restaurando el sitema a su etapa inicial ");
        builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                borrarBase();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    public void borrarBase(){

        AjerureSQLite DBHelper = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = DBHelper.getWritableDatabase();

        Date date = new Date();
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
        // Yesterday's date formatted dd-MM-yyyy; the substrings take the year from 6 to 10, the
        // month from 3 to 5 and the day from 0 to 2.
        String fechayer = df.format(new Date(date.getTime() + TimeUnit.DAYS.toMillis(-1)));
        String fechDESDEact = fechayer.substring(6,10 );
        String fechMESact = fechayer.substring(3,5 );
        String fechDIAact = fechayer.substring(0,2 );


        // A null where clause deletes every row; the tables themselves stay.
        db.delete("TARJETA",null,null);
        db.delete("DEFINIDOS", null, null);
        db.delete("NOTACREDITO", null, null);
        db.delete("CHEQUERECIBIDO", null, null);

        //Cuando borra los pedidos eliminar todos los otros relacionados
        db.delete("CAJAFACTURASCREDITO",null,null);
        // Each delete runs on its own with no transaction, so a failure partway leaves the earlier
        // tables already emptied.
        db.delete("FACTURAAFECTADA",null,null);
        db.delete("FACTURACOBRAR",null,null);
        db.delete("VENTAS",null,null);
        db.delete("COBRANZAS",null,null);



        Toast.makeText(this, "Basse de Datos Limpiada", Toast.LENGTH_SHORT).show();
        db.close();
        // The helper is closed as well as the database, unlike the other methods here.
        DBHelper.close();
    }

}
