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
 * Totales de las cobranzas guardadas por forma de cobro y moneda: "forma  |  moneda  |  total".
 * COBRANZAS tiene una fila por forma de cobro de cada recibo, con su IMPORTECOBRO.
 */
public class HistorialVentas_Resumen extends AppCompatActivity {

    TextView titulo;
    ListView lista;
    ArrayList<String> ListaSQlite;
    ArrayAdapter adapter;
    String user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historial_lista);

        Bundle bundle = this.getIntent().getExtras();
        user = bundle.getString("user");

        titulo = (TextView) findViewById(R.id.titulo);
        lista = (ListView) findViewById(R.id.lista);
        titulo.setText("RESUMEN DE COBRANZAS - Usuario: " + user);

        ListaSQlite = new ArrayList<>();
        SQLiteDatabase db = new AjerureSQLite(getApplicationContext()).getWritableDatabase();

        Cursor c = db.rawQuery("SELECT IFNULL(RTRIM(T.DESFORCOBRO), C.CODFORCOBRO), IFNULL(RTRIM(M.NUMMONEDA), C.CODMONEDA), " +
                "\nSUM(C.IMPORTECOBRO) FROM COBRANZAS C " +
                "\nLEFT JOIN TIPOFORMACOBRO T ON C.CODFORCOBRO = T.CODFORCOBRO " +
                "\nLEFT JOIN MONEDA M ON C.CODMONEDA = M.CODMONEDA " +
                "\nGROUP BY C.CODFORCOBRO, C.CODMONEDA", null);

        if(c.moveToFirst()){

            do{
                ListaSQlite.add(c.getString(0) + "  |  "+ c.getString(1) + "  |  "+ c.getString(2));

            }while(c.moveToNext());
        }
        c.close();
        db.close();

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, ListaSQlite);
        lista.setAdapter(adapter);
    }
}
