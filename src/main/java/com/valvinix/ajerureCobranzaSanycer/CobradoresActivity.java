package com.valvinix.ajerureCobranzaSanycer;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists collectors as "code  |  name" rows; coduso 1 opens the detail screen, any other value
 * returns the chosen code to the caller.
 */
public class CobradoresActivity extends AppCompatActivity {

    ListView ListViewCobradores;
    ArrayList<String> ListaSQlite;
    EditText buscob;
    ArrayAdapter adapter;
    int coduso;
    String numcobE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_cobradores );
        // Requires the "coduso" extra; without extras getExtras() returns null and this call
        // throws.
        coduso=getIntent().getExtras().getInt( "coduso" );
        ListViewCobradores=findViewById(R.id.ListViewCobradores);
        buscob=findViewById( R.id.buscob);


        //Se llena la lista ListaSQlite con el método definido abajo
        ConsultarCobradores();

        //Se crean los adapter para convertir la estructura de array
        // ListaSQlite y presentarlo con el formato listview
        adapter = new ArrayAdapter(this,
                android.R.layout.select_dialog_item, ListaSQlite);
        ListViewCobradores.setAdapter(adapter);
        // Textview para editar el filtro
        buscob.requestFocus();
        buscob.setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter runs the filter, so the key-up does not run the query
                // a second time.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press
                    FiltrarCobradores();
                    return true;
                }
                return false;
            }
        } );
        AutoCompleteTextView actv =
                findViewById(R.id.buscob);
        //El adapter ya es utilizado por el ListView.
        //threshold es el número minimo de caracteres que deberá ingresar en el EditText
        // para que se empoece a correr a fator de búsqueda.
        actv.setThreshold(1); //will start working from first character
        // The autocomplete shares the list adapter; after FiltrarCobradores replaces the list's
        // adapter, the autocomplete still suggests from the full list.
        actv.setAdapter(adapter);//setting the adapter data into the AutoCompleteTextView
        actv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int f;
                f=actv.getText().toString().indexOf('|');
                // Everything before the first '|' with spaces removed is the collector code, so
                // "12  |  Ana" gives "12". If the text has no '|', f is -1 and substring throws.
                numcobE= actv.getText().toString().substring(0, f ).replace( " ","" );
                PasarDatos();

                // Cleared so the next pick starts from empty text; onDismiss does the same when
                // the dropdown closes.
                actv.setText("");
            }
        });
        actv.setOnDismissListener( new AutoCompleteTextView.OnDismissListener() {
            @Override
            public void onDismiss() {
                actv.setText("");
            }
        } );
        /**
         * Capturamos la pulsacion del listView y pasamos el codigo del cobrador
         */
        ListViewCobradores.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //Obtenemos el codigo del objeto que se ha pulsado

                int f=0;
                // The row shown at position, also while the search box filters the shared adapter.
                String fila = (String) parent.getItemAtPosition( position );
                // Same cut as the autocomplete path; if a row has no '|', numcobE keeps its
                // previous value (null before any pick).
                for (f=0; f<= fila.length()-1; f++) {
                    if (fila.charAt(f) == '|') {
                        numcobE = fila.substring( 0, f ).replace( " ", "" );
                        break;
                    }
                }
                PasarDatos();
            }
        });
    }

    private void PasarDatos(){
        // coduso 1 means browse mode; otherwise the activity was opened for a result and closes
        // after the pick.
        if (coduso == 1) {
            Intent intent = new Intent( CobradoresActivity.this,
                    CobradoresDetalle.class );
            // pasamos al siguiente activity el codigo del cobrador
            intent.putExtra( "numvenE", numcobE );
            startActivity( intent );
        }
        else
        {
            Intent intent=new Intent();
            // The caller reads the chosen code under the key "datos".
            intent.putExtra( "datos",  numcobE );
            setResult( RESULT_OK,intent );
            finish();
        }
    }


    //Se llena el array 'ListaSQlite' con la base de datos SQlite
    //del catalogo de cobradores.
    private void ConsultarCobradores() {
        ListaSQlite = new ArrayList<String>();
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext() );
        SQLiteDatabase db = admin.getReadableDatabase();

        // RTRIM strips trailing padding so the code can be split cleanly from the display row.
        final Cursor cursor = db.rawQuery("SELECT RTRIM(NUMCOBRADOR), RTRIM(DESCOBRADOR) FROM COBRADOR", null);
        if (cursor.moveToFirst() ) {
            do {
                ListaSQlite.add( cursor.getString( 0 ) + "  |  " +  cursor.getString( 1 ) );
            } while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
    }

    private void FiltrarCobradores() {
        // A new list is built for the new adapter that the ListView shows.
        ListaSQlite = new ArrayList<String>();
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext() );
        SQLiteDatabase db = admin.getReadableDatabase();
        String dato = buscob.getText().toString();
        // The same pattern is tried against the name and the code, so typed text matches anywhere
        // in either; an empty box matches every row.
        String patron = "%" + dato + "%";
        final Cursor cursor = db.rawQuery("SELECT RTRIM(NUMCOBRADOR), RTRIM(DESCOBRADOR) FROM COBRADOR WHERE DESCOBRADOR LIKE ? OR NUMCOBRADOR LIKE ?" , new String[]{patron, patron});

        if (cursor.moveToFirst() ) {
            do {
                ListaSQlite.add( cursor.getString( 0 ) + "  |  " +  cursor.getString( 1 ) );
            } while(cursor.moveToNext());
        }
        // mostramos los cobradores en un ArrayAdapter para ListView
        adapter = new ArrayAdapter(this,
                android.R.layout.simple_list_item_1, ListaSQlite);
        ListViewCobradores.setAdapter(adapter);
        cursor.close();
        db.close();
    }
}
