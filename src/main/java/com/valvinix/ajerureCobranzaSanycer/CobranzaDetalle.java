/*
 * Records a COBRANZAS receipt for one client, with payment lines (EFE, NC, TAR, CHE and other form
 * types) set against the selected installments. Each line is added in two steps: TipoFormaCobro
 * returns a form code, and TipoFormaCobroDetalle returns the line's fields, which AddCarrito turns
 * into a row. CalcularImporte keeps a running total in totalcobro and shows its difference from
 * importe in vuelto. Each row lives in several parallel structures: a display string in
 * ListaDetalleMostrar, index-aligned slots in posicioncheque and posiciondef, and a saved copy in
 * efesave, ncsave, tarsave, chequesave or GuardarDef. The save methods parse these back out of
 * their " - " and " | " separated text. Saving writes the local SQLite store when Main.CONEX is 0
 * or 1, and also writes to the server when it is 1; Grabar2 does this by handing one transactional
 * T-SQL batch to EnviarCobranzaService.
 */
package com.valvinix.ajerureCobranzaSanycer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements the permission-result callback so onRequestPermissionsResult receives the answer to
 * request code 1000, which both toggleGPSUpdates and locationStart use.
 */
public class CobranzaDetalle extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * totalcobro, importe and vuelto hold the working amounts as formatted text. CalcularImporte,
     * Borrar and the save methods parse that text back on every change, so what is written here
     * must match the grouping rules those parsers strip: dots for currency 7, commas for the
     * others.
     */
    public TextView titulo,tabla,nomprod,nomcli,improd,precprod,vuelto,importe,totalcobro,totalrec,nomcob;
    public TextView fecven;
    private EditText codprod,canprod;
    public Button btnforcob,guardar;
    /**
     * modificar and enviado are read with Integer.parseInt, so they must hold digit strings.
     * GPS_LATITUD and GPS_LONGITUD start as the LAT and LON extras and are overwritten by either
     * location listener; the save methods store them as text.
     */
    public String cotizacion,codforcobro,desforcobro,numforcobro,cobro,modificar,LINEANUMERO,
            NROTIMBRADO,NRORECIBO,CODCOBRANZA, codventa, numventa,enviado,GPS_LATITUD,chequestring,user,
            coduser,chequeAnt,paraChequeAnt,MONEDARECIBO,nomcobE,nomcliE,nomvenE,IMPORTEDEF,importecobro,montocobrar;
    /**
     * codelim is the row position chosen by a long click and read by Borrar and Modificar. pos is
     * a scratch index shared by every string parser in the save methods. existe_cob records
     * whether a local header row already exists for the current code and form code. ban_cob
     * receives the CANTIDAD column of the server reply in Grabar2_PLAY.
     */
    public int pos,codelim,conteo,contadordetalle,mod,existe_cob,ban_cob;
    ArrayAdapter adapter;
    /**
     * totalventa receives the reduced running total in Borrar before it is written back to
     * totalcobro.
     */
    public double totalventa,stockproducto = 0;
    public double pruebaDouble_Wil;
    public String importeTexto;

    ListView carrito;
    /**
     * chequesave holds one " | " joined string per CHE row. posicioncheque and posiciondef have
     * exactly one entry per row of ListaDetalleMostrar, holding that row's cheque string or
     * GuardarDef string, or "" otherwise, so Borrar can find what to remove by position. marcado
     * is the selection list sent back to Pendiente.
     */
    ArrayList<String> chequesave,posicioncheque,posiciondef,marcado;
    /**
     * efesave is one merged entry for all EFE rows, with index 3 holding the summed amount.
     * tarsave, ncsave and defsave keep only the newest row of their kind and are null when there
     * is none. enviar holds the selected installments as three-field strings that the save methods
     * split into CODVENTA1, NROCUOTA and SALDOCUOTA.
     */
    String[] defsave,tarsave,ncsave,efesave,enviar;
    /**
     * ListaDetalle is either the newest field list returned by the detail screen or, in mode 1,
     * the rows loaded from the database. ListaDetalleMostrar backs the carrito list, and its rows
     * are parsed again at save time. GuardarDef keeps one string per row whose type is not EFE,
     * NC, TAR or CHE, with the amount as the last field.
     */
    ArrayList<String> ListaDetalle, ListaDetalleMostrar, GuardarDef;
    /**
     * A MainActivity created with new rather than started. This class uses it only for ConexionBD
     * and its CONEX flag.
     */
    MainActivity Main = new MainActivity();
    /**
     * Column values for the inserts into COBRANZAS, FACTURAAFECTADA, DEFINIDOS and related tables.
     * The save methods fill them as shared scratch state, so a value left by one loop, such as
     * CODFORCOBRO, carries into the next step that reads it.
     */
    public String VUELTOMR,FECHAPROCESO,FECGRA,COTIZACION1,COTIZACION2,
            COTIZACION1MR,COTIZACION2MR,TOTALDESCUENTO,NUMCOMPROBANTE,
            TIPCOBRO,IMPORTECOBRO,SALDOCOBRO,FECHACOB,SALDORECIBO,IMPORTERECIBO,GPS_LONGITUD,MON_CODMONEDA,
            FECHACOBRO,CODCOBRADOR,CODCLIENTE,CODCOMPROBANTE,CODMONEDA,CODSUCURSAL,CODUSUARIO,CODEMPRESA,
            CODVENTA1,SALDOCUOTA,IVA,PREBRUTO,PRENETO,COSTOULTIMO,COHEFICIENTE,PRECIOVENTALISTA,NUMIVA,NROCUOTA,
            CANTIDADVENTA,DESPRODUCTO,CODPRODUCTO,CODCOBRANZAFINAL,VUELTOCHE,
            CODFACTURACREDITO, CODAFECTADA, CODDEFINIDO, DESDEFINIDO, CODFORCOBRO;
    /**
     * Text pieces that Grabar2 concatenates in this order into one batch: header inserts,
     * installment updates, DEFINIDOS, cheques, TARJETA, NOTACREDITO, and then the commit and catch
     * tail. Each piece is reset before it is appended to.
     */
    public String consultaCobranza, consultaAfectada, consultaDefinido, sqlCheque, sqlTarjeta, sqlNotaCredito, sqlCommit;
    /**
     * mensajecheque collects warnings about cheques already recorded on the server, and
     * mensajecomprobante is the final print prompt built from it. Both start as the empty literal
     * that the checks in Grabar2 compare against.
     */
    public String ConsultaCheque = "", mensajecheque = "", mensajecomprobante = "";
    /**
     * TOTALGRAL holds the rounded TOTAL extra in mode 1. TOTALDETALLE is lowered by each deleted
     * row's amount in Borrar.
     */
    public double TOTALGRAL,TOTALIVA,TOTALEXENTA,TOTALGRAVADA,TOTALDETALLE,disponible,limcredito,pendiente;
    /**
     * Used by toggleGPSUpdates to start and stop locationListenerGPS.
     */
    LocationManager locationManager;
    /**
     * Set to 1 by atras after the back handling has already run.
     */
    int atrasPulsado = 0;


    /**
     * Rounds to the given number of decimals by scaling up, rounding to a whole number and scaling
     * back. For example, 12.34567 with 2 decimals gives round(1234.567) = 1235, which becomes
     * 12.35. With 0 decimals, as onCreate calls it, 1500.6 becomes 1501.0.
     */
    public static Double FormatearDecimales(final Double numero, final Integer numeroDecimales) {
        double parteEntera = Math.round(numero * (Math.pow(10,numeroDecimales)));
        double factor = Math.pow(10,numeroDecimales);
        parteEntera = parteEntera / factor;
        return parteEntera;
    }
    /**
     * Static reference assigned to each new instance in onCreate.
     */
    public static Activity cd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cobranza_detalle);

        guardar = findViewById(R.id.guardar);
        btnforcob = findViewById(R.id.btnforcob);
        carrito = findViewById(R.id.carrito);
        this.locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        carrito.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        fecven = findViewById(R.id.fecven);
        nomcob = findViewById(R.id.nomcob);
        nomcli = findViewById(R.id.nomcli);
        importe = findViewById(R.id.importe);
        totalcobro = findViewById(R.id.totalcobro);
        vuelto = findViewById(R.id.vuelto);
        precprod = findViewById(R.id.precprod);
        ListaDetalle = new ArrayList<>();
        ListaDetalleMostrar = new ArrayList<>();
        GuardarDef = new ArrayList<>();
        chequesave = new ArrayList<>();
        posicioncheque = new ArrayList<>();
        posiciondef = new ArrayList<>();
        marcado = new ArrayList<>();

        // Every extra below is read without a default. Later code calls equals or parseInt on
        // several of them, including codmoneda, LAT, LON and modificar, so the launching screen
        // must supply them.
        final Bundle extras = getIntent().getExtras();
        FECHACOB = extras.getString("feccob");
        CODCLIENTE = extras.getString("codcliE");
        CODCOBRADOR = extras.getString("codcobE");
        GPS_LATITUD = extras.getString("LAT");
        GPS_LONGITUD = extras.getString("LON");
        nomcobE = extras.getString("nomcob");
        nomcliE = extras.getString("nomcli");
        NROTIMBRADO = extras.getString("Nrotimbrado");
        NRORECIBO = extras.getString("Nrorecibo");
        CODCOMPROBANTE = extras.getString("codcomprobante");
        CODMONEDA = extras.getString("codmoneda");
        importecobro = extras.getString("totalpendiente");
        // enviar and marcado describe the selection made on the previous screen. The list created
        // above for marcado is replaced by this extra.
        enviar = extras.getStringArray("facturacobrar");
        marcado = extras.getStringArrayList("marcados");
        modificar = extras.getString("modificar");
        cd = this;

        // Mode 1 shows a saved receipt; the lines come from the database rather than from the
        // detail screen.
        if(Integer.parseInt(modificar) == 1){
            // The total is rounded to whole units before display, so 1500.6 is shown as "1501.0".
            TOTALGRAL = FormatearDecimales(extras.getDouble("TOTAL"),0);
            CODCOBRANZA = extras.getString("codcobranza");
            enviado = extras.getString("enviado");
            numventa = extras.getString("nroventa");
            titulo = findViewById(R.id.textView20);
            tabla = findViewById(R.id.textabla);

            // Both enviado values 0 and 1 switch the screen to print-only use. The save button
            // reads Imprimir and the add-payment button is hidden, so DeseaGuardar, which checks
            // modificar, only offers printing.
            if(Integer.parseInt(enviado) == 1 || Integer.parseInt(enviado) == 0){
                guardar.setText("Imprimir");
                btnforcob.setVisibility(View.INVISIBLE);
                titulo.setText("HISTORIAL");
                tabla.setText("   VENTA - TIPOPAGO - IMPORTE");
            }

            AjerureSQLite ayuda = new AjerureSQLite(getApplicationContext());
            SQLiteDatabase db = ayuda.getWritableDatabase();


            // Lists each form line of the receipt by joining COBRANZAS with TIPOFORMACOBRO.
            // CODCOBRANZA is concatenated into the SQL text, so it must be a numeric string.
            String sql = "SELECT RTRIM(TC.DESFORCOBRO), IMPORTECOBRO FROM COBRANZAS C  JOIN TIPOFORMACOBRO TC ON C.CODFORCOBRO = TC.CODFORCOBRO\n" +
                    "WHERE CODCOBRANZA =  "+ CODCOBRANZA + "";
            Cursor detalle = db.rawQuery(sql,null);
            while (detalle.moveToNext())
            {
                // The display rows group the amount with ponerPuntos, while ListaDetalle keeps the
                // raw amount. Both use " | " separators, which Modificar splits on, unlike the " -
                // " rows that AddCarrito builds.
                ListaDetalleMostrar.add(numventa+" | "+detalle.getString(0)+" | "+ponerPuntos(Double.parseDouble(detalle.getString(1)))+ " | ");
                ListaDetalle.add(numventa+" | "+detalle.getString(0)+" | "+detalle.getString(1)+ " | ");
            }

            db.close();
            ayuda.close();
            detalle.close();

            adapter = new ArrayAdapter(this,android.R.layout.simple_list_item_1, ListaDetalleMostrar);
            carrito.setAdapter(adapter);
            totalcobro.setText(String.valueOf(TOTALGRAL));
        }
        else{
            // If either coordinate equals "...", GPS updates start through toggleGPSUpdates. That
            // method first asks for permission when neither location permission is granted.
            if (GPS_LATITUD.equals("...") || GPS_LONGITUD.equals("...")) {
                this.toggleGPSUpdates();
            }
        }

        // enviado is reset to "0" after the mode setup, so the check below passes on every
        // creation and long-click handling is registered in both modes.
        enviado = "0";
        nomcob.setText(nomcobE);

        // Outside mode 1 the amount owed is shown. For currency 7 it is dot-grouped by
        // ponerPuntos, so in a locale that groups with commas "150000" becomes "150.000". Other
        // currencies show the extra's text unchanged.
        if(Integer.parseInt(modificar) != 1){
            if(CODMONEDA.equals("7")){
                importe.setText(ponerPuntos(Double.parseDouble(importecobro)));
            }
            else{
                importe.setText(importecobro);
            }
        }
        nomcli.setText(nomcliE);

        if(Integer.parseInt(enviado) == 0){
        // A long click on a row opens a dialog. Its Borrar button stores the row position in
        // codelim and then calls Borrar, which reads that field.
        carrito.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {
                AlertDialog.Builder alerta = new AlertDialog.Builder(CobranzaDetalle.this);
                alerta.setIcon(android.R.drawable.ic_dialog_alert);
                alerta.setMessage("Seleccione: ");
                alerta.setPositiveButton("Borrar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        codelim = position;
                        Borrar();
                    }
                });
                // In mode 1 the second button has an empty label. It stores the position and calls
                // Modificar only while precprod shows "..."; otherwise it shows a toast and
                // cancels the dialog.
                if(Integer.parseInt(modificar) == 1){
                alerta.setNegativeButton("", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(precprod.getText().equals("...")){
                            codelim = position;
                            Modificar();
                        }
                        else{
                            Toast.makeText(CobranzaDetalle.this, "Agregar al carrito primero", Toast.LENGTH_SHORT).show();
                            dialog.cancel();
                        }
                    }
                });
                }else{
                    // Outside mode 1 the second button is Cancelar. It stores the position only
                    // when precprod shows "...", and the dialog is dismissed either way.
                    alerta.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (precprod.getText().equals("...")) {
                                codelim = position;
                                dialog.cancel();
                            }
                        }
                    });
                }
                alerta.show();
                // Returning true consumes the long click, so no ordinary item click follows it.
                return true;
            }
        });
            }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
           if (resultCode == Activity.RESULT_OK){

               String respuesta = data.getStringExtra("datos");
               ArrayList<String> detalle = data.getStringArrayListExtra("detalle");
               if (respuesta != null) {
                   // numforcobro is the lookup key for ConsultaFormaCobro and is also passed on to
                   // the detail screen, which uses it to decide whether to send the earlier
                   // cheques.
                   numforcobro = respuesta;
                   ConsultaFormaCobro();
               }
               if (detalle != null) {

                   // AddCarrito reads the new row from this field, so it must be assigned before
                   // the call.
                   ListaDetalle = detalle;
                   AddCarrito();
               }
           }
        }
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK){
                // The returned selection replaces enviar and marcado, which the save methods and
                // ventanaAnterior read later.
                enviar = data.getStringArrayExtra("facturacobrar");
                marcado = data.getStringArrayListExtra("marcados");
                importecobro = data.getStringExtra("totalpendiente");

                // For currency 7 the dot-grouped total is un-grouped before subtracting. For
                // example, totalcobro "200.000" and totalpendiente "150000" give 50000, shown as
                // "50.000".
                if(CODMONEDA.equals("7")){
                    importe.setText(ponerPuntos(Double.parseDouble(importecobro)));
                    double s = Double.parseDouble(totalcobro.getText().toString().replace(".",""))-Double.parseDouble(importecobro);
                    vuelto.setText(ponerPuntos(s));
                }
                else{
                    importe.setText(importecobro);
                    double s = Float.parseFloat(totalcobro.getText().toString())-Float.parseFloat(importecobro);
                    vuelto.setText(String.valueOf(s));
                }
            }
        }
    }

    /**
     * Works as an on/off switch keyed on GPS_LATITUD. Once a real latitude has replaced "...", it
     * unregisters locationListenerGPS. While the value is still "...", it registers that listener
     * on the GPS provider every 5000 ms with no minimum distance. Without either location
     * permission it requests fine location with code 1000 and returns. The answer reaches
     * onRequestPermissionsResult, which calls locationStart rather than this method.
     */
    public void toggleGPSUpdates() {
        if (!GPS_LATITUD.equals("...")) {
            this.locationManager.removeUpdates(this.locationListenerGPS);

        }
        else {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, 1000);
                return;
            }
            this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, this.locationListenerGPS);
        }
    }

    /**
     * Receives GPS fixes after toggleGPSUpdates registers it. It writes them into the shared
     * coordinate strings that the save methods store with the receipt.
     */
    private final LocationListener locationListenerGPS = new LocationListener() {
        public void onLocationChanged(Location location) {
            final double longitud = location.getLongitude();
            final double latitud = location.getLatitude();
            // runOnUiThread runs the Runnable at once when called on the UI thread, which is where
            // these callbacks arrive when registered from the main thread without a Looper
            // argument. In that case the check below already sees the new latitude, and the
            // listener unregisters itself after its first fix.
            runOnUiThread(new Runnable() {
                public void run() {
                    GPS_LONGITUD = String.valueOf(longitud);
                    GPS_LATITUD = String.valueOf(latitud);
                }
            });
            if (!GPS_LATITUD.equals("...")) {
                toggleGPSUpdates();
            }
        }

        public void onProviderDisabled(String provider) {

        }

        public void onProviderEnabled(String provider) {

        }

        public void onStatusChanged(String provider, int status, Bundle extras){
        }

    };


        /**
         * Loads FACTORCOBRO from COTIZACION for currency code 9 on the table's latest
         * FECHAMOVIMIENTO, then forces "1" when the receipt currency is 7. The subquery takes the
         * latest date across all currencies. If that date has no currency-9 row, nothing is read
         * and cotizacion keeps its earlier value, which is null the first time. The save methods
         * concatenate that value into their inserts.
         */
        public void traerCotizacion(){
            AjerureSQLite ayuda = new AjerureSQLite(getApplicationContext());
            SQLiteDatabase db = ayuda.getWritableDatabase();

                        Cursor cursorCotizacion = db.rawQuery("SELECT FACTORCOBRO FROM COTIZACION where CODMONEDA = 9 AND FECHAMOVIMIENTO = (SELECT MAX(FECHAMOVIMIENTO) FROM COTIZACION)",null);
                        if (cursorCotizacion.moveToFirst())
                        {
                            cotizacion = cursorCotizacion.getString(0);
                        }
                        if (CODMONEDA.equals("7"))
                        {
                            cotizacion = "1";
                        }
                        cursorCotizacion.close();
                    db.close();
            ayuda.close();
    }

    /**
     * First step of adding a row: opens the form-type picker with coduso 2 under request code 1.
     * Its datos result continues in onActivityResult.
     */
    public void BotonFormaCobro(View view){
        Intent intent = new Intent(this, TipoFormaCobro.class);
        intent.putExtra("coduso",2);
        startActivityForResult(intent, 1);
    }

    /**
     * Resolves the picked code to CODFORCOBRO and a description, using a parameterized query on
     * the trimmed NUMFORCOBRO, and then opens the detail screen. When no row matches, codforcobro
     * and desforcobro keep the values from an earlier pick, or null the first time.
     */
    public void ConsultaFormaCobro(){
        AjerureSQLite ayuda = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = ayuda.getWritableDatabase();
        Cursor forcob = db.rawQuery("SELECT CODFORCOBRO, RTRIM(NUMFORCOBRO), RTRIM(DESFORCOBRO) FROM TIPOFORMACOBRO WHERE RTRIM(NUMFORCOBRO) = ?", new String[]{numforcobro});

        if (forcob.moveToFirst())
        {
            codforcobro = forcob.getString(0);
            desforcobro = forcob.getString(2);
        }
        db.close();
        forcob.close();
        ayuda.close();
        FormaCobroDetalle();
    }

    /**
     * Second step: opens the detail screen, also under request 1, so its detalle result reaches
     * AddCarrito. The amount still due is the full importe while the list is empty. After that it
     * is the current vuelto text, which is negative when the rows fall short, for example
     * "-50.000".
     */
    public void FormaCobroDetalle(){
        Intent intent = new Intent(this, TipoFormaCobroDetalle.class);
        intent.putExtra("coduso",2);
        intent.putExtra("codforcobro",codforcobro);
        intent.putExtra("numforcobro",numforcobro);
        intent.putExtra("desforcobro",desforcobro);
        intent.putExtra("moneda",CODMONEDA);
        intent.putExtra("librador",nomcliE);
        if(ListaDetalleMostrar.size() == 0){
            intent.putExtra("faltacobro",importe.getText().toString());
        }
        else{
            intent.putExtra("faltacobro",vuelto.getText().toString());
        }
        // For CHE the cheques already entered are passed as controlche, but only when there is at
        // least one, so the first cheque's screen gets no such extra.
        if(numforcobro.equals("CHE")){
            if (chequesave.size() >0){
            intent.putExtra("controlche",chequesave);
            }

        }
        startActivityForResult(intent, 1);
    }


    /**
     * Turns the field list in ListaDetalle into a display row and records the row in the saved
     * state for its type. It adds exactly one entry to both posicioncheque and posiciondef, so
     * their indexes stay aligned with ListaDetalleMostrar. It then adds the amount through
     * CalcularImporte and rebuilds the adapter. Index 1 of ListaDetalle selects the type, and the
     * amount sits at index 3 for EFE and other types, 5 for NC and TAR, and 8 for CHE.
     */
    public void AddCarrito(){
        // nomcob is filled in onCreate from the nomcob extra; when that text is empty no row is
        // added.
        if(nomcob.getText().toString().length() >0) {
            if(nomcob.getText().toString().length() >0) {
            // conteo counts added rows, and Borrar decrements it.
            conteo++;
                String tipoform = ListaDetalle.get(1);
                switch (tipoform){
                    case "EFE":
                        // Every display row starts with the type code and " - " and ends with " -
                        // " and the amount. Borrar and the save methods depend on this: they read
                        // the type before the first '-' and the amount after the last '-'.
                        ListaDetalleMostrar.add((tipoform) + " - " + "[0-0-0-0]" + " - " + "[0-0-0-0]" + " - " + ListaDetalle.get(2) + " - " + "0" + " - " + ponerPuntos(Double.parseDouble(ListaDetalle.get(3))));
                        // EFE rows are merged. The first sets the saved amount, and later ones are
                        // added to it exactly with BigDecimal, so "50000" followed by "20000"
                        // leaves efesave[3] at "70000". Fields 0 to 2 come from the newest EFE
                        // row.
                        efesave = new String[]{ListaDetalle.get(0),ListaDetalle.get(1),ListaDetalle.get(2),efesave == null ? ListaDetalle.get(3) : new BigDecimal(efesave[3]).add(new BigDecimal(ListaDetalle.get(3))).toPlainString()};
                        posicioncheque.add("");
                        posiciondef.add("");
                        pruebaDouble_Wil = Double.parseDouble(ListaDetalle.get(3));
                        CalcularImporte(Double.parseDouble(ListaDetalle.get(3)));
                        break;
                    case "NC":
                        ListaDetalleMostrar.add((tipoform) + " - " + "[0 - 0 - 0 - 0]" + " - " + "[0 - 0]" + " - " + ListaDetalle.get(4) + " - " + "0" + " - " + ponerPuntos(Double.parseDouble(ListaDetalle.get(5))));
                        // Only the newest NC row is kept, because a second NC row replaces this
                        // array. The save methods read index 0 as the form code, 3 as
                        // NUMNOTACREDITO and 5 as the amount.
                        ncsave = new String[]{ListaDetalle.get(0),ListaDetalle.get(1),ListaDetalle.get(2),ListaDetalle.get(3),ListaDetalle.get(4),ListaDetalle.get(5)};
                        posicioncheque.add("");
                        posiciondef.add("");
                        CalcularImporte(Double.parseDouble(ListaDetalle.get(5)));
                        break;
                    case "TAR":
                        ListaDetalleMostrar.add((tipoform) + " - " + "[0 - 0 - 0 - 0]" + " - " + "["+ListaDetalle.get(2)+" - "+ListaDetalle.get(3)+"]" + " - " + ListaDetalle.get(4) + " - " + "0" + " - " + ponerPuntos(Double.parseDouble(ListaDetalle.get(5))));
                        // Only the newest TAR row is kept. Indexes 2 and 3 become CODTARJETA and
                        // NUMTARJETA, and index 5 is the amount.
                        tarsave = new String[]{ListaDetalle.get(0),ListaDetalle.get(1),ListaDetalle.get(2),ListaDetalle.get(3),ListaDetalle.get(4),ListaDetalle.get(5)};
                        posicioncheque.add("");
                        posiciondef.add("");
                        CalcularImporte(Double.parseDouble(ListaDetalle.get(5)));
                        break;
                    case "CHE":

                        // For currency 9 the cheque amount is shown as a plain double such as
                        // 1500.5, without ponerPuntos. Borrar's comma stripping for this currency
                        // leaves it parseable.
                        if(CODMONEDA.equals("9")){
                                ListaDetalleMostrar.add((tipoform) + " - " + "[" +ListaDetalle.get(3)+" -"+ListaDetalle.get(2) + " - " + ListaDetalle.get(4)+ " - " + ListaDetalle.get(5)+ "]" + " - " + ListaDetalle.get(6) + " - " + "0" + " - " + Double.parseDouble(ListaDetalle.get(8)));
                            }else {
                                ListaDetalleMostrar.add((tipoform) + " - " + "[" +ListaDetalle.get(3)+" -"+ListaDetalle.get(2) + " - " + ListaDetalle.get(4)+ " - " + ListaDetalle.get(5)+ "]" + " - " + ListaDetalle.get(6) + " - " + "0" + " - " + ponerPuntos(Double.parseDouble(ListaDetalle.get(8))));
                            }
                        // The nine fields are joined with " | ", the exact shape the save methods
                        // walk separator by separator.
                        chequestring = ListaDetalle.get(0)+" | "+ListaDetalle.get(1)+" | "+ListaDetalle.get(2)+" | "+ListaDetalle.get(3)+" | "+ListaDetalle.get(4)+" | "+ListaDetalle.get(5)+" | "+ListaDetalle.get(6)+" | "+ListaDetalle.get(7)+" | "+ListaDetalle.get(8);
                        chequesave.add(chequestring);
                        posiciondef.add("");
                        // The same string also goes into this row's posicioncheque slot, so Borrar
                        // can remove the one equal entry from chequesave.
                        posicioncheque.add(chequestring);
                        pruebaDouble_Wil = Double.parseDouble(ListaDetalle.get(8));
                        CalcularImporte(Double.parseDouble(ListaDetalle.get(8)));
                        break;
                    default:
                        ListaDetalleMostrar.add((tipoform) + " - " + "[0-0-0-0]" + " - " + "[0-0-0-0]" + " - " + ListaDetalle.get(2) + " - " + "0" + " - " + ponerPuntos(Double.parseDouble(ListaDetalle.get(3))));
                        // defsave keeps only the newest such row. It serves as the flag the save
                        // methods test before writing any GuardarDef entry, while GuardarDef
                        // itself keeps every row.
                        defsave = new String[]{ListaDetalle.get(0),ListaDetalle.get(1),ListaDetalle.get(2),ListaDetalle.get(3)};
                        // Field 4 is placed before field 3 so the amount comes last. Fields A, B,
                        // C, 300 and D give "A | B | C | D | 300".
                        String dato = ListaDetalle.get(0)+" | "+ListaDetalle.get(1)+" | "+ListaDetalle.get(2)+" | "+ListaDetalle.get(4)+" | "+ListaDetalle.get(3);
                        GuardarDef.add(dato);
                        posicioncheque.add("");
                        posiciondef.add(dato);
                        CalcularImporte(Double.parseDouble(ListaDetalle.get(3)));
                        break;
                }

            // A new adapter is built on each change instead of notifying the existing one, and the
            // same happens in Borrar.
            adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, ListaDetalleMostrar);
            carrito.setAdapter(adapter);
            }
            else{
                AlertDialog.Builder alerta = new AlertDialog.Builder(CobranzaDetalle.this);
                alerta.setTitle("Aviso!!");
                alerta.setMessage("Ya tiene 16 detalles agregados");
                alerta.setCancelable(false);

                alerta.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog dialog = alerta.create();
                dialog.show();
            }
        }
    }


    /**
     * Adds monto to the running total in totalcobro, rewrites that text, and sets vuelto to total
     * minus importe. vuelto is shown in black when the difference is positive and in red when it
     * is zero or negative. Both values are read from their displayed text, so the grouping removed
     * here must match what ponerPuntos writes. For example, with currency 7, totalcobro "100.000",
     * importe "150.000" and monto 60000, the total becomes 160000, shown as "160.000", and vuelto
     * becomes "10.000" in black.
     */
    public void CalcularImporte(double monto){
        double total, s;

        // Texts shorter than three characters, such as "0", hold no grouping, so they are parsed
        // as they are.
        if(totalcobro.getText().length() < 3){
            total = Double.parseDouble(totalcobro.getText().toString()) + monto;
            String aPoint = totalcobro.getText().toString();
            if(aPoint.contains(".")){
                total = Double.parseDouble(totalcobro.getText().toString()) + monto;
            }
        }
        else {
            // Currency 7 strips dot grouping before adding, so "100.000" plus 60000 gives 160000.
            if (CODMONEDA.equals("7")) {
                s = Double.parseDouble(totalcobro.getText().toString().replace(".",""));
                total = s + monto;
            } else {
                String aPoint = totalcobro.getText().toString();

                // A comma is taken as grouping and removed. A lone dot is taken as the decimal
                // point and added with BigDecimal, so 0.1 plus 0.2 gives exactly 0.3 rather than
                // 0.30000000000000004.
                if (aPoint.contains(",")){
                    total = Double.parseDouble(totalcobro.getText().toString().replace(",","")) + monto;
                }else if(aPoint.contains(".")){
                    BigDecimal b = BigDecimal.valueOf(Double.parseDouble(totalcobro.getText().toString()));
                    BigDecimal t = BigDecimal.valueOf(monto);
                    total = Double.parseDouble(String.valueOf(b.add(t)));
                }else{
                    total = Double.parseDouble(totalcobro.getText().toString()) + monto;
                }
            }
        }

        // Only currencies 7 and 9 write the new total back. For any other code totalcobro keeps
        // its old text, while vuelto is still updated below.
        if(CODMONEDA.equals("7")) {
            totalcobro.setText(ponerPuntos(total));
        }else if(CODMONEDA.equals("9")){
            totalcobro.setText(String.valueOf(total));
        }

        // importe is un-grouped only for currency 7 texts longer than three characters. For other
        // currencies it must hold a plain number that parseDouble accepts.
        if(importe.getText().length()>3){
            if (CODMONEDA.equals("7")) {
                if (importe.getText().toString().contains(".")) {
                    s = Double.parseDouble(importe.getText().toString().replace(".",""));
                }else if (importe.getText().toString().contains(",")){
                    s = Double.parseDouble(importe.getText().toString().replace(",",""));
                }else {
                    s = Double.parseDouble(importe.getText().toString());
                }
            }
            else{
                importeTexto = importe.getText().toString();
                s = Double.parseDouble(importe.getText().toString());
            }
        }
        else{
            s = Double.parseDouble(importe.getText().toString());
        }

        double resta = total - s;


        // Both branches format with ponerPuntos; only the colour differs, and a difference of
        // exactly zero is shown in red.
        if(resta > 0) {
            vuelto.setText(ponerPuntos(resta));
            vuelto.setTextColor(Color.BLACK);
        }
        else{
            vuelto.setText(ponerPuntos(resta));
            vuelto.setTextColor(Color.RED);
        }
    }

    /**
     * Removes the row at codelim, which must be a valid position. It reads the row's type before
     * the first '-' and its amount after the last '-'. It then subtracts the amount from
     * totalcobro, recomputes vuelto, undoes the row's saved state and removes the row from the
     * parallel lists. For example, with currency 7, a row ending "- 20.000", totalcobro "170.000"
     * and importe "150.000" leave totalcobro "150.000" and vuelto "0".
     */
    public void Borrar(){
        String tipoCobro="", montoLinea="";
        String marca = ListaDetalleMostrar.get(codelim);

        // The first '-' marks the end of the type. substring(0, i-1) drops the space before it, so
        // "EFE - ..." yields "EFE".
        for(int i = 0;i<marca.length();i++) {
            if (marca.charAt(i) == '-') {
                tipoCobro = marca.substring(0,i-1);
                break;
            }
        }

        // The backward scan finds the amount after the last '-'. montoLinea keeps its leading
        // space, which parseDouble ignores.
        for(int z = marca.length()-1;z > 0;z--) {
            if (marca.charAt(z) == '-') {
                montoLinea = marca.substring(z + 1, marca.length());
                // Currency 7 removes the dot grouping from all three values before subtracting.
                // Both branches below write the same difference, negative values included.
                if (CODMONEDA.equals("7")) {
                    totalventa = Double.parseDouble(totalcobro.getText().toString().replace(".", "")) - Double.parseDouble(montoLinea.replace(".",""));
                    double t = totalventa - Double.parseDouble(importe.getText().toString().replace(".", ""));
                    if(t < 0) {
                     vuelto.setText(ponerPuntos(totalventa - Double.parseDouble(importe.getText().toString().replace(".", ""))));
                    }
                    else{
                        vuelto.setText(ponerPuntos(totalventa - Double.parseDouble(importe.getText().toString().replace(".", ""))));
                    }
                }
                else {
                    // For other currencies vuelto is set to "0" when the remaining total is below
                    // importe, and to the difference otherwise.
                    totalventa = Double.parseDouble(totalcobro.getText().toString()) - Double.parseDouble(montoLinea.replace(",",""));
                    double t = totalventa - Double.parseDouble(importe.getText().toString());
                    if(t < 0) {
                        vuelto.setText("0");
                    }
                    else{
                        vuelto.setText(ponerPuntos(totalventa - Double.parseDouble(importe.getText().toString())));
                    }
                }
                totalcobro.setText(CODMONEDA.equals("7") ? ponerPuntos(totalventa) : String.valueOf(totalventa));
                conteo--;
                // TOTALDETALLE is lowered with the currency's grouping character removed: dots for
                // 7, commas otherwise.
                TOTALDETALLE = TOTALDETALLE - Double.parseDouble(montoLinea.replace(CODMONEDA.equals("7") ? "." : ",",""));
                break;
            }
        }

        // Undoes the saved state by type. EFE subtracts from the merged amount and clears efesave
        // when it reaches zero, so "70000" minus " 20.000" leaves "50000". NC and TAR clear their
        // single saved row. CHE removes this row's own string from chequesave. Any other type
        // clears defsave and removes the row's string from GuardarDef. The save methods write
        // DEFINIDOS rows only while defsave is non-null.
        switch (tipoCobro){
            case "EFE":
                efesave[3] = new BigDecimal(efesave[3]).subtract(new BigDecimal(montoLinea.trim().replace(CODMONEDA.equals("7") ? "." : ",", ""))).toPlainString();
                if(new BigDecimal(efesave[3]).signum() == 0){
                    efesave = null;
                }
                break;
            case "NC":
                ncsave = null;
                break;
            case "TAR":
                tarsave = null;
                break;
            case "CHE":
                chequesave.remove(posicioncheque.get(codelim));
                break;

            default:
                defsave = null;
                GuardarDef.remove(posiciondef.get(codelim));
                break;
        }
        // The row is removed from all three parallel lists together so their indexes stay aligned.
        // ListaDetalle holds one entry per row only in mode 1, so only then is it trimmed.
        ListaDetalleMostrar.remove(codelim);
        posicioncheque.remove(codelim);
        posiciondef.remove(codelim);
        if(Integer.parseInt(modificar) == 1){
            ListaDetalle.remove(codelim);
        }
        adapter = new ArrayAdapter(this,android.R.layout.simple_list_item_1, ListaDetalleMostrar);
        carrito.setAdapter(adapter);

        if(Integer.parseInt(enviado) == 0){
        Toast.makeText(this, "Borrado", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handler for the save button. In mode 1 it only offers to print the loaded receipt. Otherwise
     * it rejects an empty list or a total below the amount owed, then asks for confirmation and
     * runs Grabar2. A total equal to or above the amount owed passes, and the difference shown in
     * vuelto is later saved as VUELTOMR.
     */
    public void DeseaGuardar(final View view){
        if(Integer.parseInt(modificar) == 1){
                AlertDialog.Builder alerta = new AlertDialog.Builder(CobranzaDetalle.this);
                alerta.setTitle("Importante");
                alerta.setMessage("¿ Desea imprimir comprobante?");
                alerta.setCancelable(false);

                alerta.setPositiveButton("SI", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        imprimir(CODCOBRANZA);
                    }
                });
                alerta.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog dialog = alerta.create();
                dialog.show();
        }
        else{
        // carrito's count comes from its adapter, so it equals the number of rows in
        // ListaDetalleMostrar.
        if(carrito.getCount() == 0){
            Toast.makeText(this, "Debe ingresar la forma de pago ", Toast.LENGTH_LONG).show();
        }
        else{
            if(CODMONEDA.equals("7")){
            // Currency 7 compares whole numbers after removing dot grouping, so "160.000" against
            // "150.000" compares 160000 with 150000 and the save continues. Integer.parseInt needs
            // both texts to be whole numbers.
            if(Integer.parseInt(totalcobro.getText().toString().replace(".","")) < Integer.parseInt(importe.getText().toString().replace(".",""))){
                Toast.makeText(this, "El Total cobrado no es igual al importe del recibo ", Toast.LENGTH_LONG).show();
                return;
            }
            }
            else{
                double tcob;
                String result = totalcobro.getText().toString();

                // Here a comma is read as the decimal mark, so "1.234,5" becomes "1234.5". Text
                // with only a dot is parsed as it is.
                if(totalcobro.getText().toString().contains(",")){
                    result = totalcobro.getText().toString().replace(".","").replace(",",".");
                }else if(totalcobro.getText().toString().contains(".")){
                    result = totalcobro.getText().toString();
                }
                tcob = Double.parseDouble(result);

                if(tcob < Double.parseDouble(importe.getText().toString())){
                    Toast.makeText(this, "El Total cobrado no es igual al importe del recibo ", Toast.LENGTH_LONG).show();
                    return;
                }
            }

            if(GuardarDef.size()>0){
                String tipcob;
                for(int z = 0; z<GuardarDef.size(); z++){
                    String definido = GuardarDef.get(z);
                    for(int i = 0;i<definido.length();i++){
                        if(definido.charAt(i) == '|'){
                            tipcob = definido.substring(0,i-1);
                            break;
                        }
                    }
                }
            }
            // Grabar2 runs only after the user confirms.
            AlertDialog.Builder alerta = new AlertDialog.Builder(CobranzaDetalle.this);
            alerta.setTitle("Importante");
            alerta.setMessage("¿ Desea Guardar?");
            alerta.setCancelable(false);

            alerta.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Grabar2();
                }
            });
            alerta.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog dialog = alerta.create();
            dialog.show();
        }
        }
    }

    /**
     * For CHE, prepares the single local COBRANZAS row that stands for all cheques. If the local
     * table has no row for this CODCOBRANZA with form code 2, it sums the last field of every
     * chequesave entry into IMPORTECOBRO and SALDOCOBRO and sets CODFORCOBRO from the entries, the
     * last one winning. If such a row exists, both amounts become "0.0". Cheques of 100000 and
     * 50000 give "150000.0". Other values of tipo change nothing.
     */
    public void insertarTablaCobranza(String tipo){
        SQLiteDatabase SQ = new AjerureSQLite(this.getApplicationContext()).getWritableDatabase();
        if(tipo.equals("CHE")) {

            if(SQ.rawQuery("SELECT CODCOBRANZA FROM COBRANZAS WHERE CODCOBRANZA = "+ CODCOBRANZA + " AND CODFORCOBRO = 2",null).moveToFirst()){
                existe_cob = 1;
            }else{
                existe_cob = 0;
            }

            double ImpCob =0;
            String cs1;

            if(existe_cob == 0) {
                for (int x = 0; x < chequesave.size(); x++) {
                    cs1 = chequesave.get(x);

                    for (int a = cs1.length() - 1; a > 0; a--) {
                        if (cs1.charAt(a) == '|') {
                            // The amount starts two characters after the last '|', which skips the
                            // separator and its space.
                            ImpCob += Double.parseDouble(cs1.substring(a + 2, cs1.length()));
                            break;
                        }
                    }

                    for (int i = 0; i < cs1.length(); i++) {
                        if (cs1.charAt(i) == '|') {
                            // substring(0, i-1) drops the space before the first separator, so the
                            // leading field comes out trimmed.
                            CODFORCOBRO = cs1.substring(0, i - 1);
                            break;
                        }
                    }

                }
            }
            IMPORTECOBRO = String.valueOf(ImpCob);
            SALDOCOBRO = IMPORTECOBRO;

        }
    }

    /**
     * Server-side counterpart that makes no database check. The caller passes how many CHE rows
     * came before. Only the first call (cob_num 0) sums all cheques into IMPORTECOBRO and
     * SALDOCOBRO and sets CODFORCOBRO. Later calls set both amounts to "0.0" and leave CODFORCOBRO
     * as the previous row set it. Each remote path then finds the row written for the first cheque
     * under the same code and form code, and adds nothing more for later CHE rows.
     */
    public void insertarTablaCobranzaServ(String tipo, int cob_num){
        if(tipo.equals("CHE")) {
            double ImpCob =0;
            String cs1;

            if(cob_num == 0 ){
                for (int x = 0; x < chequesave.size(); x++) {
                    cs1 = chequesave.get(x);

                    for (int a = cs1.length() - 1; a > 0; a--) {
                        if (cs1.charAt(a) == '|') {
                            ImpCob += Double.parseDouble(cs1.substring(a + 2, cs1.length()));
                            break;
                        }
                    }

                    for (int i = 0; i < cs1.length(); i++) {
                        if (cs1.charAt(i) == '|') {
                            CODFORCOBRO = cs1.substring(0, i - 1);
                            break;
                        }
                    }

                }
            }
            IMPORTECOBRO = String.valueOf(ImpCob);
            SALDOCOBRO = IMPORTECOBRO;
        }
    }

    /**
     * Saves the receipt locally and, when Main.CONEX is 1, also sends it to the server one
     * statement at a time over JDBC, showing each SQLException as a toast. The server code is
     * max(CODCOBRANZA)+1, read before the inserts. A header row is inserted only when the server
     * has no row yet with that code and form code. After the server part the local receipt is
     * marked ENVIADO = 1 and printing is offered.
     */
    public void Grabar2_org(){
        // The button is re-enabled only by the location retry; after a save the activity ends
        // through imprimir or cancelar.
        guardar.setEnabled(false);
        // Only empty coordinate strings stop the save; the "..." placeholder passes this check and
        // is stored as it is.
        if (GPS_LONGITUD.equals("") || GPS_LATITUD.equals("")) {

            AlertDialog.Builder alerta = new AlertDialog.Builder(CobranzaDetalle.this);
            alerta.setTitle("Atención");
            alerta.setMessage("No se encuentra localizacion");
            alerta.setCancelable(false);

            // Reintentar only re-enables the button. The user saves again once a location listener
            // has filled in the coordinates.
            alerta.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    guardar.setEnabled(true);
                    Toast.makeText(getApplicationContext(), "Obteniendo Ubicación", Toast.LENGTH_SHORT).show();
                }
            });
            alerta.show();
        }
        else {
        // The exchange factor is loaded first because all four COTIZACION columns below copy it.
        traerCotizacion();
        // Fixed branch, user and company codes, written into every row of this receipt.
        CODSUCURSAL = "7";
        CODUSUARIO = "1";
        CODEMPRESA = "1";
        MON_CODMONEDA = CODMONEDA;
        MONEDARECIBO = MON_CODMONEDA;
        NUMCOMPROBANTE = NRORECIBO;
        TIPCOBRO = "1";
        FECHACOBRO = FECHACOB;
        TOTALDESCUENTO = "0";
        IMPORTERECIBO = importecobro;
        SALDORECIBO = "0";
        COTIZACION1 = cotizacion;
        COTIZACION2 = cotizacion;
        COTIZACION1MR = cotizacion;
        COTIZACION2MR = cotizacion;

        // FECGRA is the device's local time in day-month-year form with seconds.
        SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        FECGRA = sdf1.format(new Date());
        // For currency 7, vuelto is un-grouped when it is four characters or longer, so "10.000"
        // becomes "10000", while "-500" is kept as it is.
        if(CODMONEDA.equals("7")) {
            if (vuelto.getText().toString().length() < 4) {
                VUELTOMR = vuelto.getText().toString();
            } else {
                VUELTOMR = vuelto.getText().toString().replace(".","");
            }
        }
        else{
            VUELTOMR = vuelto.getText().toString();
        }
        FECHAPROCESO = FECHACOB;
        // ConexionBD is called before Main.CONEX is read; its return value is not kept here.
        Main.ConexionBD();

        // CONEX values 0 and 1 both save locally, and 1 also runs the server block further down.
        // Any other value saves nothing.
        if (Main.CONEX == 1 || Main.CONEX == 0) {
            SQLiteDatabase db = new AjerureSQLite(this.getApplicationContext()).getWritableDatabase();

            // The local code is the largest CODCOBRANZA plus one, or "1" for an empty table; a
            // maximum of 41 gives "42".
            Cursor c1 = db.rawQuery("select MAX(CODCOBRANZA) from COBRANZAS",null);
            if(c1.moveToFirst()) {
                if (c1.getString(0) != null) {
                    CODCOBRANZA = c1.getString(0);
                } else {
                    CODCOBRANZA = "0";
                }
                CODCOBRANZA = Integer.toString(Integer.parseInt(CODCOBRANZA) + 1);
            }
            c1.close();

            // CODFACTURACREDITO comes from the same query, so it equals CODCOBRANZA. It is used
            // for the CAJAFACTURASCREDITO row.
            Cursor c2 = db.rawQuery("select MAX(CODCOBRANZA) from COBRANZAS",null);
            if(c2.moveToFirst()) {
                if (c2.getString(0) != null) {
                    CODFACTURACREDITO = c2.getString(0);
                } else {
                    CODFACTURACREDITO = "0";
                }

                CODFACTURACREDITO = Integer.toString(Integer.parseInt(CODFACTURACREDITO) + 1);
            }
            c2.close();

            AjerureSQLite ayuda = new AjerureSQLite(this.getApplicationContext());
            int defn = 0;
            // Produces one header row per form code. Each display row is mapped to its form code
            // and amount, and a row is inserted only if the local table has none yet for this code
            // and form code. Several EFE rows therefore produce one row carrying the merged
            // efesave total.
            for(int x = 0; x<ListaDetalleMostrar.size(); x++){
                String linea = ListaDetalleMostrar.get(x);
                for(int i = 0;i<linea.length();i++){
                    if(linea.charAt(i) == '-'){
                        cobro = linea.substring(0,i-1);
                        break;
                    }
                }

                // The type is the text before the first '-' of the display row. Any type other
                // than EFE, NC, TAR and CHE takes the next GuardarDef entry, which relies on
                // GuardarDef listing those rows in the same order as the list.
                switch (cobro){
                    case "EFE":
                        IMPORTECOBRO = efesave[3];
                        SALDOCOBRO = efesave[3];
                        CODFORCOBRO = efesave[0];
                        break;
                    case "NC":
                        IMPORTECOBRO = ncsave[5];
                        SALDOCOBRO = ncsave[5];
                        CODFORCOBRO = ncsave[0];
                        break;
                    case "TAR":
                        IMPORTECOBRO = tarsave[5];
                        SALDOCOBRO = tarsave[5];
                        CODFORCOBRO = tarsave[0];
                        break;
                    case "CHE":
                        insertarTablaCobranza("CHE");
                        break;
                    default:
                        // defn counts the default rows seen so far, so the n-th such row reads the
                        // n-th GuardarDef entry.
                        String definido = GuardarDef.get(defn);
                        for(int q = 0;q<definido.length();q++){
                            if(definido.charAt(q) == '|'){
                                CODFORCOBRO = definido.substring(0,q-1);
                                break;
                            }
                        }

                        // The amount is the text after the last '|' and its space; for "A | B | C
                        // | D | 300" that is "300".
                        for(int z = definido.length()-1;z > 0;z--){
                            if(definido.charAt(z) == '|'){
                                IMPORTECOBRO = definido.substring(z+2,definido.length());
                                SALDOCOBRO = IMPORTECOBRO;
                                pos = z-1;
                                break;
                            }
                        }
                        defn++;
                        break;
                }

                // CODCOBRANZA and CODFORCOBRO are concatenated into the query, so both must be
                // numeric strings; only the presence of a first row is tested.
                if(db.rawQuery("SELECT CODCOBRANZA FROM COBRANZAS WHERE CODCOBRANZA = "+ CODCOBRANZA + " AND CODFORCOBRO = "+CODFORCOBRO,null).moveToFirst()){
                    existe_cob = 1;
                }else{
                    existe_cob = 0;
                }

                if(existe_cob == 0){
                    ayuda.InsertCobranzaCab(CODCOBRANZA, CODUSUARIO, CODEMPRESA, CODSUCURSAL, CODMONEDA, MON_CODMONEDA, MONEDARECIBO, CODCOMPROBANTE, CODCOBRADOR, CODCLIENTE, CODFORCOBRO, NUMCOMPROBANTE, String.valueOf(TIPCOBRO), String.valueOf(IMPORTECOBRO), String.valueOf(SALDOCOBRO),
                            FECHACOBRO, TOTALDESCUENTO, COTIZACION1, COTIZACION2, COTIZACION1MR, COTIZACION2MR, FECGRA, VUELTOMR, FECHAPROCESO, IMPORTERECIBO, SALDORECIBO, GPS_LATITUD, GPS_LONGITUD,"0");

                    // After each inserted header, the collector's last receipt number and the
                    // configuration's INICIOFACTURA are set to this receipt's number.
                    db.execSQL("UPDATE NUMERORECIBO SET ULTIMO = "+NRORECIBO+" WHERE CODCOBRADOR = "+CODCOBRADOR);
                    db.execSQL("UPDATE CONFIGURACION SET INICIOFACTURA = "+NRORECIBO);

                    ayuda.InsertCajaCredito(CODFACTURACREDITO, CODCOBRANZA, CODMONEDA, CODFORCOBRO);
                }
            }

            // Each selected installment lowers its FACTURACOBRAR balance by the paid amount and
            // gets a FACTURAAFECTADA row numbered max(CODAFECTADA)+1, read again for each
            // installment. The row carries whatever CODFORCOBRO the last processed line left.
            for(int j = 0; j<enviar.length; j++){

                Cursor c4 = db.rawQuery("select MAX(CODAFECTADA) from FACTURAAFECTADA",null);
                if(c4.moveToFirst()) {
                    if (c4.getString(0) != null) {
                        CODAFECTADA = c4.getString(0);
                    } else {
                        CODAFECTADA = "0";
                    }

                    CODAFECTADA = Integer.toString(Integer.parseInt(CODAFECTADA) + 1);
                }
                c4.close();

                // Installment strings have three " | " separated fields. For "15 | 2 | 30000", the
                // first '|' at index 3 gives CODVENTA1 "15" and pos 4. The next '|' at index 7
                // gives NROCUOTA "2" and pos 8. SALDOCUOTA is "30000", read from index 9. Null
                // slots in enviar are skipped, although a number is still read for them.
                String cs = enviar[j];
                if(cs != null){
                    for(int i = 0;i<cs.length();i++){
                        if(cs.charAt(i) == '|'){
                            pos = i+1;
                            CODVENTA1 = cs.substring(0,pos-2);
                            break;
                        }
                    }

                    for(int i = pos;i<cs.length();i++){
                        if(cs.charAt(i) == '|'){
                            NROCUOTA = cs.substring(pos+1,i-1);
                            pos = i+1;
                            break;
                        }
                    }
                    // When the string ends right after the second separator, SALDOCUOTA keeps its
                    // previous value.
                    if (pos<cs.length()){
                        SALDOCUOTA = cs.substring(pos+1,cs.length());
                    }

                    db.execSQL(" UPDATE FACTURACOBRAR SET SALDOCUOTA =  SALDOCUOTA - "+ SALDOCUOTA +" WHERE CODNUMEROCUOTA = " + NROCUOTA + " AND CODVENTA = " + CODVENTA1);
                    ayuda.InsertFacturaAfectada(CODAFECTADA, CODUSUARIO, CODEMPRESA, CODCOBRANZA, CODMONEDA, CODFORCOBRO, NROCUOTA, CODVENTA1, SALDOCUOTA, FECGRA);
                }
            }
            int indiceDef = 0;
            // DEFINIDOS rows are written only while defsave is non-null. Each GuardarDef entry
            // gets max(CODDEFINIDO)+1, read again for each entry.
            if(defsave != null) {
                for (int x = 0; x < GuardarDef.size(); x++) {

                    Cursor c5 = db.rawQuery("select MAX(CODDEFINIDO) from DEFINIDOS",null);
                    if(c5.moveToFirst()) {
                        if (c5.getString(0) != null) {
                            CODDEFINIDO = c5.getString(0);
                        } else {
                            CODDEFINIDO = "0";
                        }
                        CODDEFINIDO = Integer.toString(Integer.parseInt(CODDEFINIDO) + 1);
                    }


                    // Fields are taken from both ends: the form code before the first '|', the
                    // amount after the last '|', and DESDEFINIDO from two characters after the
                    // previous '|' up to pos-1.
                    String cs = GuardarDef.get(indiceDef);
                    for(int i = 0;i<cs.length();i++){
                        if(cs.charAt(i) == '|'){
                            CODFORCOBRO = cs.substring(0,i-1);
                            break;
                        }
                    }

                    for(int z = cs.length()-1;z > 0;z--){
                        if(cs.charAt(z) == '|'){
                            IMPORTECOBRO = cs.substring(z+2,cs.length());
                            pos = z-1;
                            break;
                        }
                    }

                    for(int a = pos;a>0;a--){
                        if(cs.charAt(a) == '|'){
                            DESDEFINIDO = cs.substring(a+2,pos-1);
                            // A description of "**" is stored as an empty string.
                            if(DESDEFINIDO.equals("**")){
                                DESDEFINIDO = "";
                            }
                            break;
                        }
                    }
                    indiceDef++;

                    ayuda.InsertDefinido(CODDEFINIDO, CODCOBRANZA, CODMONEDA, CODFORCOBRO, DESDEFINIDO, IMPORTECOBRO);
                    c5.close();
                }
            }

            // Each cheque string is walked separator by separator, with p as the cursor. Fields 1
            // and 6 are passed over without being stored.
            if(chequesave.size()>0){
                String CODFORMP = null,cs21,NROCHEQ = null,importe = null,NROBANCH = null,Fechavcto = null,lib= null,libid = null;
                int p = 0;
                for (int x = 0; x < chequesave.size(); x++) {
                    // campos: codforcobro | tipo | librador | banco | numero | vencimiento | ... | codlibrador | importe
                    cs21 = chequesave.get(x);
                    for(int a = cs21.length()-1;a > 0;a--){
                        if(cs21.charAt(a) == '|'){
                            importe = cs21.substring(a+2,cs21.length());
                            break;
                        }
                    }

                    for(int i = 0;i<cs21.length();i++){
                        if(cs21.charAt(i) == '|'){
                            CODFORMP = cs21.substring(0,i-1);
                            p = i+1;
                            break;
                        }
                    }

                    for(int z = p;z<cs21.length();z++){
                        if(cs21.charAt(z) == '|'){
                            p = z+1;
                            break;
                        }
                    }

                    for(int t = p;t<cs21.length();t++){
                        if(cs21.charAt(t) == '|'){
                            lib = cs21.substring(p+1,t-1);
                            p = t+1;
                            break;
                        }
                    }

                    for(int u = p;u<cs21.length();u++){
                        if(cs21.charAt(u) == '|'){
                            NROBANCH = cs21.substring(p+1,u-1);
                            p = u+1;
                            break;
                        }
                    }

                    for(int b = p;b<cs21.length();b++){
                        if(cs21.charAt(b) == '|'){
                            NROCHEQ = cs21.substring(p+1,b-1);
                            p = b+1;
                            break;
                        }
                    }

                    for(int c = p;c<cs21.length();c++){
                        if(cs21.charAt(c) == '|'){
                            Fechavcto = cs21.substring(p+1,c-1);
                            p = c+1;
                            break;
                        }
                    }

                    for(int d = p;d<cs21.length();d++){
                        if(cs21.charAt(d) == '|'){
                            p = d+1;
                            break;
                        }
                    }
                    for(int e = p;e<cs21.length();e++){
                        if(cs21.charAt(e) == '|'){
                            libid = cs21.substring(p+1,e-1);
                            break;
                        }
                    }

                    // Every cheque is attached to the local receipt code with the fixed branch,
                    // user and company values set above.
                    ayuda.InsertChequeRecibido(NROCHEQ, CODMONEDA, CODSUCURSAL, NROBANCH, CODCOBRANZA, CODMONEDA, CODFORMP, "1", CODUSUARIO, CODEMPRESA, Fechavcto, importe, COTIZACION1, COTIZACION2, FECGRA, lib, libid);
                }
            }

            // TAR and NC each add at most one row, taken from their single saved array.
            if (tarsave != null) {
                ayuda.InsertTarjeta(CODCOBRANZA, CODMONEDA, tarsave[0], tarsave[2], tarsave[3], tarsave[5], "0", CODMONEDA, COTIZACION1, COTIZACION2);
            }
            if (ncsave != null) {
                ayuda.InsertNotaCredito(CODCOBRANZA, CODMONEDA, ncsave[0], "9", ncsave[3], ncsave[5], "0", CODMONEDA, COTIZACION1, COTIZACION2);
            }

            db.close();
            ayuda.close();
            // Without a server (CONEX 0) the receipt stays local and the user is asked whether to
            // print. Either answer ends the activity through imprimir or cancelar.
            if (Main.CONEX == 0) {

                Toast.makeText(getApplicationContext(), "GUARDADO, SE ENVIARA DESPUES !", Toast.LENGTH_LONG).show();

                AlertDialog.Builder alerta = new AlertDialog.Builder(CobranzaDetalle.this);
                alerta.setTitle("Importante");
                alerta.setMessage("¿ Desea imprimir comprobante?");
                alerta.setCancelable(false);

                alerta.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        imprimir(CODCOBRANZA);
                    }
                });
                alerta.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        cancelar();
                    }
                });
                AlertDialog dialog = alerta.create();
                dialog.show();
            }
        }

        // Server path, run after the local save when CONEX is 1. Each table is written with its
        // own JDBC statement. Each SQLException is caught and shown as a toast, and the following
        // steps still run.
        if (Main.CONEX == 1) {
            try {
                // The server code is the server's largest CODCOBRANZA plus one, read once before
                // the loop. Integer.parseInt needs a non-null maximum, so this path expects at
                // least one row on the server.
                ResultSet rs = Main.ConexionBD().createStatement().executeQuery("select max(CODCOBRANZA) as MAXCOD  from COBRANZAS");
                if (rs.next()) {
                    CODCOBRANZAFINAL = String.valueOf(Integer.parseInt(rs.getString("MAXCOD")) + 1);
                }
                rs.close();

                // def indexes GuardarDef as in the local loop; ch counts CHE rows so that only the
                // first carries the summed cheque amount.
                int def = 0,ch=0;
                for(int x = 0; x<ListaDetalleMostrar.size(); x++){
                    String linea = ListaDetalleMostrar.get(x);
                    for(int i = 0;i<linea.length();i++){
                        if(linea.charAt(i) == '-'){
                            pos = i;
                            cobro = linea.substring(0,i-1);
                            break;
                        }
                    }

                    switch (cobro){
                        case "EFE":
                            IMPORTECOBRO = efesave[3];
                            SALDOCOBRO = efesave[3];
                            CODFORCOBRO = efesave[0];
                            break;
                        case "NC":
                            IMPORTECOBRO = ncsave[5];
                            SALDOCOBRO = ncsave[5];
                            CODFORCOBRO = ncsave[0];
                            break;
                        case "TAR":
                            IMPORTECOBRO = tarsave[5];
                            SALDOCOBRO = tarsave[5];
                            CODFORCOBRO = tarsave[0];
                            break;
                        case "CHE":
                            insertarTablaCobranzaServ("CHE",ch);
                            ch++;
                            break;
                        default:
                            String definido = GuardarDef.get(def);
                            for(int q = 0;q<definido.length();q++){
                                if(definido.charAt(q) == '|'){
                                    CODFORCOBRO = definido.substring(0,q-1);
                                    break;
                                }
                            }

                            for(int z = definido.length()-1;z > 0;z--){
                                if(definido.charAt(z) == '|'){
                                    IMPORTECOBRO = definido.substring(z+2,definido.length());
                                    SALDOCOBRO = IMPORTECOBRO;
                                    break;
                                }
                            }
                            def++;
                            break;
                    }

                    Statement S2 = Main.ConexionBD().createStatement();
                    // A row already on the server for this code and form code causes the line to
                    // be skipped. This is how repeated EFE rows and later CHE rows avoid duplicate
                    // headers.
                    ResultSet RS2 = S2.executeQuery("select (CODCOBRANZA) as EXISTE from COBRANZAS WHERE CODCOBRANZA = "+ CODCOBRANZAFINAL + " AND CODFORCOBRO = "+CODFORCOBRO);
                    int nuevo;
                    if (RS2.next()){nuevo = 0;}else{nuevo = 1;}
                    RS2.close();
                    S2.close();


                    if(nuevo == 1) {
                        // The header insert, the NUMERORECIBO update for this collector and
                        // voucher type, and the CAJAFACTURASCREDITO insert are sent as one
                        // multi-statement string. Text columns are quoted, and numeric ones are
                        // inserted without quotes.
                        consultaCobranza = "\n INSERT INTO COBRANZAS (CODCOBRANZA, \n" +
                                "CODUSUARIO, CODEMPRESA, CODSUCURSAL, CODMONEDA, MON_CODMONEDA, MONEDARECIBO, CODCOMPROBANTE, \n" +
                                "CODCOBRADOR, CODCLIENTE, CODFORCOBRO, NUMCOMPROBANTE, TIPCOBRO, IMPORTECOBRO, SALDOCOBRO, \n" +
                                "FECHACOBRO, TOTALDESCUENTO, COTIZACION1, COTIZACION2, COTIZACION1MR, COTIZACION2MR, FECGRA, \n" +
                                "VUELTOMR, FECHAPROCESO, IMPORTERECIBO, SALDORECIBO, GPS_LATITUD, GPS_LONGITUD) \n" +
                                " VALUES (" + CODCOBRANZAFINAL + "," + CODUSUARIO + "," + CODEMPRESA + "," + CODSUCURSAL + "," + CODMONEDA + "," + MON_CODMONEDA + "," + MONEDARECIBO + "," + CODCOMPROBANTE + "," +
                                CODCOBRADOR + "," + CODCLIENTE + "," + CODFORCOBRO + ",'" + NUMCOMPROBANTE + "'," + TIPCOBRO + "," + IMPORTECOBRO + "," + SALDOCOBRO + ",'" +
                                FECHACOBRO + "'," + TOTALDESCUENTO + "," + COTIZACION1 + "," + COTIZACION2 + "," + COTIZACION1MR + "," + COTIZACION2MR + ",'" + FECGRA +
                                "'," + VUELTOMR + ",'" + FECHAPROCESO + "'," + IMPORTERECIBO + "," + SALDORECIBO + ",'" + GPS_LATITUD + "','" + GPS_LONGITUD + "' )" +

                                "\n" +
                                "\n" +
                                "UPDATE NUMERORECIBO SET ULTIMO = " + NRORECIBO + " WHERE CODCOBRADOR = " + CODCOBRADOR + " AND CODCOMPROBANTE = " + CODCOMPROBANTE + "" +
                                "\n" +
                                "\n" +
                                "INSERT INTO CAJAFACTURASCREDITO ( CODCOBRANZA, MON_CODMONEDA, CODFORCOBRO) VALUES (" + CODCOBRANZAFINAL + "," + CODMONEDA + "," + CODFORCOBRO + ")";

                        PreparedStatement sb = Main.ConexionBD().prepareStatement(consultaCobranza);
                        sb.execute();
                        sb.close();
                    }
                }
            } catch (SQLException e) {
                Toast.makeText(this.getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
            }

            // Installments are sent with a T-SQL variable that takes its FACTURAAFECTADA number
            // from the server's own maximum. The balance update goes in the same string, and
            // FECGRA is refreshed for each installment.
            for (int j = 0; j < enviar.length; j++) {
                if (enviar[j] != null) {
                    String c6 = enviar[j];
                    for (int i = 0; i < c6.length(); i++) {
                        if (c6.charAt(i) == '|') {
                            pos = i + 1;
                            CODVENTA1 = c6.substring(0, pos - 2);
                            break;
                        }
                    }

                    for (int i = pos; i < c6.length(); i++) {
                        if (c6.charAt(i) == '|') {
                            NROCUOTA = c6.substring(pos + 1, i - 1);
                            pos = i + 1;
                            break;
                        }
                    }
                    if (pos < c6.length()) {
                        SALDOCUOTA = c6.substring(pos + 1, c6.length());
                    }

                    SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                    FECGRA = sdf2.format(new Date());

                    try {
                        consultaAfectada = "DECLARE @CODIGO AS NUMERIC(18) \n" +
                                "BEGIN \n" +
                                "       SET @CODIGO = (SELECT ISNULL(MAX(CODAFECTADA), 0) + 1 FROM FACTURAAFECTADA) \n" +
                                "END \n" +
                                "INSERT INTO FACTURAAFECTADA (CODAFECTADA,CODUSUARIO,CODEMPRESA, \n" +
                                "CODCOBRANZA,CODMONEDA,CODFORCOBRO,CODNUMEROCUOTA,CODVENTA,IMPORTE,FECGRA) VALUES (\n" +
                                "@CODIGO," + CODUSUARIO + "," + CODEMPRESA + "," + CODCOBRANZAFINAL + "," + CODMONEDA + "," + CODFORCOBRO + ", " + NROCUOTA + ", " + CODVENTA1 + ", " + SALDOCUOTA + ", '" + FECGRA + "')" +
                                "\n" +
                                "\n" +
                                "UPDATE FACTURACOBRAR SET SALDOCUOTA = SALDOCUOTA - " + SALDOCUOTA + " WHERE CODVENTA = " + CODVENTA1 + " AND CODNUMEROCUOTA = " + NROCUOTA + "";

                        PreparedStatement sb = Main.ConexionBD().prepareStatement(consultaAfectada);
                        sb.execute();
                        sb.close();
                        consultaAfectada = "";
                    } catch (SQLException e) {
                        Toast.makeText(this.getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                    }
                }

            }


            // Server DEFINIDOS rows are numbered by @CODIGOD from the server maximum at run time.
            // Single quotes in the description are doubled for the SQL literal, so a'b becomes
            // a''b.
            if(defsave != null) {
                int indiceDef = 0;
                try {
                for (int x = 0; x < GuardarDef.size(); x++) {
                    Statement s2 = Main.ConexionBD().createStatement();
                    ResultSet c7 = s2.executeQuery("select max(CODDEFINIDO) as MAXCOD from DEFINIDOS");
                    if (c7.next()) {
                        CODDEFINIDO = String.valueOf(Integer.parseInt(c7.getString("MAXCOD")) + 1);
                    }
                    s2.close();
                    c7.close();


                        String cs = GuardarDef.get(indiceDef);
                        for(int i = 0;i<cs.length();i++){
                            if(cs.charAt(i) == '|'){
                                CODFORCOBRO = cs.substring(0,i-1);
                                break;
                            }
                        }

                        for(int z = cs.length()-1;z > 0;z--){
                            if(cs.charAt(z) == '|'){
                                IMPORTEDEF = cs.substring(z+2,cs.length());
                                pos = z-1;
                                break;
                            }
                        }

                        for(int a = pos;a>0;a--){
                            if(cs.charAt(a) == '|'){
                                DESDEFINIDO = cs.substring(a+2,pos-1);
                                break;
                            }
                        }
                        indiceDef++;

                        // Rows with form code "12" get no DEFINIDOS row on the server, although
                        // the local loop above writes them.
                        if (CODFORCOBRO.equals("12")) {
                            continue;
                        }
                        consultaDefinido = "DECLARE @CODIGOD AS NUMERIC(18) \n" +
                                "BEGIN \n" +
                                "       SET @CODIGOD = (SELECT ISNULL(MAX(CODDEFINIDO), 0) + 1 FROM DEFINIDOS) \n" +
                                "END \n" +
                        "INSERT INTO DEFINIDOS (CODDEFINIDO,CODCOBRANZA,CODMONEDA,CODFORCOBRO,DESDEFINIDO) VALUES(@CODIGOD,"+CODCOBRANZAFINAL+","+CODMONEDA+","+CODFORCOBRO+",'"+String.valueOf(DESDEFINIDO).replace("'", "''")+"')";

                        PreparedStatement sb = Main.ConexionBD().prepareStatement(consultaDefinido);
                        sb.execute();
                        sb.close();
                    }
                } catch (SQLException e) {
                    Toast.makeText(this.getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                }
            }


            // Cheques are inserted with a parameterized statement, one execution per chequesave
            // entry, all under CODCOBRANZAFINAL.
            if(chequesave.size()>0){
                String CODFORMP = null,cs21,NROCHEQ = null,importe = null,NROBANCH = null,Fechavcto = null,lib= null,libid = null;
                int p = 0;
                try {
                    for (int x = 0; x < chequesave.size(); x++) {
                        cs21 = chequesave.get(x);
                        for(int a = cs21.length()-1;a > 0;a--){
                            if(cs21.charAt(a) == '|'){
                                importe = cs21.substring(a+2,cs21.length());
                                break;
                            }
                        }

                        for(int i = 0;i<cs21.length();i++){
                            if(cs21.charAt(i) == '|'){
                                CODFORMP = cs21.substring(0,i-1);
                                p = i+1;
                                break;
                            }
                        }

                        for(int z = p;z<cs21.length();z++){
                            if(cs21.charAt(z) == '|'){
                                p = z+1;
                                break;
                            }
                        }

                        for(int t = p;t<cs21.length();t++){
                            if(cs21.charAt(t) == '|'){
                                lib = cs21.substring(p+1,t-1);
                                p = t+1;
                                break;
                            }
                        }

                        for(int u = p;u<cs21.length();u++){
                            if(cs21.charAt(u) == '|'){
                                NROBANCH = cs21.substring(p+1,u-1);
                                p = u+1;
                                break;
                            }
                        }

                        for(int b = p;b<cs21.length();b++){
                            if(cs21.charAt(b) == '|'){
                                NROCHEQ = cs21.substring(p+1,b-1);
                                p = b+1;
                                break;
                            }
                        }

                        for(int c = p;c<cs21.length();c++){
                            if(cs21.charAt(c) == '|'){
                                Fechavcto = cs21.substring(p+1,c-1);
                                p = c+1;
                                break;
                            }
                        }

                        for(int d = p;d<cs21.length();d++){
                            if(cs21.charAt(d) == '|'){
                                p = d+1;
                                break;
                            }
                        }
                        for(int e = p;e<cs21.length();e++){
                            if(cs21.charAt(e) == '|'){
                                String valor = cs21.substring(p+1,e-1);
                                // A CODLIBRADOR field that reads "null" is bound as SQL NULL
                                // rather than as that text.
                                libid = valor.equals("null") ? null : valor;
                                break;
                            }
                        }
                        PreparedStatement sb = Main.ConexionBD().prepareStatement("INSERT INTO CHEQUERECIBIDO (NUMCHEQUE,CODMONEDA,CODSUCURSAL,CODBANCO,CODCOBRANZA,COB_CODMONEDA,CODFORCOBRO,CODESTADO,CODUSUARIO,CODEMPRESA, FECHAVCTO,IMPORTE, COTIZACION1, COTIZACION2, FECGRA, LIBRADOR, CODLIBRADOR) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                        sb.setString(1,NROCHEQ);
                        sb.setString(2,CODMONEDA);
                        sb.setString(3,CODSUCURSAL);
                        sb.setString(4,NROBANCH);
                        sb.setString(5,CODCOBRANZAFINAL);
                        sb.setString(6,CODMONEDA);
                        sb.setString(7,CODFORMP);
                        sb.setString(8,"1");
                        sb.setString(9,CODUSUARIO);
                        sb.setString(10,CODEMPRESA);
                        sb.setString(11,Fechavcto);
                        sb.setString(12,importe);
                        sb.setString(13,COTIZACION1);
                        sb.setString(14,COTIZACION2);
                        sb.setString(15,FECGRA);
                        sb.setString(16,lib);
                        sb.setString(17,libid);
                        sb.execute();
                        sb.close();
                    }
                } catch (SQLException e) {
                    Toast.makeText(this.getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                }
            }


            if(tarsave != null) {
                try {
                    // The TARJETA row takes form code, card code, card number and amount from
                    // tarsave indexes 0, 2, 3 and 5.
                    PreparedStatement sb = Main.ConexionBD().prepareStatement("INSERT INTO TARJETA (CODCOBRANZA,CODMONEDA,CODFORCOBRO,CODTARJETA,NUMTARJETA,IMPORTE,ESTADO,CODMONEDATAR,COTIZACION1, COTIZACION2) VALUES(?,?,?,?,?,?,?,?,?,?)");
                    sb.setString(1,CODCOBRANZAFINAL);
                    sb.setString(2,CODMONEDA);
                    sb.setString(3,tarsave[0]);
                    sb.setString(4,tarsave[2]);
                    sb.setString(5,tarsave[3]);
                    sb.setString(6,tarsave[5]);
                    sb.setString(7,"0");
                    sb.setString(8,CODMONEDA);
                    sb.setString(9,COTIZACION1);
                    sb.setString(10,COTIZACION2);
                    sb.execute();
                    sb.close();
                } catch (SQLException e) {
                    Toast.makeText(this.getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                }
            }

            if(ncsave != null) {
                try {
                    // The NOTACREDITO row takes form code, number and amount from ncsave indexes
                    // 0, 3 and 5, with a fixed CODCOMPROBANTE and a null CODDEVOLUCION.
                    PreparedStatement sb = Main.ConexionBD().prepareStatement("INSERT INTO NOTACREDITO (CODCOBRANZA,CODMONEDA,CODFORCOBRO,CODCOMPROBANTE,NUMNOTACREDITO,IMPORTE,ESTADO,CODMONEDANC,COTIZACION1, COTIZACION2, CODDEVOLUCION) VALUES(?,?,?,?,?,?,?,?,?,?,?)");
                    sb.setString(1,CODCOBRANZAFINAL);
                    sb.setString(2,CODMONEDA);
                    sb.setString(3,ncsave[0]);
                    sb.setString(4,"9");
                    sb.setString(5,ncsave[3]);
                    sb.setString(6,ncsave[5]);
                    sb.setString(7,"0");
                    sb.setString(8,CODMONEDA);
                    sb.setString(9,COTIZACION1);
                    sb.setString(10,COTIZACION2);
                    sb.setString(11,null);
                    sb.execute();
                    sb.close();
                } catch (SQLException e) {
                    Toast.makeText(this.getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                }
            }
            AjerureSQLite ayuda = new AjerureSQLite(this.getApplicationContext());
            SQLiteDatabase db = ayuda.getWritableDatabase();
            // Runs after all server steps whatever their toasts reported, and marks the local
            // receipt by its local code.
            db.execSQL("UPDATE COBRANZAS SET ENVIADO = 1 WHERE CODCOBRANZA = "+CODCOBRANZA);
            db.close();
            ayuda.close();

            Toast.makeText(getApplicationContext(), "COBRANZA ENVIADA Y GUARDADA", Toast.LENGTH_LONG).show();
            // Removing the adapter empties the list shown behind the print prompt.
            carrito.setAdapter(null);
            AlertDialog.Builder alerta = new AlertDialog.Builder(CobranzaDetalle.this);
            alerta.setTitle("Importante");
            alerta.setMessage("¿ Desea imprimir comprobante?");
            alerta.setCancelable(false);

            alerta.setPositiveButton("SI", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Printing uses the local code, not CODCOBRANZAFINAL.
                    imprimir(CODCOBRANZA);
                }
            });
            alerta.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    cancelar();
                }
            });
            AlertDialog dialog = alerta.create();
            dialog.show();
            return;
        }
        }
    }

    /**
     * Performs the same local save as Grabar2_org, but lets the server choose the receipt code.
     * Each line is sent as its own T-SQL batch. For the first line the batch computes
     * max(CODCOBRANZA)+1, picks again if that code is taken, and returns it as MAXCOD. That code
     * is kept in CODCOBRANZAFINAL for the later lines and for the installment, DEFINIDOS, cheque,
     * card and note inserts. Installment rows are sent only once a server code is known.
     */
    public void Grabar2_PLAY(){
        guardar.setEnabled(false);
        if (GPS_LONGITUD.equals("") || GPS_LATITUD.equals("")) {

            AlertDialog.Builder alerta = new AlertDialog.Builder(CobranzaDetalle.this);
            alerta.setTitle("Atención");
            alerta.setMessage("No se encuentra localizacion");
            alerta.setCancelable(false);

            alerta.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    guardar.setEnabled(true);
                    Toast.makeText(getApplicationContext(), "Obteniendo Ubicación", Toast.LENGTH_SHORT).show();
                }
            });
            alerta.show();
        }
        else {
        // Same preparation as Grabar2_org: exchange factor, fixed codes, timestamp and change
        // text.
        traerCotizacion();
        CODSUCURSAL = "7";
        CODUSUARIO = "1";
        CODEMPRESA = "1";
        MON_CODMONEDA = CODMONEDA;
        MONEDARECIBO = MON_CODMONEDA;
        NUMCOMPROBANTE = NRORECIBO;
        TIPCOBRO = "1";
        FECHACOBRO = FECHACOB;
        TOTALDESCUENTO = "0";
        IMPORTERECIBO = importecobro;
        SALDORECIBO = "0";
        COTIZACION1 = cotizacion;
        COTIZACION2 = cotizacion;
        COTIZACION1MR = cotizacion;
        COTIZACION2MR = cotizacion;

        SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        FECGRA = sdf1.format(new Date());
        if(CODMONEDA.equals("7")) {
            if (vuelto.getText().toString().length() < 4) {
                VUELTOMR = vuelto.getText().toString();
            } else {
                VUELTOMR = vuelto.getText().toString().replace(".","");
            }
        }
        else{
            VUELTOMR = vuelto.getText().toString();
        }
        FECHAPROCESO = FECHACOB;
        Main.ConexionBD();

        // Local part, identical in order and rules to the local part of Grabar2_org.
        if (Main.CONEX == 1 || Main.CONEX == 0) {
            SQLiteDatabase db = new AjerureSQLite(this.getApplicationContext()).getWritableDatabase();

            Cursor c1 = db.rawQuery("select MAX(CODCOBRANZA) from COBRANZAS",null);
            if(c1.moveToFirst()) {
                if (c1.getString(0) != null) {
                    CODCOBRANZA = c1.getString(0);
                } else {
                    CODCOBRANZA = "0";
                }
                CODCOBRANZA = Integer.toString(Integer.parseInt(CODCOBRANZA) + 1);
            }
            c1.close();

            Cursor c2 = db.rawQuery("select MAX(CODCOBRANZA) from COBRANZAS",null);
            if(c2.moveToFirst()) {
                if (c2.getString(0) != null) {
                    CODFACTURACREDITO = c2.getString(0);
                } else {
                    CODFACTURACREDITO = "0";
                }

                CODFACTURACREDITO = Integer.toString(Integer.parseInt(CODFACTURACREDITO) + 1);
            }
            c2.close();

            AjerureSQLite ayuda = new AjerureSQLite(this.getApplicationContext());
            int defn = 0;
            // One local header row per form code, skipped when that code and form code already
            // exist locally.
            for(int x = 0; x<ListaDetalleMostrar.size(); x++){
                String linea = ListaDetalleMostrar.get(x);
                for(int i = 0;i<linea.length();i++){
                    if(linea.charAt(i) == '-'){
                        cobro = linea.substring(0,i-1);
                        break;
                    }
                }

                switch (cobro){
                    case "EFE":
                        IMPORTECOBRO = efesave[3];
                        SALDOCOBRO = efesave[3];
                        CODFORCOBRO = efesave[0];
                        break;
                    case "NC":
                        IMPORTECOBRO = ncsave[5];
                        SALDOCOBRO = ncsave[5];
                        CODFORCOBRO = ncsave[0];
                        break;
                    case "TAR":
                        IMPORTECOBRO = tarsave[5];
                        SALDOCOBRO = tarsave[5];
                        CODFORCOBRO = tarsave[0];
                        break;
                    case "CHE":
                        // For CHE the first cheque row carries the summed amount; later ones find
                        // the existing row and add nothing.
                        insertarTablaCobranza("CHE");
                        break;
                    default:
                        String definido = GuardarDef.get(defn);
                        for(int q = 0;q<definido.length();q++){
                            if(definido.charAt(q) == '|'){
                                CODFORCOBRO = definido.substring(0,q-1);
                                break;
                            }
                        }

                        for(int z = definido.length()-1;z > 0;z--){
                            if(definido.charAt(z) == '|'){
                                IMPORTECOBRO = definido.substring(z+2,definido.length());
                                SALDOCOBRO = IMPORTECOBRO;
                                pos = z-1;
                                break;
                            }
                        }
                        defn++;
                        break;
                }

                if(db.rawQuery("SELECT CODCOBRANZA FROM COBRANZAS WHERE CODCOBRANZA = "+ CODCOBRANZA + " AND CODFORCOBRO = "+CODFORCOBRO,null).moveToFirst()){
                    existe_cob = 1;
                }else{
                    existe_cob = 0;
                }

                if(existe_cob == 0){
                    ayuda.InsertCobranzaCab(CODCOBRANZA, CODUSUARIO, CODEMPRESA, CODSUCURSAL, CODMONEDA, MON_CODMONEDA, MONEDARECIBO, CODCOMPROBANTE, CODCOBRADOR, CODCLIENTE, CODFORCOBRO, NUMCOMPROBANTE, String.valueOf(TIPCOBRO), String.valueOf(IMPORTECOBRO), String.valueOf(SALDOCOBRO),
                            FECHACOBRO, TOTALDESCUENTO, COTIZACION1, COTIZACION2, COTIZACION1MR, COTIZACION2MR, FECGRA, VUELTOMR, FECHAPROCESO, IMPORTERECIBO, SALDORECIBO, GPS_LATITUD, GPS_LONGITUD,"0");

                    db.execSQL("UPDATE NUMERORECIBO SET ULTIMO = "+NRORECIBO+" WHERE CODCOBRADOR = "+CODCOBRADOR);
                    db.execSQL("UPDATE CONFIGURACION SET INICIOFACTURA = "+NRORECIBO);

                    ayuda.InsertCajaCredito(CODFACTURACREDITO, CODCOBRANZA, CODMONEDA, CODFORCOBRO);
                }
            }

            // Installment balances are lowered and FACTURAAFECTADA rows added, with the last
            // line's CODFORCOBRO.
            for(int j = 0; j<enviar.length; j++){

                Cursor c4 = db.rawQuery("select MAX(CODAFECTADA) from FACTURAAFECTADA",null);
                if(c4.moveToFirst()) {
                    if (c4.getString(0) != null) {
                        CODAFECTADA = c4.getString(0);
                    } else {
                        CODAFECTADA = "0";
                    }

                    CODAFECTADA = Integer.toString(Integer.parseInt(CODAFECTADA) + 1);
                }
                c4.close();

                String cs = enviar[j];
                if(cs != null){
                    for(int i = 0;i<cs.length();i++){
                        if(cs.charAt(i) == '|'){
                            pos = i+1;
                            CODVENTA1 = cs.substring(0,pos-2);
                            break;
                        }
                    }

                    for(int i = pos;i<cs.length();i++){
                        if(cs.charAt(i) == '|'){
                            NROCUOTA = cs.substring(pos+1,i-1);
                            pos = i+1;
                            break;
                        }
                    }
                    if (pos<cs.length()){
                        SALDOCUOTA = cs.substring(pos+1,cs.length());
                    }

                    db.execSQL(" UPDATE FACTURACOBRAR SET SALDOCUOTA =  SALDOCUOTA - "+ SALDOCUOTA +" WHERE CODNUMEROCUOTA = " + NROCUOTA + " AND CODVENTA = " + CODVENTA1);
                    ayuda.InsertFacturaAfectada(CODAFECTADA, CODUSUARIO, CODEMPRESA, CODCOBRANZA, CODMONEDA, CODFORCOBRO, NROCUOTA, CODVENTA1, SALDOCUOTA, FECGRA);
                }
            }
            int indiceDef = 0;
            if(defsave != null) {
                for (int x = 0; x < GuardarDef.size(); x++) {

                    Cursor c5 = db.rawQuery("select MAX(CODDEFINIDO) from DEFINIDOS",null);
                    if(c5.moveToFirst()) {
                        if (c5.getString(0) != null) {
                            CODDEFINIDO = c5.getString(0);
                        } else {
                            CODDEFINIDO = "0";
                        }
                        CODDEFINIDO = Integer.toString(Integer.parseInt(CODDEFINIDO) + 1);
                    }


                    String cs = GuardarDef.get(indiceDef);
                    for(int i = 0;i<cs.length();i++){
                        if(cs.charAt(i) == '|'){
                            CODFORCOBRO = cs.substring(0,i-1);
                            break;
                        }
                    }

                    for(int z = cs.length()-1;z > 0;z--){
                        if(cs.charAt(z) == '|'){
                            IMPORTECOBRO = cs.substring(z+2,cs.length());
                            pos = z-1;
                            break;
                        }
                    }

                    for(int a = pos;a>0;a--){
                        if(cs.charAt(a) == '|'){
                            DESDEFINIDO = cs.substring(a+2,pos-1);
                            if(DESDEFINIDO.equals("**")){
                                DESDEFINIDO = "";
                            }
                            break;
                        }
                    }
                    indiceDef++;

                    ayuda.InsertDefinido(CODDEFINIDO, CODCOBRANZA, CODMONEDA, CODFORCOBRO, DESDEFINIDO, IMPORTECOBRO);
                    c5.close();
                }
            }

            // Local cheque rows, split with the same separator walk as in Grabar2_org.
            if(chequesave.size()>0){
                String CODFORMP = null,cs21,NROCHEQ = null,importe = null,NROBANCH = null,Fechavcto = null,lib= null,libid = null;
                int p = 0;
                for (int x = 0; x < chequesave.size(); x++) {
                    cs21 = chequesave.get(x);
                    for(int a = cs21.length()-1;a > 0;a--){
                        if(cs21.charAt(a) == '|'){
                            importe = cs21.substring(a+2,cs21.length());
                            break;
                        }
                    }

                    for(int i = 0;i<cs21.length();i++){
                        if(cs21.charAt(i) == '|'){
                            CODFORMP = cs21.substring(0,i-1);
                            p = i+1;
                            break;
                        }
                    }

                    for(int z = p;z<cs21.length();z++){
                        if(cs21.charAt(z) == '|'){
                            p = z+1;
                            break;
                        }
                    }

                    for(int t = p;t<cs21.length();t++){
                        if(cs21.charAt(t) == '|'){
                            lib = cs21.substring(p+1,t-1);
                            p = t+1;
                            break;
                        }
                    }

                    for(int u = p;u<cs21.length();u++){
                        if(cs21.charAt(u) == '|'){
                            NROBANCH = cs21.substring(p+1,u-1);
                            p = u+1;
                            break;
                        }
                    }

                    for(int b = p;b<cs21.length();b++){
                        if(cs21.charAt(b) == '|'){
                            NROCHEQ = cs21.substring(p+1,b-1);
                            p = b+1;
                            break;
                        }
                    }

                    for(int c = p;c<cs21.length();c++){
                        if(cs21.charAt(c) == '|'){
                            Fechavcto = cs21.substring(p+1,c-1);
                            p = c+1;
                            break;
                        }
                    }

                    for(int d = p;d<cs21.length();d++){
                        if(cs21.charAt(d) == '|'){
                            p = d+1;
                            break;
                        }
                    }
                    for(int e = p;e<cs21.length();e++){
                        if(cs21.charAt(e) == '|'){
                            libid = cs21.substring(p+1,e-1);
                            break;
                        }
                    }

                    ayuda.InsertChequeRecibido(NROCHEQ, CODMONEDA, CODSUCURSAL, NROBANCH, CODCOBRANZA, CODMONEDA, CODFORMP, "1", CODUSUARIO, CODEMPRESA, Fechavcto, importe, COTIZACION1, COTIZACION2, FECGRA, lib, libid);
                }
            }

            if (tarsave != null) {
                ayuda.InsertTarjeta(CODCOBRANZA, CODMONEDA, tarsave[0], tarsave[2], tarsave[3], tarsave[5], "0", CODMONEDA, COTIZACION1, COTIZACION2);
            }
            if (ncsave != null) {
                ayuda.InsertNotaCredito(CODCOBRANZA, CODMONEDA, ncsave[0], "9", ncsave[3], ncsave[5], "0", CODMONEDA, COTIZACION1, COTIZACION2);
            }

            db.close();
            ayuda.close();
            if (Main.CONEX == 0) {

                Toast.makeText(getApplicationContext(), "GUARDADO, SE ENVIARA DESPUES !", Toast.LENGTH_LONG).show();

                AlertDialog.Builder alerta = new AlertDialog.Builder(CobranzaDetalle.this);
                alerta.setTitle("Importante");
                alerta.setMessage("¿ Desea imprimir comprobante?");
                alerta.setCancelable(false);

                alerta.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        imprimir(CODCOBRANZA);
                    }
                });
                alerta.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        cancelar();
                    }
                });
                AlertDialog dialog = alerta.create();
                dialog.show();
            }
        }

        // Server path for CONEX 1; CODCOBRANZAFINAL is not read from the server beforehand,
        // because the first line's batch supplies it.
        if (Main.CONEX == 1) {
            try {
                // def indexes GuardarDef in list order, and ch makes only the first CHE row sum
                // the cheques.
                int def = 0,ch=0;
                for(int x = 0; x<ListaDetalleMostrar.size(); x++){
                    String linea = ListaDetalleMostrar.get(x);
                    for(int i = 0;i<linea.length();i++){
                        if(linea.charAt(i) == '-'){
                            pos = i;
                            cobro = linea.substring(0,i-1);
                            break;
                        }
                    }

                    switch (cobro){
                        case "EFE":
                            IMPORTECOBRO = efesave[3];
                            SALDOCOBRO = efesave[3];
                            CODFORCOBRO = efesave[0];
                            break;
                        case "NC":
                            IMPORTECOBRO = ncsave[5];
                            SALDOCOBRO = ncsave[5];
                            CODFORCOBRO = ncsave[0];
                            break;
                        case "TAR":
                            IMPORTECOBRO = tarsave[5];
                            SALDOCOBRO = tarsave[5];
                            CODFORCOBRO = tarsave[0];
                            break;
                        case "CHE":
                            insertarTablaCobranzaServ("CHE",ch);
                            ch++;
                            break;
                        default:
                            String definido = GuardarDef.get(def);
                            for(int q = 0;q<definido.length();q++){
                                if(definido.charAt(q) == '|'){
                                    CODFORCOBRO = definido.substring(0,q-1);
                                    break;
                                }
                            }

                            for(int z = definido.length()-1;z > 0;z--){
                                if(definido.charAt(z) == '|'){
                                    IMPORTECOBRO = definido.substring(z+2,definido.length());
                                    SALDOCOBRO = IMPORTECOBRO;
                                    break;
                                }
                            }
                            def++;
                            break;
                    }

                    // La primera forma de cobro genera el código; las siguientes reutilizan CODCOBRANZAFINAL
                    consultaCobranza = "DECLARE @CODIGO AS NUMERIC(18), @EXISTE AS NUMERIC(18), @NUMERO AS NUMERIC(5), @PCHEQUE AS NUMERIC(18) \n" +
                            "BEGIN\n" +
                            (x == 0 ? "\tSET @CODIGO = (SELECT ISNULL(MAX(CODCOBRANZA), 0) + 1 FROM COBRANZAS) \n" : "\tSET @CODIGO = " + CODCOBRANZAFINAL + " \n") +
                            "\tSET @EXISTE = (SELECT ISNULL(MAX(CODCOBRANZA),0) FROM COBRANZAS WHERE CODCOBRANZA = @CODIGO)\n" +
                            "\tSET @NUMERO = " + x + "\n" +
                            "END \n" +
                            "IF @NUMERO = 0 BEGIN \n" +
                            " \tIF @EXISTE > 0 BEGIN\n" +
                            "\t\tSET @CODIGO = (SELECT ISNULL(MAX(CODCOBRANZA), 0) + 1 FROM COBRANZAS)\n" +
                            "\tEND \n" +
                            "END \n" +
                            "IF @NUMERO <> 0 BEGIN\n" +
                            "\tSET @PCHEQUE = (SELECT COUNT(CODCOBRANZA) FROM COBRANZAS WHERE CODCOBRANZA = @CODIGO AND CODFORCOBRO = " + CODFORCOBRO + ")\n" +
                            "END ELSE BEGIN\n" +
                            "\tSET @PCHEQUE = 0\n" +
                            "END";
                    // Each line inserts only when @PCHEQUE is 0. That holds for the first line,
                    // which sets it to 0. Later lines count rows for @CODIGO and their own form
                    // code, so a second CHE or EFE row, with its "0.0" or repeated amount, adds
                    // nothing.
                    consultaCobranza += "\n IF @PCHEQUE = 0 BEGIN \n INSERT INTO COBRANZAS (CODCOBRANZA, \n" +
                            "CODUSUARIO, CODEMPRESA, CODSUCURSAL, CODMONEDA, MON_CODMONEDA, MONEDARECIBO, CODCOMPROBANTE, \n" +
                            "CODCOBRADOR, CODCLIENTE, CODFORCOBRO, NUMCOMPROBANTE, TIPCOBRO, IMPORTECOBRO, SALDOCOBRO, \n" +
                            "FECHACOBRO, TOTALDESCUENTO, COTIZACION1, COTIZACION2, COTIZACION1MR, COTIZACION2MR, FECGRA, \n" +
                            "VUELTOMR, FECHAPROCESO, IMPORTERECIBO, SALDORECIBO, GPS_LATITUD, GPS_LONGITUD) \n" +
                            " VALUES (@CODIGO," + CODUSUARIO + "," + CODEMPRESA + "," + CODSUCURSAL + "," + CODMONEDA + "," + MON_CODMONEDA + "," + MONEDARECIBO + "," + CODCOMPROBANTE + "," +
                            CODCOBRADOR + "," + CODCLIENTE + "," + CODFORCOBRO + ",'" + NUMCOMPROBANTE + "'," + TIPCOBRO + "," + IMPORTECOBRO + "," + SALDOCOBRO + ",'" +
                            FECHACOBRO + "'," + TOTALDESCUENTO + "," + COTIZACION1 + "," + COTIZACION2 + "," + COTIZACION1MR + "," + COTIZACION2MR + ",'" + FECGRA +
                            "'," + VUELTOMR + ",'" + FECHAPROCESO + "'," + IMPORTERECIBO + "," + SALDORECIBO + ",'" + GPS_LATITUD + "','" + GPS_LONGITUD + "' )" +
                            "\n" +
                            "\n" +
                            "UPDATE NUMERORECIBO SET ULTIMO = " + NRORECIBO + " WHERE CODCOBRADOR = " + CODCOBRADOR + " AND CODCOMPROBANTE = " + CODCOMPROBANTE +
                            "\n" +
                            "\n" +
                            "INSERT INTO CAJAFACTURASCREDITO ( CODCOBRANZA, MON_CODMONEDA, CODFORCOBRO) VALUES (@CODIGO," + CODMONEDA + "," + CODFORCOBRO + ")" +
                            "\nEND SELECT @CODIGO AS MAXCOD, @NUMERO AS CANTIDAD";

                    // The batch ends with a SELECT, so executeQuery receives MAXCOD and CANTIDAD
                    // as its result set.
                    Statement S2 = Main.ConexionBD().createStatement();
                    ResultSet RS2 = S2.executeQuery(consultaCobranza);
                    // CANTIDAD echoes the line index. Only the first line's reply, with CANTIDAD
                    // 0, sets CODCOBRANZAFINAL, and ban_cob keeps the value from the last reply
                    // read.
                    if (RS2.next() && (ban_cob = RS2.getInt("CANTIDAD")) == 0) {
                        CODCOBRANZAFINAL = RS2.getString("MAXCOD");
                    }
                    RS2.close();
                    S2.close();
                }
            } catch (SQLException e) {
                Toast.makeText(this.getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
            }

            for (int j = 0; j < enviar.length; j++) {
                if (enviar[j] != null) {
                    String c6 = enviar[j];
                    for (int i = 0; i < c6.length(); i++) {
                        if (c6.charAt(i) == '|') {
                            pos = i + 1;
                            CODVENTA1 = c6.substring(0, pos - 2);
                            break;
                        }
                    }

                    for (int i = pos; i < c6.length(); i++) {
                        if (c6.charAt(i) == '|') {
                            NROCUOTA = c6.substring(pos + 1, i - 1);
                            pos = i + 1;
                            break;
                        }
                    }
                    if (pos < c6.length()) {
                        SALDOCUOTA = c6.substring(pos + 1, c6.length());
                    }

                    SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                    FECGRA = sdf2.format(new Date());

                    // While CODCOBRANZAFINAL is still null, installment rows are not sent.
                    if(CODCOBRANZAFINAL != null){
                        try {
                            consultaAfectada = "DECLARE @CODIGO AS NUMERIC(18) \n" +
                                    "BEGIN \n" +
                                    "       SET @CODIGO = (SELECT ISNULL(MAX(CODAFECTADA), 0) + 1 FROM FACTURAAFECTADA) \n" +
                                    "END \n" +
                                    "INSERT INTO FACTURAAFECTADA (CODAFECTADA,CODUSUARIO,CODEMPRESA, \n" +
                                    "CODCOBRANZA,CODMONEDA,CODFORCOBRO,CODNUMEROCUOTA,CODVENTA,IMPORTE,FECGRA) VALUES (\n" +
                                    "@CODIGO," + CODUSUARIO + "," + CODEMPRESA + "," + CODCOBRANZAFINAL + "," + CODMONEDA + "," + CODFORCOBRO + ", " + NROCUOTA + ", " + CODVENTA1 + ", " + SALDOCUOTA + ", '" + FECGRA + "')" +
                                    "\n" +
                                    "\n" +
                                    "UPDATE FACTURACOBRAR SET SALDOCUOTA = SALDOCUOTA - " + SALDOCUOTA + " WHERE CODVENTA = " + CODVENTA1 + " AND CODNUMEROCUOTA = " + NROCUOTA + "";

                            PreparedStatement sb = Main.ConexionBD().prepareStatement(consultaAfectada);
                            sb.execute();
                            sb.close();
                            consultaAfectada = "";
                        } catch (SQLException e) {
                            Toast.makeText(this.getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                        }
                    }
                }

            }


            // DEFINIDOS on the server, skipping form code "12", numbered by @CODIGOD and linked to
            // CODCOBRANZAFINAL.
            if(defsave != null) {
                int indiceDef = 0;
                try {
                for (int x = 0; x < GuardarDef.size(); x++) {
                    Statement s2 = Main.ConexionBD().createStatement();
                    ResultSet c7 = s2.executeQuery("select max(CODDEFINIDO) as MAXCOD from DEFINIDOS");
                    if (c7.next()) {
                        CODDEFINIDO = String.valueOf(Integer.parseInt(c7.getString("MAXCOD")) + 1);
                    }
                    s2.close();
                    c7.close();


                        String cs = GuardarDef.get(indiceDef);
                        for(int i = 0;i<cs.length();i++){
                            if(cs.charAt(i) == '|'){
                                CODFORCOBRO = cs.substring(0,i-1);
                                break;
                            }
                        }

                        for(int z = cs.length()-1;z > 0;z--){
                            if(cs.charAt(z) == '|'){
                                IMPORTEDEF = cs.substring(z+2,cs.length());
                                pos = z-1;
                                break;
                            }
                        }

                        for(int a = pos;a>0;a--){
                            if(cs.charAt(a) == '|'){
                                DESDEFINIDO = cs.substring(a+2,pos-1);
                                break;
                            }
                        }
                        indiceDef++;

                        // Rows with form code "12" are passed over on the server here too.
                        if (CODFORCOBRO.equals("12")) {
                            continue;
                        }
                        consultaDefinido = "DECLARE @CODIGOD AS NUMERIC(18) \n" +
                                "BEGIN \n" +
                                "       SET @CODIGOD = (SELECT ISNULL(MAX(CODDEFINIDO), 0) + 1 FROM DEFINIDOS) \n" +
                                "END \n" +
                        "INSERT INTO DEFINIDOS (CODDEFINIDO,CODCOBRANZA,CODMONEDA,CODFORCOBRO,DESDEFINIDO) VALUES(@CODIGOD,"+CODCOBRANZAFINAL+","+CODMONEDA+","+CODFORCOBRO+",'"+String.valueOf(DESDEFINIDO).replace("'", "''")+"')";

                        PreparedStatement sb = Main.ConexionBD().prepareStatement(consultaDefinido);
                        sb.execute();
                        sb.close();
                    }
                } catch (SQLException e) {
                    Toast.makeText(this.getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                }
            }


            // Cheques use the same parameterized insert as Grabar2_org, with "null" bound as SQL
            // NULL.
            if(chequesave.size()>0){
                String CODFORMP = null,cs21,NROCHEQ = null,importe = null,NROBANCH = null,Fechavcto = null,lib= null,libid = null;
                int p = 0;
                try {
                    for (int x = 0; x < chequesave.size(); x++) {
                        cs21 = chequesave.get(x);
                        for(int a = cs21.length()-1;a > 0;a--){
                            if(cs21.charAt(a) == '|'){
                                importe = cs21.substring(a+2,cs21.length());
                                break;
                            }
                        }

                        for(int i = 0;i<cs21.length();i++){
                            if(cs21.charAt(i) == '|'){
                                CODFORMP = cs21.substring(0,i-1);
                                p = i+1;
                                break;
                            }
                        }

                        for(int z = p;z<cs21.length();z++){
                            if(cs21.charAt(z) == '|'){
                                p = z+1;
                                break;
                            }
                        }

                        for(int t = p;t<cs21.length();t++){
                            if(cs21.charAt(t) == '|'){
                                lib = cs21.substring(p+1,t-1);
                                p = t+1;
                                break;
                            }
                        }

                        for(int u = p;u<cs21.length();u++){
                            if(cs21.charAt(u) == '|'){
                                NROBANCH = cs21.substring(p+1,u-1);
                                p = u+1;
                                break;
                            }
                        }

                        for(int b = p;b<cs21.length();b++){
                            if(cs21.charAt(b) == '|'){
                                NROCHEQ = cs21.substring(p+1,b-1);
                                p = b+1;
                                break;
                            }
                        }

                        for(int c = p;c<cs21.length();c++){
                            if(cs21.charAt(c) == '|'){
                                Fechavcto = cs21.substring(p+1,c-1);
                                p = c+1;
                                break;
                            }
                        }

                        for(int d = p;d<cs21.length();d++){
                            if(cs21.charAt(d) == '|'){
                                p = d+1;
                                break;
                            }
                        }
                        for(int e = p;e<cs21.length();e++){
                            if(cs21.charAt(e) == '|'){
                                String valor = cs21.substring(p+1,e-1);
                                libid = valor.equals("null") ? null : valor;
                                break;
                            }
                        }
                        PreparedStatement sb = Main.ConexionBD().prepareStatement("INSERT INTO CHEQUERECIBIDO (NUMCHEQUE,CODMONEDA,CODSUCURSAL,CODBANCO,CODCOBRANZA,COB_CODMONEDA,CODFORCOBRO,CODESTADO,CODUSUARIO,CODEMPRESA, FECHAVCTO,IMPORTE, COTIZACION1, COTIZACION2, FECGRA, LIBRADOR, CODLIBRADOR) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                        sb.setString(1,NROCHEQ);
                        sb.setString(2,CODMONEDA);
                        sb.setString(3,CODSUCURSAL);
                        sb.setString(4,NROBANCH);
                        sb.setString(5,CODCOBRANZAFINAL);
                        sb.setString(6,CODMONEDA);
                        sb.setString(7,CODFORMP);
                        sb.setString(8,"1");
                        sb.setString(9,CODUSUARIO);
                        sb.setString(10,CODEMPRESA);
                        sb.setString(11,Fechavcto);
                        sb.setString(12,importe);
                        sb.setString(13,COTIZACION1);
                        sb.setString(14,COTIZACION2);
                        sb.setString(15,FECGRA);
                        sb.setString(16,lib);
                        sb.setString(17,libid);
                        sb.execute();
                        sb.close();
                    }
                } catch (SQLException e) {
                    Toast.makeText(this.getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                }
            }


            // TARJETA and NOTACREDITO rows follow, under the server code obtained from the first
            // line.
            if(tarsave != null) {
                try {
                    PreparedStatement sb = Main.ConexionBD().prepareStatement("INSERT INTO TARJETA (CODCOBRANZA,CODMONEDA,CODFORCOBRO,CODTARJETA,NUMTARJETA,IMPORTE,ESTADO,CODMONEDATAR,COTIZACION1, COTIZACION2) VALUES(?,?,?,?,?,?,?,?,?,?)");
                    sb.setString(1,CODCOBRANZAFINAL);
                    sb.setString(2,CODMONEDA);
                    sb.setString(3,tarsave[0]);
                    sb.setString(4,tarsave[2]);
                    sb.setString(5,tarsave[3]);
                    sb.setString(6,tarsave[5]);
                    sb.setString(7,"0");
                    sb.setString(8,CODMONEDA);
                    sb.setString(9,COTIZACION1);
                    sb.setString(10,COTIZACION2);
                    sb.execute();
                    sb.close();
                } catch (SQLException e) {
                    Toast.makeText(this.getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                }
            }

            if(ncsave != null) {
                try {
                    PreparedStatement sb = Main.ConexionBD().prepareStatement("INSERT INTO NOTACREDITO (CODCOBRANZA,CODMONEDA,CODFORCOBRO,CODCOMPROBANTE,NUMNOTACREDITO,IMPORTE,ESTADO,CODMONEDANC,COTIZACION1, COTIZACION2, CODDEVOLUCION) VALUES(?,?,?,?,?,?,?,?,?,?,?)");
                    sb.setString(1,CODCOBRANZAFINAL);
                    sb.setString(2,CODMONEDA);
                    sb.setString(3,ncsave[0]);
                    sb.setString(4,"9");
                    sb.setString(5,ncsave[3]);
                    sb.setString(6,ncsave[5]);
                    sb.setString(7,"0");
                    sb.setString(8,CODMONEDA);
                    sb.setString(9,COTIZACION1);
                    sb.setString(10,COTIZACION2);
                    sb.setString(11,null);
                    sb.execute();
                    sb.close();
                } catch (SQLException e) {
                    Toast.makeText(this.getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                }
            }
            AjerureSQLite ayuda = new AjerureSQLite(this.getApplicationContext());
            SQLiteDatabase db = ayuda.getWritableDatabase();
            // The local receipt is marked as sent by its local code once the server steps have
            // run.
            db.execSQL("UPDATE COBRANZAS SET ENVIADO = 1 WHERE CODCOBRANZA = "+CODCOBRANZA);
            db.close();
            ayuda.close();

            Toast.makeText(getApplicationContext(), "COBRANZA ENVIADA Y GUARDADA", Toast.LENGTH_LONG).show();
            carrito.setAdapter(null);
            AlertDialog.Builder alerta = new AlertDialog.Builder(CobranzaDetalle.this);
            alerta.setTitle("Importante");
            alerta.setMessage("¿ Desea imprimir comprobante?");
            alerta.setCancelable(false);

            alerta.setPositiveButton("SI", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    imprimir(CODCOBRANZA);
                }
            });
            alerta.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    cancelar();
                }
            });
            AlertDialog dialog = alerta.create();
            dialog.show();
            return;
        }
        }
    }

    public void Grabar2(){
        guardar.setEnabled(false);
        if (GPS_LONGITUD.equals("") || GPS_LATITUD.equals("")) {

            AlertDialog.Builder alerta = new AlertDialog.Builder(CobranzaDetalle.this);
            alerta.setTitle("Atención");
            alerta.setMessage("No se encuentra localizacion");
            alerta.setCancelable(false);

            alerta.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    guardar.setEnabled(true);
                    Toast.makeText(getApplicationContext(), "Obteniendo Ubicación", Toast.LENGTH_SHORT).show();
                }
            });
            alerta.show();
        }
        else {

        // The exchange factor is loaded before the COTIZACION fields copy it.
        traerCotizacion();
        CODSUCURSAL = "7";
        CODUSUARIO = "1";
        CODEMPRESA = "1";
        MON_CODMONEDA = CODMONEDA;
        MONEDARECIBO = MON_CODMONEDA;
        NUMCOMPROBANTE = NRORECIBO;
        TIPCOBRO = "1";
        FECHACOBRO = FECHACOB;
        TOTALDESCUENTO = "0";
        IMPORTERECIBO = importecobro;
        SALDORECIBO = "0";
        // VUELTOCHE goes only into the server header insert; a form code "12" row changes it to
        // "2" there.
        VUELTOCHE = "0";
        COTIZACION1 = cotizacion;
        COTIZACION2 = cotizacion;
        COTIZACION1MR = cotizacion;
        COTIZACION2MR = cotizacion;

        SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        FECGRA = sdf1.format(new Date());
        // For currency 7, dot grouping is removed from vuelto texts of four or more characters, so
        // "10.000" becomes "10000".
        if(CODMONEDA.equals("7")) {
            if (vuelto.getText().toString().length() < 4) {
                VUELTOMR = vuelto.getText().toString();
            } else {
                VUELTOMR = vuelto.getText().toString().replace(".","");
            }
        }
        else{
            // For other currencies commas are removed, so "1,250.5" becomes "1250.5".
            VUELTOMR = vuelto.getText().toString().replace(",","");
        }
        FECHAPROCESO = FECHACOB;
        // ConexionBD is called before Main.CONEX is read below.
        Main.ConexionBD();

        if (Main.CONEX == 1 || Main.CONEX == 0) {
            SQLiteDatabase db = new AjerureSQLite(this.getApplicationContext()).getWritableDatabase();

            // The local code is the largest local CODCOBRANZA plus one, or "1" when the table is
            // empty; CODFACTURACREDITO is read the same way and matches it.
            Cursor c1 = db.rawQuery("select MAX(CODCOBRANZA) from COBRANZAS",null);
            if(c1.moveToFirst()) {
                if (c1.getString(0) != null) {
                    CODCOBRANZA = c1.getString(0);
                } else {
                    CODCOBRANZA = "0";
                }
                CODCOBRANZA = Integer.toString(Integer.parseInt(CODCOBRANZA) + 1);
            }
            c1.close();

            Cursor c2 = db.rawQuery("select MAX(CODCOBRANZA) from COBRANZAS",null);
            if(c2.moveToFirst()) {
                if (c2.getString(0) != null) {
                    CODFACTURACREDITO = c2.getString(0);
                } else {
                    CODFACTURACREDITO = "0";
                }

                CODFACTURACREDITO = Integer.toString(Integer.parseInt(CODFACTURACREDITO) + 1);
            }
            c2.close();

            AjerureSQLite ayuda = new AjerureSQLite(this.getApplicationContext());
            int defn = 0;
            // One local header row per form code, as in the other save methods; EFE rows share the
            // merged efesave total.
            for(int x = 0; x<ListaDetalleMostrar.size(); x++){
                String linea = ListaDetalleMostrar.get(x);
                for(int i = 0;i<linea.length();i++){
                    if(linea.charAt(i) == '-'){
                        cobro = linea.substring(0,i-1);
                        break;
                    }
                }

                switch (cobro){
                    case "EFE":
                        IMPORTECOBRO = efesave[3];
                        SALDOCOBRO = efesave[3];
                        CODFORCOBRO = efesave[0];
                        break;
                    case "NC":
                        IMPORTECOBRO = ncsave[5];
                        SALDOCOBRO = ncsave[5];
                        CODFORCOBRO = ncsave[0];
                        break;
                    case "TAR":
                        IMPORTECOBRO = tarsave[5];
                        SALDOCOBRO = tarsave[5];
                        CODFORCOBRO = tarsave[0];
                        break;
                    case "CHE":
                        insertarTablaCobranza("CHE");
                        break;
                    default:
                        String definido = GuardarDef.get(defn);
                        for(int q = 0;q<definido.length();q++){
                            if(definido.charAt(q) == '|'){
                                CODFORCOBRO = definido.substring(0,q-1);
                                break;
                            }
                        }

                        // A form code "12" row sets chequeAnt and TOTALDESCUENTO to "2". Both keep
                        // that value for the header rows of every later line in this save, since
                        // TOTALDESCUENTO is reset to "0" only at the start.
                        if(CODFORCOBRO.equals("12")){
                            chequeAnt = "2";
                            TOTALDESCUENTO = "2";
                        }

                        // The amount is the text after the last '|'; pos is set to the space
                        // before it.
                        for(int z = definido.length()-1;z > 0;z--){
                            if(definido.charAt(z) == '|'){
                                IMPORTECOBRO = definido.substring(z+2,definido.length());
                                SALDOCOBRO = IMPORTECOBRO;
                                pos = z-1;
                                break;
                            }
                        }
                        defn++;
                        break;
                }

                // The code and form code pair decides whether a local header row is written for
                // this line.
                if(db.rawQuery("SELECT CODCOBRANZA FROM COBRANZAS WHERE CODCOBRANZA = "+ CODCOBRANZA + " AND CODFORCOBRO = "+CODFORCOBRO,null).moveToFirst()){
                    existe_cob = 1;
                }else{
                    existe_cob = 0;
                }

                if(existe_cob == 0){
                    ayuda.InsertCobranzaCab(CODCOBRANZA, CODUSUARIO, CODEMPRESA, CODSUCURSAL, CODMONEDA, MON_CODMONEDA, MONEDARECIBO, CODCOMPROBANTE, CODCOBRADOR, CODCLIENTE, CODFORCOBRO, NUMCOMPROBANTE, String.valueOf(TIPCOBRO), String.valueOf(IMPORTECOBRO), String.valueOf(SALDOCOBRO),
                            FECHACOBRO, TOTALDESCUENTO, COTIZACION1, COTIZACION2, COTIZACION1MR, COTIZACION2MR, FECGRA, VUELTOMR, FECHAPROCESO, IMPORTERECIBO, SALDORECIBO, GPS_LATITUD, GPS_LONGITUD,"0");

                    // After each inserted header, NUMERORECIBO and CONFIGURACION take this
                    // receipt's number.
                    db.execSQL("UPDATE NUMERORECIBO SET ULTIMO = "+NRORECIBO+" WHERE CODCOBRADOR = "+CODCOBRADOR);
                    db.execSQL("UPDATE CONFIGURACION SET INICIOFACTURA = "+NRORECIBO);

                    ayuda.InsertCajaCredito(CODFACTURACREDITO, CODCOBRANZA, CODMONEDA, CODFORCOBRO);
                }
            }

            // One FACTURAAFECTADA row per selected installment, numbered from the local maximum
            // read for each one.
            for(int j = 0; j<enviar.length; j++){

                Cursor c4 = db.rawQuery("select MAX(CODAFECTADA) from FACTURAAFECTADA",null);
                if(c4.moveToFirst()) {
                    if (c4.getString(0) != null) {
                        CODAFECTADA = c4.getString(0);
                    } else {
                        CODAFECTADA = "0";
                    }

                    CODAFECTADA = Integer.toString(Integer.parseInt(CODAFECTADA) + 1);
                }
                c4.close();

                String cs = enviar[j];
                if(cs != null){
                    for(int i = 0;i<cs.length();i++){
                        if(cs.charAt(i) == '|'){
                            pos = i+1;
                            CODVENTA1 = cs.substring(0,pos-2);
                            break;
                        }
                    }

                    for(int i = pos;i<cs.length();i++){
                        if(cs.charAt(i) == '|'){
                            NROCUOTA = cs.substring(pos+1,i-1);
                            pos = i+1;
                            break;
                        }
                    }
                    if (pos<cs.length()){
                        SALDOCUOTA = cs.substring(pos+1,cs.length());
                    }

                    // The balance update depends on SALDOCUOTA's separators. A comma is removed
                    // before the value goes into the SQL text. A value with a dot, or with neither
                    // separator, is used unchanged.
                    if(SALDOCUOTA.contains(",")){
                        db.execSQL(" UPDATE FACTURACOBRAR SET SALDOCUOTA =  SALDOCUOTA - "+ SALDOCUOTA.replace(",","") +" WHERE CODNUMEROCUOTA = " + NROCUOTA + " AND CODVENTA = " + CODVENTA1);
                    }
                    if (SALDOCUOTA.contains(".")){
                        db.execSQL(" UPDATE FACTURACOBRAR SET SALDOCUOTA =  SALDOCUOTA - "+ SALDOCUOTA +" WHERE CODNUMEROCUOTA = " + NROCUOTA + " AND CODVENTA = " + CODVENTA1);
                    }

                    if(!SALDOCUOTA.contains(".") && !SALDOCUOTA.contains(",")){
                        db.execSQL(" UPDATE FACTURACOBRAR SET SALDOCUOTA =  SALDOCUOTA - "+ SALDOCUOTA +"  WHERE CODNUMEROCUOTA = " + NROCUOTA + " AND CODVENTA = " + CODVENTA1);
                    }

                    // FACTURAAFECTADA receives SALDOCUOTA as parsed, with any comma still in it.
                    ayuda.InsertFacturaAfectada(CODAFECTADA, CODUSUARIO, CODEMPRESA, CODCOBRANZA, CODMONEDA, CODFORCOBRO, NROCUOTA, CODVENTA1, SALDOCUOTA, FECGRA);
                }
            }
            int indiceDef = 0;
            // DEFINIDOS rows are written locally only while defsave is non-null, one per
            // GuardarDef entry.
            if(defsave != null) {
                for (int x = 0; x < GuardarDef.size(); x++) {

                    Cursor c5 = db.rawQuery("select MAX(CODDEFINIDO) from DEFINIDOS",null);
                    if(c5.moveToFirst()) {
                        if (c5.getString(0) != null) {
                            CODDEFINIDO = c5.getString(0);
                        } else {
                            CODDEFINIDO = "0";
                        }
                        CODDEFINIDO = Integer.toString(Integer.parseInt(CODDEFINIDO) + 1);
                    }


                    String cs = GuardarDef.get(indiceDef);
                    for(int i = 0;i<cs.length();i++){
                        if(cs.charAt(i) == '|'){
                            CODFORCOBRO = cs.substring(0,i-1);
                            break;
                        }
                    }

                    for(int z = cs.length()-1;z > 0;z--){
                        if(cs.charAt(z) == '|'){
                            IMPORTECOBRO = cs.substring(z+2,cs.length());
                            pos = z-1;
                            break;
                        }
                    }

                    for(int a = pos;a>0;a--){
                        if(cs.charAt(a) == '|'){
                            // Here the description runs up to pos. For "A | B | C | desc | 300",
                            // the last '|' at index 17 sets pos to 16, the previous '|' at index
                            // 10 starts the text at index 12, and DESDEFINIDO becomes "desc".
                            DESDEFINIDO = cs.substring(a+2,pos);
                            if(DESDEFINIDO.equals("**")){
                                DESDEFINIDO = "";
                            }
                            break;
                        }
                    }
                    indiceDef++;

                    // Rows with form code "12" are stored locally here, unlike on the server.
                    ayuda.InsertDefinido(CODDEFINIDO, CODCOBRANZA, CODMONEDA, CODFORCOBRO, DESDEFINIDO, IMPORTECOBRO);
                    c5.close();
                }
            }

            // Local cheque rows, split field by field from each chequesave string.
            if(chequesave.size()>0){
                String CODFORMP = null,cs21,NROCHEQ = null,importe = null,NROBANCH = null,Fechavcto = null,lib= null,libid = null;
                int p = 0;
                for (int x = 0; x < chequesave.size(); x++) {
                    cs21 = chequesave.get(x);
                    for(int a = cs21.length()-1;a > 0;a--){
                        if(cs21.charAt(a) == '|'){
                            importe = cs21.substring(a+2,cs21.length());
                            break;
                        }
                    }

                    for(int i = 0;i<cs21.length();i++){
                        if(cs21.charAt(i) == '|'){
                            CODFORMP = cs21.substring(0,i-1);
                            p = i+1;
                            break;
                        }
                    }

                    for(int z = p;z<cs21.length();z++){
                        if(cs21.charAt(z) == '|'){
                            p = z+1;
                            break;
                        }
                    }

                    for(int t = p;t<cs21.length();t++){
                        if(cs21.charAt(t) == '|'){
                            lib = cs21.substring(p+1,t-1);
                            p = t+1;
                            break;
                        }
                    }

                    for(int u = p;u<cs21.length();u++){
                        if(cs21.charAt(u) == '|'){
                            NROBANCH = cs21.substring(p+1,u-1);
                            p = u+1;
                            break;
                        }
                    }

                    for(int b = p;b<cs21.length();b++){
                        if(cs21.charAt(b) == '|'){
                            NROCHEQ = cs21.substring(p+1,b-1);
                            p = b+1;
                            break;
                        }
                    }

                    for(int c = p;c<cs21.length();c++){
                        if(cs21.charAt(c) == '|'){
                            Fechavcto = cs21.substring(p+1,c-1);
                            p = c+1;
                            break;
                        }
                    }

                    for(int d = p;d<cs21.length();d++){
                        if(cs21.charAt(d) == '|'){
                            p = d+1;
                            break;
                        }
                    }
                    for(int e = p;e<cs21.length();e++){
                        if(cs21.charAt(e) == '|'){
                            libid = cs21.substring(p+1,e-1);
                            break;
                        }
                    }

                    ayuda.InsertChequeRecibido(NROCHEQ, CODMONEDA, CODSUCURSAL, NROBANCH, CODCOBRANZA, CODMONEDA, CODFORMP, "1", CODUSUARIO, CODEMPRESA, Fechavcto, importe, COTIZACION1, COTIZACION2, FECGRA, lib, libid);
                }
            }

            // TAR and NC each add at most one local row, taken from their saved arrays.
            if (tarsave != null) {
                ayuda.InsertTarjeta(CODCOBRANZA, CODMONEDA, tarsave[0], tarsave[2], tarsave[3], tarsave[5], "0", CODMONEDA, COTIZACION1, COTIZACION2);
            }
            if (ncsave != null) {
                ayuda.InsertNotaCredito(CODCOBRANZA, CODMONEDA, ncsave[0], "9", ncsave[3], ncsave[5], "0", CODMONEDA, COTIZACION1, COTIZACION2);
            }

            db.close();
            ayuda.close();
            // Without a server the receipt stays local, and the print prompt ends the activity
            // either way.
            if (Main.CONEX == 0) {

                    Toast.makeText(getApplicationContext(), "GUARDADO, SE ENVIARA DESPUES !", Toast.LENGTH_LONG).show();


                AlertDialog.Builder alerta = new AlertDialog.Builder(CobranzaDetalle.this);
                alerta.setTitle("Importante");
                alerta.setMessage("¿ Desea imprimir comprobante?");
                alerta.setCancelable(false);

                alerta.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        imprimir(CODCOBRANZA);
                    }
                });
                alerta.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        cancelar();
                    }
                });
                AlertDialog dialog = alerta.create();
                dialog.show();
            }
        }

            // Runs after the local save when CONEX is 1; none of the statements below is executed
            // in this method.
            if (Main.CONEX == 1) {

                // Se arma un único lote T-SQL transaccional que envía EnviarCobranzaService
                try {
                    // consultaCobranza is appended to for each line, so it is cleared first; every
                    // other piece below is reset before use for the same reason.
                    consultaCobranza = "";
                    // def indexes GuardarDef in list order, and ch makes only the first CHE row
                    // sum the cheques.
                    int def = 0,ch=0;
                    for(int x = 0; x<ListaDetalleMostrar.size(); x++){
                        String linea = ListaDetalleMostrar.get(x);
                        for(int i = 0;i<linea.length();i++){
                            if(linea.charAt(i) == '-'){
                                pos = i;
                                cobro = linea.substring(0,i-1);
                                break;
                            }
                        }

                        switch (cobro){
                            case "EFE":
                                IMPORTECOBRO = efesave[3];
                                SALDOCOBRO = efesave[3];
                                CODFORCOBRO = efesave[0];
                                break;
                            case "NC":
                                IMPORTECOBRO = ncsave[5];
                                SALDOCOBRO = ncsave[5];
                                CODFORCOBRO = ncsave[0];
                                break;
                            case "TAR":
                                IMPORTECOBRO = tarsave[5];
                                SALDOCOBRO = tarsave[5];
                                CODFORCOBRO = tarsave[0];
                                break;
                            case "CHE":
                                insertarTablaCobranzaServ("CHE",ch);
                                ch++;
                                break;
                            default:
                                String definido = GuardarDef.get(def);
                                for(int q = 0;q<definido.length();q++){
                                    if(definido.charAt(q) == '|'){
                                        CODFORCOBRO = definido.substring(0,q-1);
                                        break;
                                    }
                                }

                                // In the batch, a form code "12" row sets VUELTOCHE to "2",
                                // whereas the local part set TOTALDESCUENTO. The value stays for
                                // the headers of later lines.
                                if(CODFORCOBRO.equals("12")){
                                    chequeAnt = "2";
                                    VUELTOCHE = "2";
                                }

                                for(int z = definido.length()-1;z > 0;z--){
                                    if(definido.charAt(z) == '|'){
                                        IMPORTECOBRO = definido.substring(z+2,definido.length());
                                        SALDOCOBRO = IMPORTECOBRO;
                                        break;
                                    }
                                }
                                def++;
                                break;
                        }

                        String inicio, condicion;
                        // The first line opens the TRY block and the transaction and declares the
                        // shared variables. It sets @CODIGO to the server maximum plus one and
                        // reads @EXISTENUM, which is the receipt number if it is already on the
                        // server and '0' otherwise. Its condition opens an IF block that stays
                        // open through every later piece until sqlCommit's END ELSE, so an
                        // existing receipt number skips the whole receipt.
                        if (x == 0) {
                            inicio = "BEGIN TRY \n BEGIN TRANSACTION CobranzaMovil \n DECLARE @CODIGO AS NUMERIC(18), @EXISTE AS NUMERIC(18), @NUMERO AS NUMERIC(5), @PCHEQUE AS NUMERIC(18), @EXISTENUM AS CHAR(20) \n" +
                                    "BEGIN\n" +
                                    "\tSET @CODIGO = (SELECT ISNULL(MAX(CODCOBRANZA), 0) + 1 FROM COBRANZAS) \n" +
                                    "\tSET @EXISTENUM = (SELECT ISNULL(RTRIM(MAX(NUMCOMPROBANTE)),'0') FROM COBRANZAS WHERE NUMCOMPROBANTE = '" + NUMCOMPROBANTE + "') \n";
                            condicion = "IF @EXISTENUM = '0' BEGIN \n";
                        } else {
                            // Later lines keep @CODIGO from the first line; the assignment sits
                            // inside a SQL comment, so only @EXISTE and @NUMERO are refreshed.
                            inicio = "BEGIN\n\t/*SET @CODIGO = */ \n";
                            condicion = "";
                        }
                        // For the first line, @EXISTE re-checks @CODIGO and picks max plus one
                        // again if it is taken. For later lines, @PCHEQUE counts existing rows
                        // with @CODIGO and the line's form code.
                        consultaCobranza += inicio +
                                "\tSET @EXISTE = (SELECT ISNULL(MAX(CODCOBRANZA),0) FROM COBRANZAS WHERE CODCOBRANZA = @CODIGO)\n" +
                                "\tSET @NUMERO = " + x + "\n" +
                                "END \n" +
                                condicion +
                                "IF @NUMERO = 0 BEGIN \n" +
                                " \tIF @EXISTE > 0 BEGIN\n" +
                                "\t\tSET @CODIGO = (SELECT ISNULL(MAX(CODCOBRANZA), 0) + 1 FROM COBRANZAS)\n" +
                                "\tEND \n" +
                                "END \n" +
                                "IF @NUMERO <> 0 BEGIN\n" +
                                "\tSET @PCHEQUE = (SELECT COUNT(CODCOBRANZA) FROM COBRANZAS WHERE CODCOBRANZA = @CODIGO AND CODFORCOBRO = " + CODFORCOBRO + ")\n" +
                                "END ELSE BEGIN\n" +
                                "\tSET @PCHEQUE = 0\n" +
                                "END";

                        // Each line's header insert, receipt-number update and CAJAFACTURASCREDITO
                        // insert run only when @PCHEQUE is 0. The header also carries VUELTOCHE.
                        consultaCobranza += "\n IF @PCHEQUE = 0 BEGIN \n INSERT INTO COBRANZAS (CODCOBRANZA, \n" +
                                "CODUSUARIO, CODEMPRESA, CODSUCURSAL, CODMONEDA, MON_CODMONEDA, MONEDARECIBO, CODCOMPROBANTE, \n" +
                                "CODCOBRADOR, CODCLIENTE, CODFORCOBRO, NUMCOMPROBANTE, TIPCOBRO, IMPORTECOBRO, SALDOCOBRO, \n" +
                                "FECHACOBRO, TOTALDESCUENTO, COTIZACION1, COTIZACION2, COTIZACION1MR, COTIZACION2MR, FECGRA, \n" +
                                "VUELTOMR, FECHAPROCESO, IMPORTERECIBO, SALDORECIBO, GPS_LATITUD, GPS_LONGITUD, VUELTOCHE) \n" +
                                " VALUES (@CODIGO," + CODUSUARIO + "," + CODEMPRESA + "," + CODSUCURSAL + "," + CODMONEDA + "," + MON_CODMONEDA + "," + MONEDARECIBO + "," + CODCOMPROBANTE + "," +
                                CODCOBRADOR + "," + CODCLIENTE + "," + CODFORCOBRO + ",'" + NUMCOMPROBANTE + "'," + TIPCOBRO + "," + IMPORTECOBRO + "," + SALDOCOBRO + ",'" +
                                FECHACOBRO + "'," + TOTALDESCUENTO + "," + COTIZACION1 + "," + COTIZACION2 + "," + COTIZACION1MR + "," + COTIZACION2MR + ",'" + FECGRA +
                                "'," + VUELTOMR + ",'" + FECHAPROCESO + "'," + IMPORTERECIBO + "," + SALDORECIBO + ",'" + GPS_LATITUD + "','" + GPS_LONGITUD +"',"+ VUELTOCHE + " )" +
                                "\n" +
                                "\n" +
                                "UPDATE NUMERORECIBO SET ULTIMO = " + NRORECIBO + " WHERE CODCOBRADOR = " + CODCOBRADOR + " AND CODCOMPROBANTE = " + CODCOMPROBANTE + "" +
                                "\n" +
                                "\n" +
                                "INSERT INTO CAJAFACTURASCREDITO ( CODCOBRANZA, MON_CODMONEDA, CODFORCOBRO) VALUES (@CODIGO," + CODMONEDA + "," + CODFORCOBRO + ")\nEND  \n";
                    }

                } catch (Exception e) {
                    Toast.makeText(this.getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                }

                consultaAfectada = "";
                // Each selected installment adds its FACTURAAFECTADA insert and balance update to
                // the batch, with the split described for the local loop.
                for(int j = 0; j<enviar.length; j++){


                    if (enviar[j] != null) {
                        String c6 = enviar[j];
                        for (int i = 0; i < c6.length(); i++) {
                            if (c6.charAt(i) == '|') {
                                pos = i + 1;
                                CODVENTA1 = c6.substring(0, pos - 2);
                                break;
                            }
                        }

                        for (int i = pos; i < c6.length(); i++) {
                            if (c6.charAt(i) == '|') {
                                NROCUOTA = c6.substring(pos + 1, i - 1);
                                pos = i + 1;
                                break;
                            }
                        }
                        if (pos < c6.length()) {
                            SALDOCUOTA = c6.substring(pos + 1, c6.length());
                        }

                        SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                        FECGRA = sdf2.format(new Date());

                        try {
                            // Each installment declares its own @CODIGOAF variable with its index
                            // appended, because a T-SQL batch cannot declare the same name twice.
                            // All these rows point at @CODIGO.
                            consultaAfectada += "\n" +
                                    " DECLARE @CODIGOAF"+j+" AS NUMERIC(18) \n" +
                                    "BEGIN \n" +
                                    "       SET @CODIGOAF"+j+" = (SELECT ISNULL(MAX(CODAFECTADA), 0) + 1 FROM FACTURAAFECTADA) \n" +
                                    "END \n" +
                                    "INSERT INTO FACTURAAFECTADA (CODAFECTADA,CODUSUARIO,CODEMPRESA, \n" +
                                    "CODCOBRANZA,CODMONEDA,CODFORCOBRO,CODNUMEROCUOTA,CODVENTA,IMPORTE,FECGRA) VALUES (\n" +
                                    "@CODIGOAF"+j+"," + CODUSUARIO + "," + CODEMPRESA + ",@CODIGO," + CODMONEDA + "," + CODFORCOBRO + ", " + NROCUOTA + ", " + CODVENTA1 + ", " + SALDOCUOTA + ", '" + FECGRA + "')" +
                                    "\n" +
                                    "\n" +
                                    "UPDATE FACTURACOBRAR SET SALDOCUOTA = SALDOCUOTA - " + SALDOCUOTA + " WHERE CODVENTA = " + CODVENTA1 + " AND CODNUMEROCUOTA = " + NROCUOTA + "\n";
                        } catch (Exception e) {
                            Toast.makeText(this.getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                        }
                    }
                }


                consultaDefinido = "";
                // Server DEFINIDOS text is built only while defsave is non-null, and rows with
                // form code "12" are skipped.
                if(defsave != null) {
                    int indiceDef = 0;
                    try {
                        for (int x = 0; x < GuardarDef.size(); x++) {
                            String cs = GuardarDef.get(indiceDef);
                            for(int i = 0;i<cs.length();i++){
                                if(cs.charAt(i) == '|'){
                                    CODFORCOBRO = cs.substring(0,i-1);
                                    break;
                                }
                            }

                            for(int z = cs.length()-1;z > 0;z--){
                                if(cs.charAt(z) == '|'){
                                    IMPORTEDEF = cs.substring(z+2,cs.length());
                                    pos = z-1;
                                    break;
                                }
                            }

                            for(int a = pos;a>0;a--){
                                if(cs.charAt(a) == '|'){
                                    // The description runs up to pos, as in the local loop of this
                                    // method.
                                    DESDEFINIDO = cs.substring(a+2,pos);
                                    break;
                                }
                            }
                            indiceDef++;

                            if (CODFORCOBRO.equals("12")) {
                                continue;
                            }
                            // Each DEFINIDOS row is numbered from the server maximum at run time
                            // and linked to @CODIGO, with quotes in the description doubled.
                            consultaDefinido +=
                                    "\n DECLARE @CODIGOD AS NUMERIC(18) \n" +
                                            "BEGIN \n" +
                                            "       SET @CODIGOD = (SELECT ISNULL(MAX(CODDEFINIDO), 0) + 1 FROM DEFINIDOS) \n" +
                                            "END \n" +
                                            "INSERT INTO DEFINIDOS (CODDEFINIDO,CODCOBRANZA,CODMONEDA,CODFORCOBRO,DESDEFINIDO) VALUES(@CODIGOD,@CODIGO,"+CODMONEDA+","+CODFORCOBRO+",'"+String.valueOf(DESDEFINIDO).replace("'", "''")+"') \n";
                        }
                    } catch (Exception e) {
                        Toast.makeText(this.getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                    }
                }



                sqlCheque="";
                // Cheques are checked against the server and added to the batch one by one.
                if(chequesave.size()>0){
                    String CODFORMP = null,cs21,NROCHEQ = null,importe = null,NROBANCH = null,Fechavcto = null,lib= null,libid = null;
                    int p = 0;
                    try {
                        for (int x = 0; x < chequesave.size(); x++) {
                            cs21 = chequesave.get(x);
                            for(int a = cs21.length()-1;a > 0;a--){
                                if(cs21.charAt(a) == '|'){
                                    importe = cs21.substring(a+2,cs21.length());
                                    break;
                                }
                            }

                            for(int i = 0;i<cs21.length();i++){
                                if(cs21.charAt(i) == '|'){
                                    CODFORMP = cs21.substring(0,i-1);
                                    p = i+1;
                                    break;
                                }
                            }

                            for(int z = p;z<cs21.length();z++){
                                if(cs21.charAt(z) == '|'){
                                    p = z+1;
                                    break;
                                }
                            }

                            for(int t = p;t<cs21.length();t++){
                                if(cs21.charAt(t) == '|'){
                                    lib = cs21.substring(p+1,t-1);
                                    p = t+1;
                                    break;
                                }
                            }

                            for(int u = p;u<cs21.length();u++){
                                if(cs21.charAt(u) == '|'){
                                    NROBANCH = cs21.substring(p+1,u-1);
                                    p = u+1;
                                    break;
                                }
                            }

                            for(int b = p;b<cs21.length();b++){
                                if(cs21.charAt(b) == '|'){
                                    NROCHEQ = cs21.substring(p+1,b-1);
                                    p = b+1;
                                    break;
                                }
                            }

                            for(int c = p;c<cs21.length();c++){
                                if(cs21.charAt(c) == '|'){
                                    Fechavcto = cs21.substring(p+1,c-1);
                                    p = c+1;
                                    break;
                                }
                            }

                            for(int d = p;d<cs21.length();d++){
                                if(cs21.charAt(d) == '|'){
                                    p = d+1;
                                    break;
                                }
                            }
                            for(int e = p;e<cs21.length();e++){
                                if(cs21.charAt(e) == '|'){
                                    libid = cs21.substring(p+1,e-1);
                                    if(libid.equals("null")){
                                        libid = null;
                                    }
                                    break;
                                }
                            }

                            // Aviso si el cheque ya fue registrado con el mismo banco
                            try {
                                // This lookup runs now over JDBC, before the batch is sent.
                                ConsultaCheque = "SELECT NUMCHEQUE from CHEQUERECIBIDO WHERE NUMCHEQUE = ? AND CODBANCO = ?";
                                PreparedStatement sCq = Main.ConexionBD().prepareStatement(ConsultaCheque);
                                sCq.setString(1, NROCHEQ);
                                sCq.setString(2, NROBANCH);
                                // Each existing cheque with the same number and bank adds its
                                // number to mensajecheque, for example "Obs.: Cheque número 123,
                                // cheque número 456". The cheque is still included in the batch.
                                if (sCq.executeQuery().next()){
                                    if (mensajecheque == ""){
                                        mensajecheque = "Obs.: Cheque número "+NROCHEQ;
                                    }else{
                                        mensajecheque = mensajecheque+", cheque número "+NROCHEQ;
                                    }
                                }
                            } catch (Exception e) {
                                Toast.makeText(this.getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                            }

                            // Cheque rows are concatenated rather than bound as parameters. The
                            // cheque number and librador are quoted, with their quotes doubled,
                            // while bank, form code, amount and libid are inserted without quotes.
                            // A null libid is therefore written as the SQL keyword null.
                            sqlCheque += " \n" +
                                    " INSERT INTO CHEQUERECIBIDO (NUMCHEQUE,CODMONEDA,CODSUCURSAL,CODBANCO,CODCOBRANZA,COB_CODMONEDA,CODFORCOBRO,CODESTADO,CODUSUARIO,CODEMPRESA, FECHAVCTO,IMPORTE, COTIZACION1, COTIZACION2, FECGRA, LIBRADOR, CODLIBRADOR) VALUES('"+String.valueOf(NROCHEQ).replace("'", "''")+"',"+CODMONEDA+","+CODSUCURSAL+","+NROBANCH+",@CODIGO,"+CODMONEDA+","+CODFORMP+",1,"+CODUSUARIO+","+CODEMPRESA+",'"+Fechavcto+"',"+importe+","+COTIZACION1+","+COTIZACION2+",'"+FECGRA+"','"+String.valueOf(lib).replace("'", "''")+"',"+libid+") \n";
                        }
                    } catch (Exception e) {
                        Toast.makeText(this.getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                    }
                }

                sqlTarjeta = "";
                if (tarsave != null) {
                    try {
                        // The TARJETA row points at @CODIGO and takes its values from tarsave.
                        sqlTarjeta +=
                                "\n INSERT INTO TARJETA (CODCOBRANZA,CODMONEDA,CODFORCOBRO,CODTARJETA,NUMTARJETA,IMPORTE,ESTADO,CODMONEDATAR,COTIZACION1, COTIZACION2) VALUES(@CODIGO,"+CODMONEDA+","+tarsave[0]+","+tarsave[2]+","+tarsave[3]+","+tarsave[5]+", 0,"+CODMONEDA+","+COTIZACION1+","+COTIZACION2+") \n";
                    } catch (Exception e) {
                        Toast.makeText(this.getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                    }
                }

                sqlNotaCredito = "";
                if (ncsave != null) {
                    try {
                        // The NOTACREDITO row points at @CODIGO, with a literal NULL for
                        // CODDEVOLUCION.
                        sqlNotaCredito +=
                                "\n INSERT INTO NOTACREDITO (CODCOBRANZA,CODMONEDA,CODFORCOBRO,CODCOMPROBANTE,NUMNOTACREDITO,IMPORTE,ESTADO,CODMONEDANC,COTIZACION1, COTIZACION2, CODDEVOLUCION) VALUES(@CODIGO,"+CODMONEDA+","+ncsave[0]+",9,"+ncsave[3]+","+ncsave[5]+",0,"+CODMONEDA+","+COTIZACION1+","+COTIZACION2+", NULL) \n";
                    } catch (Exception e) {
                        Toast.makeText(this.getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                    }
                }
            // Closes the IF block opened by the first line. When the receipt number already
            // existed, @CODIGO becomes -15. The transaction then commits and @CODIGO is returned
            // as MAXCOD. Any error inside the TRY rolls back, writes one LOG_ERRORES row and
            // returns MAXCOD 0.
            sqlCommit =
                        "\n END ELSE BEGIN\n SET @CODIGO = -15\n END \n"+
                        " COMMIT TRAN CobranzaMovil \n" +
                        " SELECT @CODIGO AS MAXCOD\n" +
                        " END TRY \n" +
                        " BEGIN CATCH \n" +
                        " ROLLBACK TRANSACTION CobranzaMovil \n" +
                        " INSERT INTO LOG_ERRORES \n" +
                        " SELECT 'Cobranza_Movil', ERROR_NUMBER(), ERROR_SEVERITY(), ERROR_STATE(), ERROR_PROCEDURE(), ERROR_LINE(), ERROR_MESSAGE(), GETDATE() \n" +
                        " SELECT 0 AS MAXCOD\n" +
                        " END CATCH";

                try {
                    // Order matters: the header piece declares @CODIGO and opens the transaction
                    // and the IF block, the middle pieces use @CODIGO, and sqlCommit closes them
                    // all.
                    String SQL_COBRANZA = consultaCobranza +
                            consultaAfectada +
                            consultaDefinido +
                            sqlCheque +
                            sqlTarjeta +
                            sqlNotaCredito +
                            sqlCommit;
                    // The service receives the batch text and the local receipt code; startService
                    // returns at once, so the prompt below does not wait for the server.
                    Intent startIntent = new Intent(this, EnviarCobranzaService.class);
                    startIntent.putExtra("sqlCobranza", SQL_COBRANZA);
                    startIntent.putExtra("codCobranza", CODCOBRANZA);
                    startService(startIntent);

                } catch (Exception e) {
                    Toast.makeText(this.getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                }
                // When duplicates were found, the print prompt starts with the warning and ends
                // with ¡VERIFICAR!.
                if (mensajecheque != ""){
                    mensajecheque = mensajecheque + ", ya existe(n) con el mismo banco. ¡VERIFICAR!";
                    mensajecomprobante = mensajecheque+"\n¿Desea imprimir comprobante?";
                }else {
                    mensajecomprobante = "¿Desea imprimir comprobante?";
                }

                // The list is emptied before the prompt; either answer ends the activity through
                // imprimir or cancelar.
                carrito.setAdapter(null);
                AlertDialog.Builder alerta = new AlertDialog.Builder(CobranzaDetalle.this);
                alerta.setTitle("Importante");
                alerta.setMessage(mensajecomprobante);
                alerta.setCancelable(false);

                alerta.setPositiveButton("SI", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        imprimir(CODCOBRANZA);
                    }
                });
                alerta.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        cancelar();
                    }
                });
                AlertDialog dialog = alerta.create();
                dialog.show();
                return;
            }
        }
    }

    /**
     * Loads one sale line into the product fields and then removes its row through Borrar. The
     * line number is the display row's text before the first '|', which in mode 1 is the numventa
     * prefix. codventa and that number are concatenated into the query. DT must have a row, since
     * getString(10) is read after the if.
     */
    public void Modificar(){
        AjerureSQLite ayuda = new AjerureSQLite(this.getApplicationContext());
        SQLiteDatabase SQ = ayuda.getWritableDatabase();
        String marca = ListaDetalleMostrar.get(codelim);

        for(int i = 0; i < marca.length();i++){

            if(marca.charAt(i) == '|'){
                pos = i+1;
                LINEANUMERO = marca.substring(0,pos-2);
                break;
            }
        }

        Cursor DT = SQ.rawQuery("SELECT VD.CODPRODUCTO, LINEANUMERO, RTRIM(P.DESPRODUCTO)AS DESPRODUCTO, VD.CANTIDADVENTA, \n" +
                "VD.PRECIOVENTABRUTO, VD.PRECIOVENTANETO, VD.PRECIOVENTALISTA,VD.IVA, VD.COSTOULTIMO, IVA.COHEFICIENTE, P.CODIGOBARRA \n" +
                "FROM VENTASDETALLE VD \n" +
                "INNER JOIN PRODUCTOS P ON VD.CODPRODUCTO = P.CODPRODUCTO\n" +
                "INNER JOIN IVA IVA ON P.CODIVA = IVA.CODIVA WHERE CODVENTA =  "+codventa+" AND LINEANUMERO = "+LINEANUMERO+"", null);

        if (DT.moveToNext())
        {
            CODPRODUCTO = DT.getString(0);
            LINEANUMERO = DT.getString(1);
            DESPRODUCTO = DT.getString(2);
            CANTIDADVENTA = DT.getString(3);
            PREBRUTO = Double.toString(DT.getDouble(4));
            PRENETO = DT.getString(5);
            PRECIOVENTALISTA = DT.getString(6);
            NUMIVA = DT.getString(7);
            COSTOULTIMO = DT.getString(8);
            COHEFICIENTE = DT.getString(9);

        }

        // The product views show the loaded line, and codprod is locked; mod = 1 records that a
        // line was taken out for editing.
        nomprod.setText(DESPRODUCTO);
        canprod.setText(CANTIDADVENTA);
        precprod.setText(PREBRUTO);
        codprod.setText(DT.getString(10));
        codprod.setEnabled(false);
        mod = 1;

        Borrar();
    }

    /**
     * Asks before printing, and passes codventa to imprimir as the code.
     */
    public void Mandar_impresion(View view){

        AlertDialog.Builder alerta = new AlertDialog.Builder(CobranzaDetalle.this);
        alerta.setTitle("Importante");
        alerta.setMessage("¿ Desea imprimir comprobante?");
        alerta.setCancelable(false);

        alerta.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                imprimir(codventa);
            }
        });
        alerta.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = alerta.create();
        dialog.show();
    }

    /**
     * Opens the print screen with the given code and the current mode, then finishes this
     * activity.
     */
    public void imprimir(String codCobranza) {
        Intent intent = new Intent(this, Impresion.class);
        intent.putExtra("codcobranza",codCobranza);
        intent.putExtra("modificar",modificar);
        startActivity(intent);
        finish();

    }

    /**
     * Closes the screen. In mode 1 it only finishes. Otherwise it starts CobranzaActivity with the
     * user and coduser fields and then finishes.
     */
    public void cancelar() {
        if(Integer.parseInt(modificar) == 1) {
        finish();
        }
        else{
            Intent i = new Intent(this, CobranzaActivity.class);
            i.putExtra("user",user);
            i.putExtra("coduser",coduser);
            startActivity(i);
            finish();
        }
    }

    /**
     * Registers a Localizacion listener on both the network and GPS providers with no time or
     * distance threshold. The listener is given this activity first, because its callback calls
     * setLocation through that reference. If GPS is off, the location settings screen opens first.
     * Without fine location permission it requests it with code 1000 and returns.
     */
    public void locationStart() {

        LocationManager mlocManager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);

        Localizacion Local = new Localizacion();
        Local.setCobranzaDetalle(this);

        final boolean gpsEnabled = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!gpsEnabled) {
            Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(settingsIntent);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, 1000);
            return;
        }
        mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0
                , 0, Local);
        mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
                Local);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // A grant for code 1000, which both location methods request, starts location through
        // locationStart; a denial does nothing.
        if (requestCode == 1000 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locationStart();
        }
    }

    /**
     * Reverse-geocodes a fix whose latitude and longitude are both nonzero, asking for at most one
     * address. Geocoder.getFromLocation runs synchronously on the thread that delivered the fix,
     * and an IOException is only printed.
     */
    public void setLocation(Location loc) {

        if (loc.getLatitude() != 0.0 && loc.getLongitude() != 0.0) {
            try {
                Geocoder geocoder = new Geocoder(this,
                        Locale.getDefault());
                List<Address> list = geocoder.getFromLocation(
                        loc.getLatitude(), loc.getLongitude(), 1);
                if (!list.isEmpty()) {
                    Address DirCalle = list.get(0);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Listener registered by locationStart. It writes each fix into the enclosing activity's
     * GPS_LATITUD and GPS_LONGITUD and passes it to setLocation. setCobranzaDetalle must be called
     * before registration.
     */
    public class Localizacion implements LocationListener {
        CobranzaDetalle cobranzaDetalle;
        public CobranzaDetalle getCobranzaDetalle()
        {
            return cobranzaDetalle;
        }
        public void setCobranzaDetalle(CobranzaDetalle cobranzaDetalle)
        {
            this.cobranzaDetalle = cobranzaDetalle;
        }
        @Override
        public void onLocationChanged(Location loc) {
            // Este metodo se ejecuta cada vez que el GPS recibe nuevas coordenadas
            // debido a la deteccion de un cambio de ubicacion

            double lat = loc.getLatitude();

            double lon = loc.getLongitude();


            // Nothing unregisters this listener after a fix, so each update overwrites the
            // coordinates used by the next save.
            GPS_LATITUD = "" + lat;
            GPS_LONGITUD = "" + lon;

            this.cobranzaDetalle.setLocation(loc);
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Este metodo se ejecuta cuando el GPS es desactivado
        }

        @Override
        public void onProviderEnabled(String provider) {
            // Este metodo se ejecuta cuando el GPS es activado
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Provider status changes are only logged.
            switch (status) {
                case LocationProvider.AVAILABLE:
                    Log.d("debug", "LocationProvider.AVAILABLE");
                    break;
                case LocationProvider.OUT_OF_SERVICE:
                    Log.d("debug", "LocationProvider.OUT_OF_SERVICE");
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    Log.d("debug", "LocationProvider.TEMPORARILY_UNAVAILABLE");
                    break;
            }
        }
    }

    /**
     * onBackPressed runs first, so in mode 1 the activity is already finishing when atrasPulsado
     * is set.
     */
    public void  atras(View view){
        onBackPressed();
        atrasPulsado = 1;
    }

    @Override
    public void onBackPressed() {
        if(Integer.parseInt(modificar) == 1){
        startActivity(new Intent(this, HistorialVentas_Detalle.class));
            finish();
        }
        else {
            AlertDialog.Builder alerta = new AlertDialog.Builder(CobranzaDetalle.this);
            alerta.setTitle("Importante");
            alerta.setMessage("¿ Desea salir de la Cobranza?");
            alerta.setCancelable(false);

            alerta.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    CobranzaDetalle.super.onBackPressed();
                }
            });
            alerta.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog dialog = alerta.create();
            dialog.show();
        }
    }

    /**
     * Returns RESULT_OK with an empty intent and closes.
     */
    public void pasarDatos(View view){
        Intent output = new Intent();
        this.setResult(RESULT_OK, output);
        finish();
    }


    /**
     * Formats with up to two decimals, using the default locale's grouping symbols, and for
     * currency 7 turns commas into dots. In a locale that groups with commas, 1234567 gives
     * "1.234.567" for currency 7 and "1,234,567" otherwise. The parsers elsewhere undo this by
     * removing dots for currency 7 and commas for the others.
     */
    public String ponerPuntos(double monto) {
        DecimalFormat formatea = new DecimalFormat("###,###.##");

        String numero = formatea.format(monto);

        if(CODMONEDA.equals("7")) {
            numero = numero.replace(",", ".");
        }
        return numero;
    }

    public String ponerPuntos_xiaomi(double monto) {
        DecimalFormat formatea = new DecimalFormat("###.###,##");

        String numero = formatea.format(monto);

        if(CODMONEDA.equals("7")) {
            if (numero.contains(".")) {
                numero = numero.replace(".", ",");
            }
        }
        return numero;
    }

    /**
     * Reopens Pendiente under request 2 with the current selection, client, currency and
     * coordinates, plus the IRPcliente extra this screen was started with. The new selection comes
     * back through onActivityResult.
     */
    public void ventanaAnterior(View view){
        Intent intent = new Intent(this, Pendiente.class);
        intent.putExtra("marcados",marcado);
        intent.putExtra("atras",1);
        intent.putExtra("cliente",CODCLIENTE);
        intent.putExtra("moneda",CODMONEDA);
        intent.putExtra("lat",GPS_LATITUD);
        intent.putExtra("lon",GPS_LONGITUD);
        intent.putExtra("IRPcliente",getIntent().getStringExtra("IRPcliente"));
        startActivityForResult(intent, 2);
    }

}
