/*
 * Looks up one collector in the SQLite COBRADOR table and shows its code, name and FECGRA value.
 * onCreate reads the code passed by the list screen, binds three TextViews, then queries and fills
 * them.
 */
package com.valvinix.ajerureCobranzaSanycer;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class CobradoresDetalle  extends AppCompatActivity {
    private TextView codigo, descripcion, estado, descuento, fecgrab;
    String numcobE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_cobradores_detalle );
        // Requires the launching intent to carry the "numvenE" string extra, which the list screen
        // fills with the code of the tapped row, with its spaces removed.
        numcobE=getIntent().getExtras().getString( "numvenE" );
        codigo=  findViewById( R.id.codigo1 );
        descripcion=  findViewById( R.id.codigo2 );
        fecgrab=  findViewById( R.id.fecgra );

        ConsultarCobradores();
    }


    //Se consultan en la base de datos SQlite los datos
    //del cobrador seleccionado.
    private void ConsultarCobradores() {
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext() );
        SQLiteDatabase db = admin.getWritableDatabase();
        String numcod= String.valueOf( numcobE );
        // Trailing padding on the stored code is trimmed before comparing, so a stored "12  "
        // matches the passed "12".
        final Cursor cursor = db.rawQuery("SELECT RTRIM(NUMCOBRADOR), RTRIM(DESCOBRADOR), FECGRA  FROM COBRADOR WHERE RTRIM(NUMCOBRADOR)=?", new String[]{numcod});


        // Only the first matching row is shown; with no match, the views keep their layout text.
        if (cursor.moveToFirst() ) {
                        codigo.setText( cursor.getString( 0 ) );
                        descripcion.setText( cursor.getString( 1 ) );
                        fecgrab.setText(cursor.getString( 2 ));
        }
        cursor.close();
        db.close();
    }

}
