/*
 * Fills the shared history layout with a title and one text row per result row. Subclasses call
 * Mostrar from onCreate with their own query, and the adapter shows the list built here.
 */
package com.valvinix.ajerureCobranzaSanycer;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lista de HistorialVentas_Ventas, HistorialVentas_Notificacion y HistorialVentas_Resumen: un titulo y una
 * fila por registro de la consulta, con sus columnas separadas por "  |  ".
 */
public abstract class HistorialLista extends AppCompatActivity {

    TextView titulo;
    ListView lista;
    ArrayList<String> ListaSQlite;
    ArrayAdapter adapter;

    /**
     * getString on a NULL column yields null, which string concatenation prints as "null", so the
     * subclass queries wrap nullable text columns in IFNULL.
     */
    protected void Mostrar(String textoTitulo, String consulta) {
        setContentView(R.layout.activity_historial_lista);

        titulo = findViewById(R.id.titulo);
        lista = findViewById(R.id.lista);
        titulo.setText(textoTitulo);

        ListaSQlite = new ArrayList<>();
        SQLiteDatabase db = new AjerureSQLite(getApplicationContext()).getWritableDatabase();

        Cursor c = db.rawQuery(consulta, null);

        while (c.moveToNext()) {
            String fila = c.getString(0);
            // Starting at column 1 avoids a leading separator: columns A, B and C give "A  |  B  |
            // C".
            for (int i = 1; i < c.getColumnCount(); i++) {
                fila += "  |  " + c.getString(i);
            }
            ListaSQlite.add(fila);
        }
        c.close();
        db.close();

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, ListaSQlite);
        lista.setAdapter(adapter);
    }
}
