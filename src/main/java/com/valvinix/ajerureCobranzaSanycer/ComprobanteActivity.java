/*
 * Shows the voucher types stored in TIPOCOMPROBANTE as "number | description" rows, filtering them
 * through CustomAdapter as the user types in buscompro. Tapping a row takes the number before the
 * first '|'. Unless the activity was opened with coduso 1, it returns that number to the caller
 * under "datos" with RESULT_OK and closes.
 */
package com.valvinix.ajerureCobranzaSanycer;

import android.app.Activity;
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

public class ComprobanteActivity extends AppCompatActivity{

    EditText buscompro;
    ListView ListViewCompro;
    ArrayAdapter adapter;
    ArrayList<String> ListaSQlite;
    TextView comprob;
    /**
     * Set from the launching intent: with 1 the list can only be browsed; any other value returns
     * the tapped voucher number.
     */
    int coduso;
    String numcomE;
    private CustomAdapter mCustomAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comprobantes);

        //Recibir variable para saber despues si debo destruir la actividad haciendo un setresult o no
        coduso = getIntent().getExtras().getInt("coduso");

        ListViewCompro = findViewById(R.id.ListViewCompro);
        buscompro = findViewById(R.id.buscompro);
        comprob = findViewById(R.id.comprob);

        //referenciar adaptador
        ConsultarComprobante();
        mCustomAdapter = new CustomAdapter(this, ListaSQlite);
        ListViewCompro.setAdapter(mCustomAdapter);

        buscompro.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) { }

            public void beforeTextChanged(CharSequence s, int start,int count, int after) { }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mCustomAdapter.getFilter().filter(s);// esta línea le envía al adapter un filtro cada vez que el usuario escribe una nueva letra.
            }

        });

        buscompro.requestFocus();

        //consume la tecla Enter
        buscompro.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Any key other than Enter returns false, so ordinary typing still reaches the
                    // EditText and the filter.
                    return true;
                }
                return false;
            }
        });



        ListViewCompro.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String text = (String) ListViewCompro.getItemAtPosition(position);

                int posicion=text.indexOf('|');//indexof busca el '|', si no lo encuentra me devuelve -1

                // Rows from ConsultarComprobante always contain '|'; with "001  |  Factura",
                // posicion is 5 and removing the spaces leaves "001".
                numcomE = text.substring(0, posicion).replace(" ", "");


                PasarDatos();
            }

        });

    }

    private void PasarDatos() {
        //paso mis datos de vuelta a la activity anterior
        if (coduso != 1) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("datos", numcomE);
            setResult(Activity.RESULT_OK,returnIntent);
            finish();
        }
    }



    private void ConsultarComprobante() {


        ListaSQlite = new ArrayList<String>();

        AjerureSQLite DBHelper = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = DBHelper.getWritableDatabase();

        // RTRIM drops trailing padding so the number and description read cleanly in the list and
        // in the extracted value.
        Cursor cti = db.rawQuery("SELECT RTRIM(NUMTIPOCOMPRO), RTRIM(DESCOMPROBANTE) FROM TIPOCOMPROBANTE",null);
        // An empty table leaves ListaSQlite empty rather than null, so the adapter still gets a
        // list.
        if (cti.moveToFirst()) {
            //aki huno el bucle
            do {
                ListaSQlite.add(cti.getString(0)+"  |  "+cti.getString(1));
            } while(cti.moveToNext());
        }
        cti.close();
        db.close();

    }



    public void onBackPressed() {
        super.onBackPressed();
    }

}
