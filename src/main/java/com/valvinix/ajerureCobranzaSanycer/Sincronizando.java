package com.valvinix.ajerureCobranzaSanycer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;

/**
 * Seleccion de los catalogos a sincronizar. Cada checkBoxN pasa a Sincronizacion como el extra
 * booleano "checkBoxN": 1 clientes, 2 forma de cobro, 3 vendedores, 4 rangos, 5 moneda,
 * 6 empresa, 7 cuenta, 8 comprobantes, 9 cobradores, 10 tipos de cliente, 11 tipos de
 * notificacion, 12 bancos, 13 tarjetas, 14 stock, 15 transferencia, 16 notificacion de venta,
 * 17 tipo de lista.
 */
public class Sincronizando extends AppCompatActivity {

    CheckBox[] checkBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sincronizando);

        int[] ids = {R.id.checkBox1, R.id.checkBox2, R.id.checkBox3, R.id.checkBox4, R.id.checkBox5,
                R.id.checkBox6, R.id.checkBox7, R.id.checkBox8, R.id.checkBox9, R.id.checkBox10,
                R.id.checkBox11, R.id.checkBox12, R.id.checkBox13, R.id.checkBox14, R.id.checkBox15,
                R.id.checkBox16, R.id.checkBox17};
        //todos marcados al inicio
        checkBox = new CheckBox[ids.length];
        for (int i = 0; i < ids.length; i++) {
            checkBox[i] = findViewById(ids[i]);
            checkBox[i].setChecked(true);
        }
    }

    public void Sincronizar(View view) {
        Intent intent = new Intent(this, Sincronizacion.class);
        for (int i = 0; i < checkBox.length; i++) {
            intent.putExtra("checkBox" + (i + 1), checkBox[i].isChecked());
        }
        startActivity(intent);
    }
}
