package com.valvinix.ajerureCobranzaSanycer;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Notificaciones de venta guardadas: "fecha  |  cliente  |  motivo  |  enviado o no".
 * NOTIFICACIONVENTA.CODTIPONOTIFICACION guarda el NUMTIPONOTIFICACION elegido en CobranzaActivity.
 */
public class HistorialVentas_Notificacion extends AppCompatActivity {

    TextView titulo;
    ListView lista;
    ArrayList<String> ListaSQlite;
    ArrayAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historial_lista);

        titulo = (TextView) findViewById(R.id.titulo);
        lista = (ListView) findViewById(R.id.lista);
        titulo.setText("NOTIFICACIONES  |  CLIENTE  |  MOTIVO  |  ESTADO");

        ListaSQlite = new ArrayList<>();
        SQLiteDatabase db = new AjerureSQLite(getApplicationContext()).getWritableDatabase();

        Cursor c = db.rawQuery("SELECT N.FECGRA, IFNULL(RTRIM(CL.NOMBRE),'') || ' ' || IFNULL(RTRIM(CL.APELLIDO),''), " +
                "\nIFNULL(RTRIM(T.DESTIPONOTIFICACION), N.CODTIPONOTIFICACION), " +
                "\nCASE WHEN N.ENVIADO = 1 THEN 'ENVIADO' ELSE 'NO ENVIADO' END FROM NOTIFICACIONVENTA N " +
                "\nLEFT JOIN TIPONOTIFICACION T ON RTRIM(T.NUMTIPONOTIFICACION) = N.CODTIPONOTIFICACION " +
                "\nLEFT JOIN CLIENTES CL ON N.CODCLIENTE = CL.CODCLIENTE", null);

        if(c.moveToFirst()){

            do{
                ListaSQlite.add(c.getString(0) + "  |  "+ c.getString(1) + "  |  "+ c.getString(2) +"  |  "+ c.getString(3));

            }while(c.moveToNext());
        }
        c.close();
        db.close();

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, ListaSQlite);
        lista.setAdapter(adapter);
    }
}
