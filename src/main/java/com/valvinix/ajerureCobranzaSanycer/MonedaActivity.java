/*
 * Lists currencies from the local MONEDA table for company 1 and lets the user filter and pick
 * one. ConsultarMonedas builds "number  |  description" strings once in onCreate, and
 * CustomAdapter shows them. The search box passes every change to the adapter's filter. A tap
 * takes the number before the bar and, unless the screen was opened with coduso 1, returns it in
 * the "datos" extra and closes. The starting Intent must carry coduso, because onCreate reads it
 * from the extras without a check.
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
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class MonedaActivity extends AppCompatActivity {

    EditText busmon;
    TextView monedas;
    ListView ListViewMonedas;
    ArrayAdapter adapter;
    ArrayList<String> ListaSQlite;
    private CustomAdapter mCustomAdapter;
    /**
     * Mode from the caller: 1 means browse only, and any other value returns the picked number.
     */
    int coduso;
    /**
     * Number of the tapped currency, with all spaces removed.
     */
    String nummonE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monedas);

        //Recibiendo datos
        coduso = getIntent().getExtras().getInt("coduso");
        //Instancia de componentes
        ListViewMonedas = findViewById(R.id.ListViewMonedas);
        busmon = findViewById(R.id.busmon);
        monedas = findViewById(R.id.monedas);
        //Cargando listview de monedas
        ConsultarMonedas();
        //Usamos el adaptador
        mCustomAdapter = new CustomAdapter(this, ListaSQlite);
        ListViewMonedas.setAdapter(mCustomAdapter);

        //Caja de texto cambiado para la busqueda
        busmon.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){
                // Each change refilters the list with the current text, including the empty string
                // when the box is cleared.
                mCustomAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        busmon.requestFocus();

        busmon.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter on the search box is consumed and does nothing; other keys reach the
                // field.
                if ( (event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER) ) {
                    return true;
                }
                return false;
            }
        });

        //al seleccionar una moneda se ejecuta el PasarDatos()
        ListViewMonedas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row text is cut at the first '|' and all spaces are removed, so "02  |
                // DOLARES" gives "02".
                String dat = (String)ListViewMonedas.getItemAtPosition(position);
                int posicion = dat.indexOf('|');
                nummonE = dat.substring(0,posicion).replace(" ","");
                PasarDatos();
            }
        });
    }

    //envio de informacion al activity padre y se cierra el acitivity hijo
    private void PasarDatos() {
        // With coduso 1 nothing happens and the screen stays open.
        if (coduso!=1) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("datos", nummonE);
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    //se consulta las monedas de la base de datos local y se almacena en un arraylist
    private void ConsultarMonedas() {
        ListaSQlite = new ArrayList<>();
        AjerureSQLite conn = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = conn.getWritableDatabase();
        // Only rows with CODEMPRESA 1 are read, with both columns right-trimmed. An empty table
        // leaves the list empty.
        Cursor c = db.rawQuery("SELECT RTRIM(NUMMONEDA), RTRIM(DESMONEDA) FROM MONEDA WHERE CODEMPRESA = 1", null);
        if (c.moveToFirst()){
            do{
                String numero = c.getString(0);
                String descripcion = c.getString(1);
                ListaSQlite.add(numero+"  |  "+descripcion);
            } while (c.moveToNext());
        }
        c.close();
        db.close();
    }
    //se sobreescribe el metodo si se toca la opcion de regreso del celular
    @Override
    public void onBackPressed() {
        // Only defers to the default back handling.
        super.onBackPressed();
    }
}
