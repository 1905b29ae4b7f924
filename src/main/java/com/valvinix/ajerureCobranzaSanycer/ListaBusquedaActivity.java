package com.valvinix.ajerureCobranzaSanycer;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lista con caja de busqueda de ClientesActivity, BancoActivity y LibradorActivity. Las filas son
 * "numero  |  descripcion"; lo escrito en buscar filtra la lista. Con "coduso" 1 solo se consulta;
 * con otro valor el numero elegido vuelve al activity padre como "datos".
 */
public abstract class ListaBusquedaActivity extends AppCompatActivity {

    EditText buscar;
    ListView lista;
    ArrayList<String> ListaSQlite;
    private CustomAdapter mCustomAdapter;
    int coduso;
    String numeroE;

    //layout con EditText buscar y ListView lista; la consulta devuelve numero y descripcion
    protected void Iniciar(int layout, String consulta) {
        setContentView(layout);

        //Recibiendo datos
        coduso = getIntent().getExtras().getInt("coduso");
        //Instancia de componentes
        buscar = findViewById(R.id.buscar);
        lista = findViewById(R.id.lista);
        //Cargando listview
        Consultar(consulta);
        mCustomAdapter = new CustomAdapter(this, ListaSQlite);
        lista.setAdapter(mCustomAdapter);

        //Caja de texto cambiado para la busqueda
        buscar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mCustomAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        buscar.requestFocus();

        buscar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    return true;
                }
                return false;
            }
        });

        //al seleccionar una fila se ejecuta el PasarDatos()
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String dat = (String) lista.getItemAtPosition(position);
                numeroE = dat.substring(0, dat.indexOf('|')).trim();
                PasarDatos();
            }
        });
    }

    //envio del numero al activity padre y se cierra el activity hijo
    private void PasarDatos() {
        if (coduso != 1) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("datos", numeroE);
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    //se consulta la base de datos local y se almacena en un arraylist
    private void Consultar(String consulta) {
        ListaSQlite = new ArrayList<>();
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = admin.getReadableDatabase();
        Cursor cursor = db.rawQuery(consulta, null);
        if (cursor.moveToFirst()) {
            do {
                ListaSQlite.add(cursor.getString(0) + "  |  " + cursor.getString(1));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
    }
}
