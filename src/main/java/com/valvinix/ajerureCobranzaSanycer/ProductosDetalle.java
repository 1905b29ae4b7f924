/*
 * Shows one product's details and its price lists for the barcode received in the "codbarraE"
 * extra. onCreate binds the views, then runs ConsultarProductos. That method first fills the text
 * fields from a product query. It then reuses the barcode now shown in codigo to fetch prices.
 * Each price row lands in one of eleven fields according to its price-list code.
 */
package com.valvinix.ajerureCobranzaSanycer;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class ProductosDetalle extends AppCompatActivity {

    private TextView codigo;
    private TextView descripcion;
    private TextView iva;
    private TextView unidad;
    private TextView proveedor;
    private TextView cantidadstock;
    private TextView precio1;
    private TextView precio2;
    private TextView precio3;
    private TextView precio4;
    private TextView precio5;
    private TextView precio6;
    private TextView precio7;
    private TextView precio8;
    private TextView precio9;
    private TextView precio10;
    private TextView precio11;
    String codbarraE;
    String codproducto;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_productos_detalle);

        // The caller must send extras containing "codbarraE"; ProductosActivity passes a barcode
        // with its spaces removed.
        codbarraE = this.getIntent().getExtras().getString("codbarraE");

        // View ids do not follow the field names: descripcion reads codigo2, cantidadstock reads
        // codigo5 and proveedor reads codigo6.
        codigo = findViewById(R.id.codigo1);
        descripcion = findViewById(R.id.codigo2);
        iva = findViewById(R.id.codigo3);
        unidad = findViewById(R.id.codigo4);
        cantidadstock = findViewById(R.id.codigo5);
        proveedor = findViewById(R.id.codigo6);
        precio1 = findViewById(R.id.precio1);
        precio2 = findViewById(R.id.precio2);
        precio3 = findViewById(R.id.precio3);
        precio4 = findViewById(R.id.precio4);
        precio5 = findViewById(R.id.precio5);
        precio6 = findViewById(R.id.precio6);
        precio7 = findViewById(R.id.precio7);
        precio8 = findViewById(R.id.precio8);
        precio9 = findViewById(R.id.precio9);
        precio10 = findViewById(R.id.precio10);
        precio11 = findViewById(R.id.precio11);

        ConsultarProductos();

    }

    private void ConsultarProductos() {

        AjerureSQLite conn = new AjerureSQLite( getApplicationContext());
        SQLiteDatabase db = conn.getReadableDatabase();

        // Matches on the trimmed barcode and uses only the first row. A product with no
        // PRODUCTOSUCURSAL row is not found, so the fields keep whatever the layout sets; IFNULL
        // only covers a null CANTIDAD.
        Cursor c = db.rawQuery("select RTRIM(PRO.CODIGOBARRA),"
                + " RTRIM(PRO.DESPRODUCTO),"
                + " IVA.NUMIVA,"
                + " IVA.COHEFICIENTE,"
                + " IFNULL(RTRIM(PS.CANTIDAD),0),"
                + " RTRIM(PRO.CODPRODUCTO)"
                + " from PRODUCTOS PRO, IVA IVA , PRECIO PRE, PRODUCTOSUCURSAL PS"
                + " where PRO.CODIVA=IVA.CODIVA"
                + " AND PRO.CODPRODUCTO = PS.CODPRODUCTO"
                + " AND RTRIM(PRO.CODIGOBARRA)=?", new String[]{String.valueOf(codbarraE)} );

        if (c.moveToFirst()) {
                codigo.setText(c.getString(0));
                descripcion.setText(c.getString(1));
                // Spaces are dropped from NUMIVA: a NUMIVA of "10 " with COHEFICIENTE 1.1 shows
                // "IVA AL 10 % coef: 1.1".
                iva.setText("IVA AL " + c.getString(2).replace(" ","") + " % coef: " + c.getString(3));
                proveedor.setText("GENERAL");
                cantidadstock.setText(c.getString(4));
                codproducto = c.getString(5);
        }
        c.close();


        // Must run after the first query, because it filters by the barcode just written into
        // codigo. Each row is the sale price times the IVA coefficient, tagged with its price-list
        // code.
        Cursor num = db.rawQuery("select  PRE.PRECIOVENTA * IVA.COHEFICIENTE, PRE.CODLISTA\n" +
                "from PRODUCTOS PRO, PRECIO PRE, IVA IVA \n" +
                "where PRE.CODPRODUCTO = PRO.CODPRODUCTO \n" +
                "AND PRO.CODIVA = IVA.CODIVA AND RTRIM(PRO.CODIGOBARRA) = ?", new String[]{codigo.getText().toString()});

        // On a fresh cursor, moveToNext moves to the first row, so an empty result simply skips
        // the loop.
        while (num.moveToNext()) {

            // Codes "1" to "11" map to precio1 to precio11 by exact string match. Any other code
            // is ignored, and a later row with the same code overwrites the field.
            if (num.getString(1).equals("1")) {
                // Prices are rounded to whole units, with halves going up: 1250.4 shows "1250" and
                // 1250.5 shows "1251".
                precio1.setText(Integer.toString((int)Math.round(num.getDouble(0))));
            }
            if (num.getString(1).equals("2")) {
                precio2.setText(Integer.toString((int)Math.round(num.getDouble(0))));
            }
            if (num.getString(1).equals("3")) {
                precio3.setText(Integer.toString((int)Math.round(num.getDouble(0))));
            }
            if (num.getString(1).equals("4")) {
                precio4.setText(Integer.toString((int)Math.round(num.getDouble(0))));
            }
            if (num.getString(1).equals("5")) {
                precio5.setText(Integer.toString((int)Math.round(num.getDouble(0))));
            }
            if (num.getString(1).equals("6")) {
                precio6.setText(Integer.toString((int)Math.round(num.getDouble(0))));
            }
            if (num.getString(1).equals("7")) {
                precio7.setText(Integer.toString((int)Math.round(num.getDouble(0))));
            }
            if (num.getString(1).equals("8")) {
                precio8.setText(Integer.toString((int)Math.round(num.getDouble(0))));
            }
            if (num.getString(1).equals("9")) {
                precio9.setText(Integer.toString((int)Math.round(num.getDouble(0))));
            }
            if (num.getString(1).equals("10")) {
                precio10.setText(Integer.toString((int)Math.round(num.getDouble(0))));
            }
            if (num.getString(1).equals("11")) {
                precio11.setText(Integer.toString((int)Math.round(num.getDouble(0))));
            }

        }

        num.close();
        db.close();
    }

}
