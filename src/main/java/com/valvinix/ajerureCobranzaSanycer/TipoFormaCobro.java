/*
 * Lists payment methods as "number  |  description" rows and passes the chosen number on. The user
 * can narrow the list by typing, or press Enter to run a database search. onCreate fills
 * ListaSQlite through ConsultarFormasCobro before building the CustomAdapter. Enter replaces that
 * adapter with a plain ArrayAdapter, and typing then filters whichever adapter is set. A click
 * extracts the number, and PasarDatos opens TipoFormaCobroDetalle or returns the number to the
 * caller.
 */
package com.valvinix.ajerureCobranzaSanycer;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class TipoFormaCobro extends AppCompatActivity {

    ListView ListViewFormas;
    EditText busforma;
    TextView formas;
    ArrayList<String> ListaSQlite;
    ArrayAdapter adapter;
    int coduso;
    String numforcobroE;
    private CustomAdapter mCustomAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tipoformacobros);

        // Any value other than 1, including 0 when the extra is missing, makes a click return the
        // selection instead of opening the detail screen.
        coduso = this.getIntent().getExtras().getInt("coduso");

        // Uses the product screen's view ids, so the layout must define ListViewProductos, buscli
        // and productos.
        ListViewFormas = findViewById(R.id.ListViewProductos);
        busforma = findViewById(R.id.buscli);
        formas = findViewById(R.id.productos);

        ConsultarFormasCobro();
        mCustomAdapter =new CustomAdapter(this, ListaSQlite);
        ListViewFormas.setAdapter(mCustomAdapter);

        busforma.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ((Filterable) ListViewFormas.getAdapter()).getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        busforma.requestFocus();
        busforma.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View view, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    FiltrarFormasCobro();
                    return true;
                }
                return false;
            } });

        ListViewFormas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The number is the text before '|' with its spaces removed: "3  |  EFECTIVO"
                // gives "3".
                String Seleccion = (String) ListViewFormas.getItemAtPosition(position);
                int posicion;

                posicion = Seleccion.indexOf('|');
                numforcobroE = Seleccion.substring(0, posicion).replace(" ", "");
                PasarDatos();
            }
        });

    }

    private void PasarDatos() {

        if (coduso == 1) {
            Intent i = new Intent(this, TipoFormaCobroDetalle.class);
            // The number travels under the key "codbarraE", the same key ProductosDetalle reads
            // its barcode from.
            i.putExtra("codbarraE", numforcobroE);
            startActivityForResult(i, 1 );
        } else {
            Intent returnIntent = new Intent();
            // The caller reads the number back from "datos" together with RESULT_OK.
            returnIntent.putExtra("datos",numforcobroE);
            setResult(RESULT_OK,returnIntent);
            finish();
        }




    }

    /**
     * All payment methods are listed without a filter.
     */
    private void ConsultarFormasCobro() {

        ListaSQlite = new ArrayList<String>();

        AjerureSQLite conn = new AjerureSQLite( getApplicationContext());
        SQLiteDatabase db = conn.getReadableDatabase();

        // RTRIM removes trailing padding from both columns before they are joined with "  |  ".
        Cursor c = db.rawQuery("SELECT RTRIM(NUMFORCOBRO), RTRIM(DESFORCOBRO) FROM TIPOFORMACOBRO ", null );
        if (c.moveToFirst()) {
            do {
                ListaSQlite.add(c.getString(0) + "  |  " + c.getString(1));
            } while (c.moveToNext());
        }
        c.close();
        db.close();
    }

    private void FiltrarFormasCobro(){
        // A fresh list, so the CustomAdapter built in onCreate keeps its full data.
        ListaSQlite = new ArrayList<String>();

        AjerureSQLite conn = new AjerureSQLite( getApplicationContext());
        SQLiteDatabase db = conn.getReadableDatabase();
        String busqueda = busforma.getText().toString();

        // Enter searches the payment methods by description or code prefix.
        Cursor c = db.rawQuery("SELECT RTRIM(NUMFORCOBRO),"
                + " RTRIM(DESFORCOBRO)"
                + " FROM TIPOFORMACOBRO "
                + "WHERE DESFORCOBRO LIKE ?"
                + " OR NUMFORCOBRO LIKE ?"
                + " ORDER BY NUMFORCOBRO", new String[]{busqueda + "%", busqueda + "%"} );

        // Results are ordered by number, and each prefix pattern matches values that start with
        // the typed text.
        if (c.moveToFirst()) {
            do {
                ListaSQlite.add(c.getString(0)+ "  |  " + c.getString(1));
            } while (c.moveToNext());
        }

        // Clicks and typing now use only these results, until the next Enter search replaces them.
        adapter= new ArrayAdapter(this, android.R.layout.simple_list_item_1, ListaSQlite);
        ListViewFormas.setAdapter(adapter);

        c.close();
        db.close();
    }

}
