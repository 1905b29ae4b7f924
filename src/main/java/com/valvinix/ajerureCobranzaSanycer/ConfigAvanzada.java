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
    public int pos, codelim;
    public String FECGRA_COB, coduser, user, CODCOB,numcob,imporcob,envcob,fechacobr,enviado,codventa,numventa;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avanzada);

        lista = findViewById(R.id.lista);
        btnLimpiar = findViewById(R.id.btnLimpiar);

        ListaSQlite = new ArrayList<String>();
        ListaDetalle = new ArrayList<String>();

        Bundle recibeDatos = getIntent().getExtras();
        user = recibeDatos.getString("user");
        coduser = recibeDatos.getString("coduser");


        btnLimpiar.setEnabled(false);

        AjerureSQLite DBHelper00 = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db00 = DBHelper00.getWritableDatabase();

        Cursor c = db00.rawQuery("SELECT DISTINCT CODCOBRANZA, RTRIM(NUMCOMPROBANTE), ENVIADO,IMPORTECOBRO, FECHACOBRO FROM COBRANZAS",null);
        if (c.moveToFirst()) {
            //aki huno el bucle
            do {
                CODCOB =c.getString(0);
                numcob = c.getString(1);
                envcob = c.getString(2);
                imporcob=c.getString(3);
                fechacobr=c.getString(4);
                // Rows are "NUM  |  ENVIADO  |  IMPORTE  |  FECHA". CambiarEstado recovers the
                // number from before the first '|' and the date from after the last '|', so this
                // format must stay in step with that parsing.
                ListaSQlite.add(c.getString(1)+"  |  "+c.getString(2)+"  |  "+c.getString(3)+"  |  "+c.getString(4));
            } while(c.moveToNext());
        }
        c.close();
        db00.close();

        adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, ListaSQlite);
        lista.setAdapter(adapter);

        // Only the user "admin" gets the enabled clean button and the long-press state toggle.
        // Other users only see the list.
        if(user.equals("admin")){
            btnLimpiar.setEnabled(true);
            lista.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                               final int position, long id) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ConfigAvanzada.this);
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setMessage("¿Cambiar estado?: ");
                    builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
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
                    return true;
                }
            });
        }else{
            Toast.makeText(this, "Requiere Permisos de Administrador", Toast.LENGTH_LONG).show();
        }

    }

    public void CambiarEstado(){

        AjerureSQLite DBHelper01 = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db01 = DBHelper01.getWritableDatabase();


        final String itemAtPos = ListaSQlite.get(codelim);

        // el numero de comprobante es el texto antes del primer '|'
        for (int i = 0 ; i < itemAtPos.length(); i++)
        {
            if (itemAtPos.charAt(i) == '|')
            {
                // i - 2 drops the two spaces before the first '|', so "A001  |  ..." yields
                // "A001".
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
                // i + 2 skips "| ", and trim removes any remaining spaces around the date.
                FECGRA_COB = itemAtPos.substring(i +2 , itemAtPos.length()).trim();
                break;
            }
        }

        // A cobranza is located by comprobante number (trimmed, as the list shows it) plus fecha de cobro. Only the first matching
        // row is toggled.
        Cursor cix = db01.rawQuery("SELECT CODCOBRANZA, ENVIADO FROM COBRANZAS WHERE RTRIM(NUMCOMPROBANTE) = ? AND FECHACOBRO = ?", new String[]{numventa, FECGRA_COB});
        if (cix.moveToFirst()) {
            codventa = cix.getString(0);
            enviado = cix.getString(1);

            // ENVIADO flips between 1 and 0. Any stored value other than "1" is set to 1.
            if(enviado.equals("1")){
                db01.execSQL("UPDATE COBRANZAS SET ENVIADO = 0 WHERE CODCOBRANZA = ?", new Object[]{codventa});
                Toast.makeText(this, "El estado cambio a No-Enviado", Toast.LENGTH_SHORT).show();
            }else{
                db01.execSQL("UPDATE COBRANZAS SET ENVIADO = 1 WHERE CODCOBRANZA = ?", new Object[]{codventa});
                Toast.makeText(this, "El estado cambio a Enviado", Toast.LENGTH_SHORT).show();
            }

            //clarear el listview
            ListaSQlite.clear();
            lista.setAdapter(null);


            Cursor c = db01.rawQuery("SELECT DISTINCT CODCOBRANZA, RTRIM(NUMCOMPROBANTE), ENVIADO,IMPORTECOBRO, FECHACOBRO FROM COBRANZAS",null);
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
        cix.close();
        db01.close();

    }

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

    /**
     * This deletes every row from each listed table, with no condition and no undo.
     */
    public void borrarBase(){

        AjerureSQLite neg = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase negc = neg.getWritableDatabase();

        Date date = new Date();
        String fechhoy = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
        // This date is one day before today in dd-MM-yyyy. That layout puts the year at characters
        // 6–10, the month at 3–5 and the day at 0–2.
        fechhoy = df.format(new Date(date.getTime() + TimeUnit.DAYS.toMillis(-1)));
        String fechDESDEact = fechhoy.substring(6,10 );
        String fechMESact = fechhoy.substring(3,5 );
        String fechDIAact = fechhoy.substring(0,2 );


        negc.delete("TARJETA",null,null);
        negc.delete("DEFINIDOS", null, null);
        negc.delete("NOTACREDITO", null, null);
        negc.delete("CHEQUERECIBIDO", null, null);

        //Cuando borra los pedidos eliminar todos los otros relacionados
        negc.delete("CAJAFACTURASCREDITO",null,null);
        negc.delete("FACTURAAFECTADA",null,null);
        negc.delete("FACTURACOBRAR",null,null);
        negc.delete("VENTAS",null,null);
        negc.delete("COBRANZAS",null,null);



        Toast.makeText(this, "Basse de Datos Limpiada", Toast.LENGTH_SHORT).show();
        negc.close();
        neg.close();
    }

}
