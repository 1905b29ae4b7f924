/*
 * Lists card types as "type number  |  description" rows and returns the chosen type number to the
 * caller. The user narrows the list by typing. ConsultarTarjetas fills ListaSQlite before the
 * CustomAdapter is built from it, and typing filters that same adapter directly. Enter triggers no
 * search here.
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

public class TipoTarjetaActivity extends AppCompatActivity {

    ListView ListViewTarjeta;
    EditText bustar;
    TextView tarjetas;
    ArrayList<String> ListaSQlite;
    ArrayAdapter adapter;
    int coduso;
    /**
     * Card-type number taken from the clicked row and returned by PasarDatos.
     */
    String numtarE;
    /**
     * Holds CODTARJETA from the last row read, because each pass of the loop overwrites it.
     */
    String codtarjeta;
    private CustomAdapter mCustomAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tipo_tarjeta);

        coduso = this.getIntent().getExtras().getInt("coduso");

        ListViewTarjeta = findViewById(R.id.ListViewTarjeta);
        bustar = findViewById(R.id.bustar);
        tarjetas = findViewById(R.id.tarjeta);

        ConsultarTarjetas();
        mCustomAdapter =new CustomAdapter(this, ListaSQlite);
        ListViewTarjeta.setAdapter(mCustomAdapter);

        bustar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Calls the CustomAdapter directly, since this screen never swaps adapters.
                mCustomAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        bustar.requestFocus();
        bustar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Returning true consumes Enter with no action, so the EditText's default handling
                // never receives the key.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    return true;
                }
                return false;
            } });

        ListViewTarjeta.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Keeps the text before '|' with its spaces removed: "02  |  DEBITO" gives "02".
                String Seleccion = (String) ListViewTarjeta.getItemAtPosition(position);
                int posicion;

                posicion = Seleccion.indexOf('|');
                numtarE = Seleccion.substring(0, posicion).replace(" ", "");
                PasarDatos();
            }
        });

    }

    private void PasarDatos() {

        // Only a mode other than 1 returns a result. With mode 1, a click does nothing further and
        // the screen stays open.
        if (coduso != 1) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("datos", numtarE);
            setResult(RESULT_OK,returnIntent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void ConsultarTarjetas() {

        ListaSQlite = new ArrayList<String>();

        AjerureSQLite conn = new AjerureSQLite( getApplicationContext());
        SQLiteDatabase db = conn.getWritableDatabase();

        // Column 0 only goes into codtarjeta; the rows display columns 1 and 2.
        Cursor c = db.rawQuery("SELECT CODTARJETA, RTRIM(NUMTIPOTARJE), RTRIM(DESTARJETA) FROM TIPOTARJETA", null );
        if (c.moveToFirst()) {
            do {
                ListaSQlite.add(c.getString(1) + "  |  " + c.getString(2));
                codtarjeta = c.getString(0);

            } while (c.moveToNext());
        }
        c.close();

        db.close();
    }


}
