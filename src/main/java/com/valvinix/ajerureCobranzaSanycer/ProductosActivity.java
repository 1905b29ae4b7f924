/*
 * Lists in-stock products as "barcode  |  description" rows and passes the chosen barcode on. The
 * user can narrow the list by typing, or press Enter to run a database search. onCreate loads the
 * list through ConsultarProductos before it builds the CustomAdapter. An Enter search swaps in a
 * plain ArrayAdapter, and typing then filters whichever adapter is set. A click extracts the
 * barcode, and PasarDatos opens ProductosDetalle or returns the barcode to the caller, depending
 * on coduso.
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

public class ProductosActivity extends AppCompatActivity {

    ListView ListViewProductos;
    EditText buspro;
    TextView productos;
    ArrayList<String> ListaSQlite;
    ArrayAdapter adapter;
    /**
     * Mode chosen by the caller: 1 opens the detail screen, and any other value returns the
     * selection. getInt yields 0 when the extra is absent, so that case returns the selection too.
     */
    int coduso;
    String codbarraE;
    private CustomAdapter mCustomAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_productos);

        // The intent must carry extras: with none, getExtras() returns null and this line throws.
        coduso = this.getIntent().getExtras().getInt("coduso");

        ListViewProductos = findViewById(R.id.ListViewProductos);
        buspro = findViewById(R.id.buscli);
        productos = findViewById(R.id.productos);

        // Must run before the adapter is built, because it is what creates ListaSQlite.
        ConsultarProductos();
        mCustomAdapter =new CustomAdapter(this, ListaSQlite);
        ListViewProductos.setAdapter(mCustomAdapter);

        buspro.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters as the user types, over the list the shown adapter was built with.
                ((Filterable) ListViewProductos.getAdapter()).getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        buspro.requestFocus();
        buspro.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View view, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Enter runs a database search that replaces the adapter; the typed filter
                    // above then filters the new list.
                    FiltrarProductos();
                    return true;
                }
                return false;
            } });

        ListViewProductos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition reads from the adapter currently set, so after filtering the
                // position refers to the filtered row. Example: "7801234  |  PAN" has '|' at index
                // 9; substring(0, 9) is "7801234  ", and removing spaces leaves "7801234".
                String Seleccion = (String) ListViewProductos.getItemAtPosition(position);
                int posicion;

                posicion = Seleccion.indexOf('|');
                codbarraE = Seleccion.substring(0, posicion).replace(" ", "");
                PasarDatos();
            }
        });

    }

    private void PasarDatos() {

        // Mode 1 starts ProductosDetalle with request code 1 and keeps this screen open. Otherwise
        // the barcode goes back under "datos" and this screen closes.
        if (coduso == 1) {
            Intent i = new Intent(this, ProductosDetalle.class);
            i.putExtra("codbarraE", codbarraE);
            startActivityForResult(i, 1 );
        } else {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("datos",codbarraE);
            setResult(RESULT_OK,returnIntent);
            finish();
        }




    }

    private void ConsultarProductos() {

        ListaSQlite = new ArrayList<String>();

        AjerureSQLite conn = new AjerureSQLite( getApplicationContext());
        SQLiteDatabase db = conn.getReadableDatabase();

        // Only products with a PRODUCTOSUCURSAL row whose CANTIDAD is above 0 are listed, once per
        // matching row. RTRIM drops trailing padding so the barcode matches the detail screen's
        // RTRIM(CODIGOBARRA) lookup.
        Cursor c = db.rawQuery("SELECT RTRIM(P.CODIGOBARRA), RTRIM(P.DESPRODUCTO) FROM PRODUCTOS P JOIN PRODUCTOSUCURSAL PS ON P.CODPRODUCTO = PS.CODPRODUCTO " +
                "WHERE PS.CANTIDAD > 0 ", null );
        if (c.moveToFirst()) {
            do {
                ListaSQlite.add(c.getString(0) + "  |  " + c.getString(1));
            } while (c.moveToNext());
        }
        c.close();

        // Counts every row in PRODUCTOS whether in stock or not, so the label can exceed the
        // number of listed rows.
        Cursor e = db.rawQuery("SELECT COUNT(CODPRODUCTO) FROM PRODUCTOS", null );
        if (e.moveToFirst()) {
            productos.setText("PRODUCTOS: " + e.getString(0));
        }
        e.close();


        db.close();
    }

    private void FiltrarProductos(){
        ListaSQlite = new ArrayList<String>();

        AjerureSQLite conn = new AjerureSQLite( getApplicationContext());
        SQLiteDatabase db = conn.getReadableDatabase();
        String busqueda = buspro.getText().toString();

        // Unlike the initial load, this search ignores stock. The text becomes a prefix pattern:
        // "PAN" matches descriptions or barcodes starting with PAN, and SQLite's LIKE ignores
        // ASCII case.
        Cursor c = db.rawQuery("SELECT RTRIM(CODIGOBARRA),"
                + " RTRIM(DESPRODUCTO)"
                + " FROM PRODUCTOS "
                + "WHERE DESPRODUCTO LIKE ?"
                + " OR CODIGOBARRA LIKE ?"
                + " ORDER BY CODIGOBARRA", new String[]{busqueda + "%", busqueda + "%"} );

        if (c.moveToFirst()) {
            do {
                ListaSQlite.add(c.getString(0)+ "  |  " + c.getString(1));
            } while (c.moveToNext());
        }

        // From here on, typing filters this list and clicks read from it.
        adapter= new ArrayAdapter(this, android.R.layout.simple_list_item_1, ListaSQlite);
        ListViewProductos.setAdapter(adapter);

        c.close();
        db.close();
    }

}
