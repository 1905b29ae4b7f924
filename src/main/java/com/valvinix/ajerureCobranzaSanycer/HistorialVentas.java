/*
 * Sales history menu that opens one of four history screens. It reads "user" and "coduser" from
 * the starting intent; of the four handlers, only Resumen passes user on to the screen it opens.
 */
package com.valvinix.ajerureCobranzaSanycer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

public class HistorialVentas extends AppCompatActivity {

    TextView textView;
    String user,coduser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historial_ventas);
        textView = findViewById(R.id.textView41);

        // The intent must carry extras; otherwise getString is called on null.
        Bundle bundle = this.getIntent().getExtras();
        user = bundle.getString("user");
        coduser = bundle.getString("coduser");
    }

    /**
     * Each handler takes the clicked View, which is the signature of a layout onClick handler.
     */
    public void Ventas(View view){
        Intent i = new Intent(this,HistorialVentas_Ventas.class);
        startActivity(i);
    }

    public void Detalles(View view){
        Intent i = new Intent(this,HistorialVentas_Detalle.class);
        startActivity(i);
    }

    public void Notificacion(View view){
        Intent i = new Intent(this,HistorialVentas_Notificacion.class);
        startActivity(i);
    }

    public void Resumen(View view){
        Intent resumen = new Intent(this,HistorialVentas_Resumen.class);
        resumen.putExtra("user",user);
        startActivity(resumen);
    }
}
