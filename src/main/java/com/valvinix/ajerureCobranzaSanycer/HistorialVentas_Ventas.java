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
 * Facturas con su saldo pendiente: "factura  |  cliente  |  moneda  |  saldo".
 */
public class HistorialVentas_Ventas extends AppCompatActivity {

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
        titulo.setText("FACTURAS  |  CLIENTE  |  MONEDA  |  SALDO");

        ListaSQlite = new ArrayList<>();
        SQLiteDatabase db = new AjerureSQLite(getApplicationContext()).getWritableDatabase();

        Cursor c = db.rawQuery("SELECT RTRIM(V.NUMVENTA), IFNULL(RTRIM(CL.NOMBRE),'') || ' ' || IFNULL(RTRIM(CL.APELLIDO),''), " +
                "\nIFNULL(RTRIM(M.NUMMONEDA),''), SUM(FC.SALDOCUOTA) FROM VENTAS V " +
                "\nJOIN FACTURACOBRAR FC ON V.CODVENTA = FC.CODVENTA " +
                "\nLEFT JOIN CLIENTES CL ON V.CODCLIENTE = CL.CODCLIENTE " +
                "\nLEFT JOIN MONEDA M ON V.CODMONEDA = M.CODMONEDA " +
                "\nGROUP BY V.CODVENTA ORDER BY V.NUMVENTA", null);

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
