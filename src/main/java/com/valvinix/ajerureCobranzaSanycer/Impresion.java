/*
 * Builds a receipt for COBRANZAS records in the local SQLite database, shows it on screen, and
 * sends it as plain text to a paired Bluetooth printer over a serial link. onCreate reads a
 * cobranza code and a mode from the intent extras. It then either builds one receipt or walks a
 * list of codes and prints each in turn. The build methods run SQL queries, fill the screen views,
 * and assemble stringimpr from 24-column lines made by RecortaCaracteres, centrarCaracter and
 * alinearIzq, with amounts from ponerPuntos and cantidadConLetra. Printing needs findBT, then
 * openBT, then sendData, with closeBT last, and the socket and streams they share live in fields.
 */
package com.valvinix.ajerureCobranzaSanycer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

/**
 * Activity that keeps all receipt and printer state in instance fields. Each build call overwrites
 * what the previous one left, so only one receipt is held at a time.
 */
public class Impresion extends AppCompatActivity {
    ListView detalle, detalle2;
    TextView empresa, ruc, direccion, comprobante, documento, fecha, cliente, firma, facturas;
    TextView total, vuelto, importeletra, fechavalidez, totalforcob;
    ArrayAdapter adapter;
    ImageButton imprimir;
    /**
     * modificar is the mode from the intent, read as an int. 0 connects to the printer in
     * onCreate, 1 connects on the first press of the print button, and 2 prints every code in
     * listaImpresion and then closes.
     */
    String user, strdetalle, imp, modificar, numventa, clienteimp, codmoneda, documentoimp, comprobanteimp, desmoneda;
    String fechacobro;
    String fechaimp;
    String codcobranza;
    ArrayList<String> ListaCabecera;
    ArrayList<String> lineasFacturas,listaImpresion;
    Double gravada10imp, gravada5imp, iva10imp, iva5imp, exentaimp, desc;
    /**
     * codmonedaimp is static because the static cantidadConLetra reads it. It holds the currency
     * code of the last cobranza built.
     */
    public static String codcobranzaenviar, codmonedaimp;
    TextView formacob,importe;
    String vendedorimp, vueltoimp, importecobro;
//para imprimir
    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;
    OutputStream mmOutputStream;
    InputStream mmInputStream;
    Thread workerThread;
    byte[] readBuffer;
    int readBufferPosition;
    /**
     * stringimpr holds the full printer text of the last built receipt. It is emptied after each
     * send, so every print must rebuild it first.
     */
    String totalgral, stringimpr;
    Double totalgraliva;
    /**
     * stopWorker is volatile because the listener thread reads it in its loop while closeBT sets
     * it from the UI thread. Once it is true, the loop ends.
     */
    volatile boolean stopWorker;

    /**
     * Rounds valor to the given number of decimals by scaling, rounding to the nearest whole and
     * scaling back. For example, 3.14159 with 2 becomes 314.159, rounds to 314 and returns 3.14. A
     * null valor throws on unboxing.
     */
    public static Double FormatearDecimales(final Double valor, final Integer decimales) {
        double parteEntera, resultado;
        resultado = valor;
        parteEntera = Math.round(resultado * Math.pow(10, decimales));
        resultado = parteEntera / Math.pow(10, decimales);
        return resultado;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_impresion);
        empresa = findViewById(R.id.empresa);
        ruc = findViewById(R.id.ruc);
        direccion = findViewById(R.id.direccion);
        comprobante = findViewById(R.id.comprobante);
        fecha = findViewById(R.id.fecha);
        cliente = findViewById(R.id.cliente);
        total = findViewById(R.id.total);
        detalle = findViewById(R.id.detalle);
        detalle2 = findViewById(R.id.detalle2);
        imprimir = findViewById(R.id.imprimir);
        vuelto = findViewById(R.id.vuelto);
        importeletra = findViewById(R.id.importeletra);
        totalforcob = findViewById(R.id.totalfc);
        documento = findViewById(R.id.documento);
        formacob = findViewById(R.id.textView90);
        firma = findViewById(R.id.firma);
        facturas = findViewById(R.id.textView76);
        // The extras must hold codcobranza, modificar and listaimpresion. A missing bundle throws,
        // and modificar must parse as an int because Integer.parseInt reads it below.
        Bundle extras = getIntent().getExtras();
        codcobranza = extras.getString("codcobranza");
        modificar = extras.getString("modificar");
        listaImpresion = extras.getStringArrayList("listaimpresion");

        // Mode 0 opens the printer link up front, and btnImprimir then reuses it without
        // reconnecting. A failure only shows a toast, and the activity stays open.
        if (Integer.parseInt(modificar) == 0) {
            try {
                findBT();
                openBT();
            } catch (IOException ex) {
                Toast.makeText(Impresion.this, ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        // Any mode other than 2 builds a single receipt for codcobranza and shows it, but sends
        // nothing until the print button is pressed. Mode 2 builds and sends without waiting for a
        // press.
        if(Integer.parseInt(modificar) !=2){
            ConstruirImpresion();
        }else{
            impresionContinua();
        }
    }

    /**
     * Opens one printer connection for the whole list. For each code it sets codcobranza, rebuilds
     * stringimpr and sends it, so the receipts print in list order over the same socket.
     */
    public void impresionContinua(){
        try {
            findBT();
            openBT();
        } catch (IOException ex) {
            Toast.makeText(Impresion.this, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
        // listaImpresion comes straight from the intent, so a null list throws here.
        for (int i=0;i<listaImpresion.size();i++){
            codcobranza=listaImpresion.get(i);
            ConstruirImpresionContinua();
            // A failed send does not stop the loop, and the next code is built and sent anyway.
            try {
                sendData(stringimpr);
                stringimpr = "";
            } catch (Exception e) {
            }
        }
        // closeBT runs before finish so the socket and streams are released before the activity
        // goes away.
        try {
            closeBT();
            finish();
        } catch (Exception e) {
        }
    }

    // Alinea "parte" a la derecha de "observacion" en una línea de 24 caracteres
    public static String RecortaCaracteres(String observacion, String parte) {
        // valor is the room left after observacion in a 24-char line. For "EFECTIVO" (8 chars) and
        // "150.000" (7 chars), valor is 16, and 16 >= 8, so "%16s" gives nine blanks and then the
        // amount, filling exactly 24 columns. When parte does not fit with at least one blank
        // before it, it moves to a new line, right-aligned.
        int valor = 24 - observacion.length();
        String texto = "";
        // For an observacion over 24 chars valor is negative, so the inner else runs. A 24-blank
        // string loses parte.length() leading blanks, parte is appended, and parte lands
        // right-aligned on its own line.
        if (observacion.length() > 24) {
            if (valor >= parte.length() + 2) {
                texto = String.format("%" + valor + "s", parte);
            } else {
                String parteAlineada = "                        ";
                parteAlineada = parteAlineada.substring(parte.length());
                parteAlineada += parte;

                texto = "\n" + parteAlineada;

            }
        } else {
            // At exactly 24 chars valor is 0, so parte goes to the next line via "%24s". For
            // example, a 24-char name with "1.000" yields a newline, 19 blanks and "1.000".
            if (valor >= parte.length() + 1) {
                texto = String.format("%" + valor + "s", parte);

            } else {
                texto = "\n" + String.format("%24s", parte);
            }
        }
        return texto;

    }

    /**
     * Loads one cobranza by codcobranza, fills the on-screen views and builds stringimpr for the
     * printer. codcobranza must be set first, and it is joined into the SQL text as is, so the
     * queries only match when it holds a numeric code.
     */
    public void ConstruirImpresion() {
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = admin.getWritableDatabase();

        // The header comes from the first CONFIGURACION row. If the table is empty, the three
        // views keep their earlier text, and that text is printed.
        String consultaEmpresa = "SELECT UPPER(RTRIM(DESEMPRESA)), RTRIM(RUCCONTRIBUYENTE), UPPER(RTRIM(DIRECCION))FROM CONFIGURACION";
        Cursor cursorEmpresa = db.rawQuery(consultaEmpresa, null);
        if (cursorEmpresa.moveToFirst()) {
            empresa.setText(cursorEmpresa.getString(0));
            ruc.setText(cursorEmpresa.getString(1));
            direccion.setText(cursorEmpresa.getString(2));

        }
        cursorEmpresa.close();


        String consultaCobranza = "SELECT RTRIM(C.NUMCOMPROBANTE), RTRIM(CL.APELLIDO), RTRIM(CL.NOMBRE), RTRIM(NUMCEDULA), RTRIM(RUC), C.FECGRA, RTRIM(CB.DESCOBRADOR), C.CODMONEDA \n" +
                "FROM COBRANZAS C \n" +
                " JOIN CLIENTES CL ON C.CODCLIENTE = CL.CODCLIENTE\n" +
                " JOIN COBRADOR CB ON C.CODCOBRADOR = CB.CODCOBRADOR\n" +
                " WHERE C.CODCOBRANZA = " + codcobranza;
  // A second helper and connection read the cobranza header and are closed right after. db stays
  // open for the invoice and payment queries below.
  AjerureSQLite admin1 = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db1 = admin1.getWritableDatabase();
        Cursor cursorCobranza = db1.rawQuery(consultaCobranza, null);
        if (cursorCobranza.moveToFirst()) {
            codmoneda = cursorCobranza.getString(7);
            codmonedaimp = cursorCobranza.getString(7);
            // Currency code "7" is labelled "Gs" and any other code "DL". ponerPuntos also
            // branches on codmoneda, so it must be set here before any amount is formatted.
            if (codmoneda.equals("7")) {
                desmoneda = "Gs";
            } else {
                desmoneda = "DL";
            }
            comprobanteimp = cursorCobranza.getString(0);
            comprobante.setText("Nro: " + cursorCobranza.getString(0));
            clienteimp = cursorCobranza.getString(1) + " " + cursorCobranza.getString(2);
            cliente.setText(cursorCobranza.getString(1) + " " + cursorCobranza.getString(2));

            // An empty RUC column falls back to NUMCEDULA for the document shown and printed.
            if (cursorCobranza.getString(4).equals("")) {
                documentoimp = cursorCobranza.getString(3);
                documento.setText("  RUC: " + cursorCobranza.getString(3));
            } else {
                documentoimp = cursorCobranza.getString(4);
                documento.setText("  RUC: " + cursorCobranza.getString(4));
            }
            // FECGRA is cut to its first 16 characters, so the stored value must be at least that
            // long or substring throws.
            fechacobro = cursorCobranza.getString(5).substring(0, 16);
            vendedorimp = cursorCobranza.getString(6);
            firma.setText(vendedorimp);
        }
        cursorCobranza.close();
        db1.close();

        // total1 sums FA.IMPORTE over every invoice row and becomes the receipt total.
        // IMPORTECOBRO from the payment query is not part of it.
        Double total1 = 0.0;
        imp="";
        String consultaFacturas = "SELECT DISTINCT RTRIM(V.NUMVENTA), FA.IMPORTE, C.VUELTOMR, FA.CODAFECTADA \n" +
                "FROM COBRANZAS C \n" +
                " JOIN FACTURAAFECTADA FA ON C.CODCOBRANZA = FA.CODCOBRANZA\n" +
                " JOIN VENTAS V ON FA.CODVENTA = V.CODVENTA\n" +
                " WHERE C.CODCOBRANZA = " + codcobranza;
        // Runs on db, the connection opened at the start. DISTINCT collapses rows that are equal
        // in all four columns.
        Cursor cursorFacturas = db.rawQuery(consultaFacturas, null);
        ListaCabecera = new ArrayList<String>();
        lineasFacturas = new ArrayList<>();
        // Each row is one invoice applied to this cobranza, and vueltoimp ends with the last row's
        // VUELTOMR. It is turned from "1.500,50" style into "1500.50" so Double.parseDouble can
        // read it later. With no rows, vueltoimp keeps its earlier value.
        while (cursorFacturas.moveToNext()) {
            Double importe = cursorFacturas.getDouble(1);
            vueltoimp=cursorFacturas.getString(2);

            vueltoimp= vueltoimp.replace(".", "");
            vueltoimp= vueltoimp.replace(",", ".");
            total1 += importe;
            String factura= cursorFacturas.getString(0);
            // When the invoice number starts with a digit above zero and is 11 chars long, two
            // zeros go in front, so "12345678901" prints as "0012345678901". A non-digit first
            // character makes parseInt throw.
            if(Integer.parseInt(factura.substring(0,2).substring(0,1))>0) {
                            if(factura.length() == 11) {
                                factura="00"+cursorFacturas.getString(0);
                            }
            }

            // Each invoice is kept in three shapes. ListaCabecera and imp use fixed spacing for
            // the screen, and lineasFacturas right-aligns the amount in 24 columns for the
            // printer.
            ListaCabecera.add( factura+"           "+ponerPuntos(Double.parseDouble(cursorFacturas.getString(1))));
            lineasFacturas.add(factura+RecortaCaracteres(factura,(ponerPuntos(cursorFacturas.getDouble(1)))));
            if(imp==null){
                imp="        "+factura+"           "+ponerPuntos(Double.parseDouble(cursorFacturas.getString(1)))+"\n        ";
            }else
            {
                // Each invoice in imp ends with a newline and eight blanks, which indents the next
                // one on screen.
                imp += factura+"           "+ponerPuntos(Double.parseDouble(cursorFacturas.getString(1)))+"\n        ";
            }

        }
        facturas.setTextSize(16.0f);
        facturas.setTextColor(Color.BLACK);
        facturas.setText(imp);
        cursorFacturas.close();

                // Returns one row per COBRANZAS record with this code. The LEFT OUTER JOIN keeps
                // forms with no DEFINIDOS row, leaving column 3 null. formacobimp collects the
                // screen text and forcob the printer text.
                String consultaFormasCobro = "SELECT RTRIM(TFC.NUMFORCOBRO), RTRIM(TFC.DESFORCOBRO), C.IMPORTECOBRO, \n" +
                "RTRIM(D.DESDEFINIDO) \n" +
                " FROM COBRANZAS C \n" +
                " JOIN TIPOFORMACOBRO TFC ON C.CODFORCOBRO = TFC.CODFORCOBRO LEFT OUTER JOIN DEFINIDOS D ON C.CODCOBRANZA = D.CODCOBRANZA AND C.CODFORCOBRO = D.CODFORCOBRO WHERE C.CODCOBRANZA = " + codcobranza;
        Cursor cursorFormasCobro = db.rawQuery(consultaFormasCobro, null);
        String forcob = "";
        String formacobimp = "";
        while (cursorFormasCobro.moveToNext()) {
            // The case comes from NUMFORCOBRO. EFE gets one line, CHE gets only the detail from
            // traerDetalleFC, TAR and NC get a line plus detail, and any other form gets a line
            // plus its DEFINIDOS description.
            switch (cursorFormasCobro.getString(0)) {
                case "EFE":
                    formacobimp += "\n" + cursorFormasCobro.getString(1) + "     " + ponerPuntos(Double.parseDouble(cursorFormasCobro.getString(2)));
                    forcob += cursorFormasCobro.getString(1) + RecortaCaracteres(cursorFormasCobro.getString(1),ponerPuntos(Double.parseDouble(cursorFormasCobro.getString(2))));
                    break;
                case "CHE":
                    // traerDetalleFC is called with 0 for the screen layout and with 1 for the
                    // 24-column printer layout.
                    formacobimp += "\n" + traerDetalleFC(codcobranza, cursorFormasCobro.getString(0), 0);
                    forcob += traerDetalleFC(codcobranza, cursorFormasCobro.getString(0), 1);
                    break;
                case "TAR": // a card shows and prints its line and detail as a credit note does
                case "NC":
                    formacobimp += "\n" + cursorFormasCobro.getString(1) + "     " + ponerPuntos(Double.parseDouble(cursorFormasCobro.getString(2)));
                    formacobimp += "\n" + traerDetalleFC(codcobranza, cursorFormasCobro.getString(0), 0);
                    forcob += cursorFormasCobro.getString(1) + RecortaCaracteres(cursorFormasCobro.getString(1),ponerPuntos(Double.parseDouble(cursorFormasCobro.getString(2))));
                    forcob += "\n" + traerDetalleFC(codcobranza, cursorFormasCobro.getString(0), 1);
                    break;
                default:
                    String despad = "";
                    // No DEFINIDOS row or a description of "*" means no extra detail line for that
                    // payment form.
                    if (cursorFormasCobro.getString(3) == null || cursorFormasCobro.getString(3).equals("*")) {
                        despad = "";
                    } else {
                        despad = "\n" + cursorFormasCobro.getString(3);
                    }
                    formacobimp += "\n" + cursorFormasCobro.getString(1) + "     " + ponerPuntos(cursorFormasCobro.getDouble(2)) + despad;
                    forcob += "\n" + cursorFormasCobro.getString(1) + RecortaCaracteres(cursorFormasCobro.getString(1),ponerPuntos(cursorFormasCobro.getDouble(2))) + despad;
                    break;
            }
            // The screen view is rewritten after every row, so it shows all forms read so far.
            formacob.setText(formacobimp);

        }
        // db is closed only after all three queries on it have run.
        cursorFormasCobro.close();
        db.close();
        // totalgral keeps the sum as Double.toString text, for example "150000.0", and is parsed
        // back wherever an amount is printed. cantidadConLetra reads it as is.
        totalgral=Double.toString(total1);

        this.total.setText("TOTAL : "+desmoneda+" "+ponerPuntos(Double.parseDouble(totalgral))+"   ");
        fecha.setText("  Fecha: "+fechacobro);
        fechaimp = fechacobro;
        // The printout later reads this view back in upper case, so for 1500 in "Gs" it prints
        // "Son Gs: GS UN MIL QUINIENTOS ".
        importeletra.setText(desmoneda+" " + cantidadConLetra(totalgral));
        // vueltoimp must parse as a number here. It is the converted VUELTOMR from the invoice
        // loop.
        vuelto.setText("Vuelto: "+desmoneda+". "+ponerPuntos(Double.parseDouble(vueltoimp)));
        // strdetalle joins the 24-column invoice lines, one per line, for the printed body.
        strdetalle="";
        for (int i=0;i<lineasFacturas.size();i++){
            strdetalle=strdetalle+lineasFacturas.get(i)+"\n";
        }
        // The receipt is one string: the centered header, receipt number, date, client and
        // document, then the invoice lines, a right-aligned total, the payment forms and the total
        // again. It ends with the amount in words, the change and a signature line with the
        // DESCOBRADOR name. Each total line is alinearIzq's blanks followed by the same text, so
        // it ends at column 24.
        stringimpr = "\n"+centrarCaracter(empresa.getText().toString())+"\n" +
                centrarCaracter("R.U.C. " + ruc.getText().toString())+"\n" +
                centrarCaracter(direccion.getText().toString())+"\n"+
                " ** RECIBO DE DINERO **\n"+
                centrarCaracter("Nro: " + comprobanteimp) + "\n" +
                "FECHA : " + fechaimp + "\n" +
                "CLIENTE" + ": " + clienteimp + "\n" +
                "RUC: " + documentoimp + "\n"+
                "Factura" + "          " + "Importe"+"\n"+
                "========================"+
                strdetalle+
                alinearIzq("TOTAL: "+desmoneda+" "+ponerPuntos(Double.parseDouble(totalgral))) +"TOTAL: "+desmoneda+" "+ponerPuntos(Double.parseDouble(totalgral))+
                "\n\nForma de Pago" + "    " + "Importe"+
                "========================"+forcob+"\n"+
                alinearIzq("Total: "+desmoneda+" "+ponerPuntos(Double.parseDouble(totalgral))) +"Total: "+desmoneda+" "+ponerPuntos(Double.parseDouble(totalgral))+
                "\n\nSon "+desmoneda + ": "+ importeletra.getText().toString().toUpperCase() + "\n\nVuelto: "+desmoneda+ ". "+ponerPuntos(Double.parseDouble(vueltoimp)) + "\n\n\n------------    \n" + vendedorimp + "\n\n  - - - - - - - - - -  \n";


    }

    /**
     * Runs the same queries as ConstruirImpresion for one code of a printed list, but does less.
     * It writes fewer views, keeps invoice numbers as stored with no zero padding, fills neither
     * ListaCabecera nor imp, and leaves the change view untouched.
     */
    public void ConstruirImpresionContinua() {
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = admin.getWritableDatabase();

        String consultaEmpresa = "SELECT UPPER(RTRIM(DESEMPRESA)), RTRIM(RUCCONTRIBUYENTE), UPPER(RTRIM(DIRECCION))FROM CONFIGURACION";
        Cursor cursorEmpresa = db.rawQuery(consultaEmpresa, null);
        if (cursorEmpresa.moveToFirst()) {
            empresa.setText(cursorEmpresa.getString(0));
            ruc.setText(cursorEmpresa.getString(1));
            direccion.setText(cursorEmpresa.getString(2));

        }
        cursorEmpresa.close();

        String consultaCobranza = "SELECT RTRIM(C.NUMCOMPROBANTE), RTRIM(CL.APELLIDO), RTRIM(CL.NOMBRE), RTRIM(NUMCEDULA), RTRIM(RUC), C.FECGRA, RTRIM(CB.DESCOBRADOR), C.CODMONEDA \n" +
                "FROM COBRANZAS C \n" +
                " JOIN CLIENTES CL ON C.CODCLIENTE = CL.CODCLIENTE\n" +
                " JOIN COBRADOR CB ON C.CODCOBRADOR = CB.CODCOBRADOR\n" +
                " WHERE C.CODCOBRANZA = " + codcobranza;
        AjerureSQLite admin1 = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db1 = admin1.getWritableDatabase();
        Cursor cursorCobranza = db1.rawQuery(consultaCobranza, null);
        if (cursorCobranza.moveToFirst()) {
            codmoneda = cursorCobranza.getString(7);
            codmonedaimp = cursorCobranza.getString(7);
            if (codmoneda.equals("7")) {
                desmoneda = "Gs";
            } else {
                desmoneda = "DL";
            }
            comprobanteimp = cursorCobranza.getString(0);
            clienteimp = cursorCobranza.getString(1) + " " + cursorCobranza.getString(2);

            // The document view is only updated when RUC is present. With an empty RUC the view
            // keeps its previous text, while the printout uses NUMCEDULA.
            if (cursorCobranza.getString(4).equals("")) {
                documentoimp = cursorCobranza.getString(3);
            } else {
                documentoimp = cursorCobranza.getString(4);
                documento.setText("  RUC: " + cursorCobranza.getString(4));
            }
            fechacobro = cursorCobranza.getString(5).substring(0, 16);
            vendedorimp = cursorCobranza.getString(6);
        }
        cursorCobranza.close();
        db1.close();

        Double total1 = 0.0;
        imp="";
        // VUELTOMR is read on each row as in ConstruirImpresion, and the last row's value is the
        // one printed.
        String consultaFacturas = "SELECT DISTINCT RTRIM(V.NUMVENTA), FA.IMPORTE, C.VUELTOMR \n" +
                "FROM COBRANZAS C \n" +
                " JOIN FACTURAAFECTADA FA ON C.CODCOBRANZA = FA.CODCOBRANZA\n" +
                " JOIN VENTAS V ON FA.CODVENTA = V.CODVENTA\n" +
                " WHERE C.CODCOBRANZA = " + codcobranza;
        Cursor cursorFacturas = db.rawQuery(consultaFacturas, null);
        lineasFacturas = new ArrayList<>();
        while (cursorFacturas.moveToNext()) {
            Double importe = cursorFacturas.getDouble(1);
            vueltoimp=cursorFacturas.getString(2);
            vueltoimp= vueltoimp.replace(".", "");
            vueltoimp= vueltoimp.replace(",", ".");
            total1 += importe;
            String totimpr=ponerPuntos(Double.parseDouble(cursorFacturas.getString(1)));
            lineasFacturas.add(cursorFacturas.getString(0)+RecortaCaracteres(cursorFacturas.getString(0),(ponerPuntos(cursorFacturas.getDouble(1)))));
        }

        cursorFacturas.close();

        String consultaFormasCobro = "SELECT RTRIM(TFC.NUMFORCOBRO), RTRIM(TFC.DESFORCOBRO), C.IMPORTECOBRO, \n" +
                "RTRIM(D.DESDEFINIDO) \n" +
                " FROM COBRANZAS C \n" +
                " JOIN TIPOFORMACOBRO TFC ON C.CODFORCOBRO = TFC.CODFORCOBRO LEFT OUTER JOIN DEFINIDOS D ON C.CODCOBRANZA = D.CODCOBRANZA AND C.CODFORCOBRO = D.CODFORCOBRO WHERE C.CODCOBRANZA = " + codcobranza;
        Cursor cursorFormasCobro = db.rawQuery(consultaFormasCobro, null);
        String forcob = "";
        String formacobimp = "";

        // Payment lines here go only to forcob, except that TAR also builds formacobimp for the
        // screen. CHE starts its detail on a new line.
        while (cursorFormasCobro.moveToNext()) {
            switch (cursorFormasCobro.getString(0)) {
                case "EFE":
                    forcob += cursorFormasCobro.getString(1)+ RecortaCaracteres(cursorFormasCobro.getString(1),cursorFormasCobro.getString(2));
                    break;
                case "CHE":
                    forcob += "\n" + traerDetalleFC(codcobranza, cursorFormasCobro.getString(0), 1);
                    break;
                case "TAR":
                    formacobimp += "\n" + cursorFormasCobro.getString(1) + "     " + ponerPuntos(Double.parseDouble(cursorFormasCobro.getString(2)));
                    formacobimp += "\n" + traerDetalleFC(codcobranza, cursorFormasCobro.getString(0), 0);
                    // a card prints its line and detail as a credit note does
                case "NC":
                    forcob += cursorFormasCobro.getString(1)+ RecortaCaracteres(cursorFormasCobro.getString(1),ponerPuntos(Double.parseDouble(cursorFormasCobro.getString(2))));
                    forcob += "\n" + traerDetalleFC(codcobranza, cursorFormasCobro.getString(0), 1);
                    break;
                default:
                    String despad = "";
                    // A null description becomes "" so RecortaCaracteres can take its length.
                    String tip = cursorFormasCobro.getString(1);
                    if(tip==null){
                        tip="";
                    }
                    if (cursorFormasCobro.getString(3) == null || cursorFormasCobro.getString(3).equals("*")) {
                        despad = "";
                    } else {
                        despad = "\n" + cursorFormasCobro.getString(3);
                    }
                    forcob +="\n" +  tip + RecortaCaracteres(tip,ponerPuntos(cursorFormasCobro.getDouble(2))) + despad;
                    break;
            }
            formacob.setText(formacobimp);

        }
        cursorFormasCobro.close();
        db.close();
        // The total and the words are rebuilt from this code's invoices only, so each printed
        // receipt carries just its own amounts.
        totalgral=Double.toString(total1);
        this.total.setText("TOTAL : "+desmoneda+" "+ponerPuntos(Double.parseDouble(totalgral))+"   ");
        fecha.setText("  Fecha: "+fechacobro);
        fechaimp = fechacobro;
        importeletra.setText(desmoneda+" " + cantidadConLetra(totalgral));
       strdetalle="";
        for (int i=0;i<lineasFacturas.size();i++){
            strdetalle=strdetalle+lineasFacturas.get(i)+"\n";
        }

        // The body follows the same template as ConstruirImpresion, so both paths print the same
        // sections in the same order.
        stringimpr = "\n"+centrarCaracter(empresa.getText().toString())+"\n" +
                centrarCaracter("R.U.C. " + ruc.getText().toString())+"\n" +
                centrarCaracter(direccion.getText().toString())+"\n"+
                " ** RECIBO DE DINERO **\n"+
                centrarCaracter("Nro: " + comprobanteimp) + "\n" +
                "FECHA : " + fechaimp + "\n" +
                "CLIENTE" + ": " + clienteimp + "\n" +
                "RUC: " + documentoimp + "\n"+
                "Factura" + "          " + "Importe"+"\n"+
                "========================"+
                strdetalle+
                alinearIzq("TOTAL: "+desmoneda+" "+ponerPuntos(Double.parseDouble(totalgral))) +"TOTAL: "+desmoneda+" "+ponerPuntos(Double.parseDouble(totalgral))+
                "\n\nForma de Pago" + "    " + "Importe"+
                "========================"+forcob+"\n"+
                alinearIzq("Total: "+desmoneda+" "+ponerPuntos(Double.parseDouble(totalgral))) +"Total: "+desmoneda+" "+ponerPuntos(Double.parseDouble(totalgral))+
                "\n\nSon "+desmoneda + ": "+ importeletra.getText().toString().toUpperCase() + "\n\nVuelto: "+desmoneda+". "+ponerPuntos(Double.parseDouble(vueltoimp)) + "\n\n\n------------    \n" + vendedorimp + "\n\n  - - - - - - - - - -  \n";


        }


    //////////////////Imprimir//////////////////
    public void btnImprimir(View v) {
        try {
            // A connection made by an earlier press is kept and used again.
            if (Integer.parseInt(modificar) == 1 && (mmSocket == null || !mmSocket.isConnected())) {
                findBT();
                openBT();
            }
            facturas.setText("");
            // Every press rebuilds the receipt, because stringimpr is emptied after each send. In
            // mode 0 the link opened in onCreate is used and not reopened.
            ConstruirImpresion();
            sendData(stringimpr);
            stringimpr = "";

        } catch (IOException ex) {
            Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Takes the default adapter and stores the first bonded device named exactly "T7 BT Printer"
     * in mmDevice. If Bluetooth is off, it starts the system enable request but does not wait for
     * the answer. With no match, mmDevice keeps its earlier value, null at first, and openBT then
     * fails with a toast. On a device with no adapter, the null result throws and shows as a
     * toast.
     */
    void findBT() {
        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBluetooth, 0);
            }
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    //Nombre del dispositivo bluetooth
                    if (device.getName().equals("T7 BT Printer")) {
                        mmDevice = device;
                        break;
                    }
                }
            }

        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Connects to mmDevice over RFCOMM, opens both streams and starts the reader thread. findBT
     * must have set mmDevice first.
     */
    void openBT() throws IOException {
        try {
            // Standard SerialPortService ID
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
            // connect() blocks until the link is up or fails. Any failure is shown as a toast, the
            // socket is closed, and the streams stay unset.
            mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
            mmSocket.connect();
            mmOutputStream = mmSocket.getOutputStream();
            mmInputStream = mmSocket.getInputStream();
            // The listener starts only after both streams exist, since its loop reads
            // mmInputStream.
            beginListenForData();

        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
            if (mmSocket != null) mmSocket.close();
        }
    }

    /**
     * Starts a background thread that polls mmInputStream and collects bytes into readBuffer until
     * a newline. Each finished line becomes an ASCII string posted through handler. This must run
     * after openBT has set mmInputStream.
     */
    void beginListenForData() {
        try {
            // The Handler binds to the thread that calls this method, here the UI thread via
            // onCreate or btnImprimir, so posted work runs there.
            final Handler handler = new Handler();


            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];

            workerThread = new Thread(new Runnable() {
                public void run() {
                    // The loop ends when stopWorker is set, by closeBT or by a read error, or when
                    // the thread is interrupted. While no data is available it keeps polling
                    // without sleeping.
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                        try {
                            int bytesAvailable = mmInputStream.available();
                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++) {
                                    byte b = packetBytes[i];
                                    // A newline ends a line. The bytes before it are copied out,
                                    // readBufferPosition resets to 0, and the newline itself is
                                    // dropped. Any other byte is stored at readBufferPosition.
                                    if (b == '\n') {
                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                                        final String data = new String(encodedBytes, "US-ASCII");

                                        readBufferPosition = 0;

                                        handler.post(new Runnable() {
                                            public void run() {
                                                //aqui los eventos
                                            }
                                        });
                                    } else {
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }
                        } catch (IOException ex) {
                            stopWorker = true;
                        }
                    }
                }
            });
            workerThread.start();

        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * msg.getBytes uses the platform default charset, UTF-8 on Android, for accented characters.
     * mmOutputStream must already be open.
     */
    void sendData(String msg) throws IOException {
        // Any write error is shown as a toast and not rethrown.
        try {
            mmOutputStream.write(msg.getBytes());
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Stops the listener loop first, then closes the output stream, the input stream and the
     * socket in that order. If any of them is null or fails to close, the rest are skipped and a
     * toast is shown.
     */
    void closeBT() throws IOException {
        try {
            stopWorker = true;
            mmOutputStream.close();
            mmInputStream.close();
            mmSocket.close();
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();

        }
    }
    //////////FINAL IMPRIMIR/////////////

    public void onBackPressed() {
        // Asks for confirmation before leaving. "SI" runs the default back action, which finishes
        // the activity, and then closes the printer link. "NO" only dismisses the dialog.
        // setCancelable(false) keeps the dialog up on back and outside taps, so a button must be
        // chosen.
        final AlertDialog.Builder builder = new AlertDialog.Builder(Impresion.this);
        builder.setTitle("Confirmar");
        builder.setMessage("¿Cancelar Impresión factura?");
        builder.setCancelable(false);
        builder.setPositiveButton("SI",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {

                        Impresion.super.onBackPressed();
                        try {
                            closeBT();
                            finish();
                        }catch (IOException ex) {
                            Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }

                });

        builder.setNegativeButton("NO",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    /**
     * Returns the detail text for one payment form of codcob. forcob picks the columns used, and
     * val picks the layout: 0 for screen, 1 for the 24-column printer. The query left-joins
     * CHEQUERECIBIDO, BANCO, NOTACREDITO, TARJETA and TIPOTARJETA to the cobranza, so one call may
     * see several rows. The result is "" when no case matches or there are no rows.
     */
    public String traerDetalleFC(String codcob, String forcob, int val) {
        String detalle = "";
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = admin.getWritableDatabase();
        String consultaDetalle = "SELECT RTRIM(CH.NUMCHEQUE), RTRIM(B.DESBANCO), FECHAVCTO,RTRIM(NC.NUMNOTACREDITO), RTRIM(TT.DESTARJETA), RTRIM(T.NUMTARJETA), CH.IMPORTE, CH.CODFORCOBRO FROM COBRANZAS C " +
                "LEFT OUTER JOIN CHEQUERECIBIDO CH ON C.CODCOBRANZA = CH.CODCOBRANZA AND C.CODFORCOBRO=CH.CODFORCOBRO " +
                "LEFT OUTER JOIN BANCO B ON CH.CODBANCO = B.CODBANCO " +
                "LEFT OUTER JOIN NOTACREDITO NC ON C.CODCOBRANZA = NC.CODCOBRANZA " +
                "LEFT OUTER JOIN TARJETA T ON C.CODCOBRANZA = T.CODCOBRANZA " +
                "LEFT OUTER JOIN TIPOTARJETA TT ON T.CODTARJETA = TT.CODTARJETA " +
                "WHERE C.CODCOBRANZA = " + codcob;
        String formacobimp = "";
        Cursor cursorDetalle = db.rawQuery(consultaDetalle, null);
        while (cursorDetalle.moveToNext()) {
            switch (forcob) {
                case "CHE":
                    // CHE appends one block per row that has a NUMCHEQUE and CODFORCOBRO "2", so
                    // several cheques all appear. Rows failing either test add nothing.
                    if (cursorDetalle.getString(0) != null) {
                        if (cursorDetalle.getString(7).equals("2")) {
                            if (val == 0) {
                                formacobimp += "\nCHEQUE" + "     " + ponerPuntos(cursorDetalle.getDouble(6)) + "\n";
                                formacobimp += cursorDetalle.getString(0) + "    " + cursorDetalle.getString(1) + "\n" + "Vencimiento"+"     " + cursorDetalle.getString(2);
                            } else {
                                // In the printer layout nulls become "" so RecortaCaracteres can
                                // take their lengths.
                                String banco = cursorDetalle.getString(1);
                                String numcheque = cursorDetalle.getString(0);
                                String vencto = cursorDetalle.getString(2);
                                if (banco == null) {
                                    banco = "";
                                }
                                if (numcheque == null) {
                                    numcheque = "";
                                }
                                if (vencto == null) {
                                    vencto = "";
                                }
                                formacobimp += "\nCHEQUE" + RecortaCaracteres("CHEQUE",ponerPuntos(cursorDetalle.getDouble(6))) + "\n";
                                formacobimp += numcheque + RecortaCaracteres(numcheque,banco) + "\n" + "Vencimiento" + RecortaCaracteres("Vencimiento",vencto);
                            }
                        }
                    }
                    detalle = formacobimp;
                    break;
                case "TAR":
                    // For TAR each row overwrites detalle, so the last row wins. Here val 0 aligns
                    // the TARJETA number with RecortaCaracteres, while val 1 joins the TIPOTARJETA
                    // description and the number with four blanks.
                    if (val == 0) {
                        formacobimp = RecortaCaracteres(cursorDetalle.getString(4),cursorDetalle.getString(5));
                    } else {
                        formacobimp = cursorDetalle.getString(4) + "    " + cursorDetalle.getString(5);
                    }
                    detalle = formacobimp;
                    break;
                case "NC":
                    // NC returns NUMNOTACREDITO of the last row, which is null when that row has
                    // no matching NOTACREDITO.
                    detalle = cursorDetalle.getString(3);
                    break;
            }
        }
        cursorDetalle.close();
        db.close();
        return detalle;
    }


    /**
     * Formats valor with grouping and up to two decimals, using the default locale's symbols. For
     * currency "7" the commas become dots, so 1500000 gives "1,500,000" in a comma-grouping locale
     * and then "1.500.000". For other currencies a whole value gets ",00" appended, so 25 becomes
     * "25,00", while 12.5 stays "12.5". codmoneda must be set before the first call.
     */
    public String ponerPuntos(double valor) {
        DecimalFormat dcf = new DecimalFormat("###,###.##");
        String resultado = dcf.format(valor);

        if (codmoneda.equals("7")) {
            resultado = resultado.replace(",", ".");
        } else {
            if (valor == (int) valor) {
                resultado += ",00";
            }
        }
        return resultado;
    }

    /**
     * Spells the whole part of numberstr in Spanish by splitting it into three-digit groups, each
     * spelled by triTexto, then adds cents when there are any. For "1500.0", number is 1500,
     * cientomil is 1 and cienSimple is 500, giving "Un Mil Quinientos ". From 10^12 up the top
     * digits are lost, since milmillon keeps only three.
     */
    public static String cantidadConLetra(String numberstr) {
        // Rounded to the cent first, so a float sum such as 2.9999999999999996 reads as 3.
        numberstr = new BigDecimal(numberstr).setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString();
        StringBuilder textents = new StringBuilder();
        String n = "";
        int milmillon;
        int millon;
        int cientomil;
        int cienSimple;
        int numberstrlength = numberstr.length();

        // ROUND_DOWN drops the fraction, so number holds only the whole part, and the cents are
        // handled after the groups.
        long number = new BigDecimal(numberstr).setScale(2, BigDecimal.ROUND_DOWN).toBigInteger().longValue();
        cienSimple = (int) (number % 1000);
        cientomil = (int) ((number / 1000) % 1000);
        millon = (int) (((number / 1000) / 1000) % 1000);
        milmillon = (int) ((((number / 1000) / 1000) / 1000) % 1000);
        // A whole part of zero returns "Cero " at once, so a value under one is spelled without
        // cents.
        if (number == 0) {
            textents.append("Cero ");
            return textents.toString();
        } else {
            if (milmillon > 0) {
                n = triTexto(milmillon).toString();
                textents.append(n + "Mil ");
            }

            if (millon > 0) {
                n = triTexto(millon).toString();
                textents.append(n);
            }
            // A single million alone takes "Millon". Any other million count, or any
            // thousand-millions part, takes "Millones". For 2500000, millon is 2 and cientomil is
            // 500, giving "Dos Millones Quinientos Mil ".
            if (milmillon == 0 && millon == 1) {
                textents.append("Millon ");
            } else {
                if (milmillon > 0 || millon > 0) {
                    textents.append("Millones ");
                }
            }

            if (cientomil > 0) {
                n = triTexto(cientomil).toString();
                textents.append(n + "Mil ");
            }

            if (cienSimple > 0) {
                n = triTexto(cienSimple).toString();
                textents.append(n);
            }
        }//fin else
        String decimales = "";
        // integ is the whole part as an int, used here only to detect that there is a fraction to
        // spell.
        int integ = (int) (Double.parseDouble(numberstr));
        String cents = "";
        // The cents are the digits after the last '.' or ',' in numberstr, read as a fraction and
        // rounded to hundredths. Double.toString output such as "1500.5" gives cents "5", which is
        // spelled "Cincuenta", and "1500.25" gives "Veinti" + "Cinco ".
        if (Double.parseDouble(numberstr) > integ) {

            for (int i = numberstrlength - 1; i > 0; i--) {
                if (numberstr.charAt(i) == '.' || numberstr.charAt(i) == ',') {
                    cents = numberstr.substring(i + 1, numberstr.length());
                    break;
                }
            }
            decimales = triTexto((int) Math.round(Double.parseDouble("0." + cents) * 100)).toString();
            // The cents words follow the whole part after " con ", so "1500.25" reads "Un Mil
            // Quinientos  con VeintiCinco  céntimos.", with the double blanks as shown.
            textents.append(" con " + decimales + " c\u00e9ntimos.");
        }
        else {
            codmonedaimp.equals("9");
        }

        return textents.toString();  //VALOR TOTAL EN LETRAS
    }

    /**
     * Spells a number from 0 to 999 in Spanish, each word followed by a blank: hundreds, then
     * tens, then units. 100 gives "Cien ", 115 "Ciento Quince ", 21 "VeintiUn " and 35 "Treinta y
     * Cinco ", while 0 gives "".
     */
    private static StringBuilder triTexto(int n) {
        StringBuilder output = new StringBuilder();
        int centenas = n / 100;
        int decenas = (n % 100) / 10;
        int unidades = (n % 100) % 10;
        switch (centenas) {
            case 1:
                if (decenas == 0 && unidades == 0) {
                    output.append("Cien ");
                } else {
                    output.append("Ciento ");
                }
                break;
            case 2:
                output.append("Doscientos ");
                break;
            case 3:
                output.append("Trescientos ");
                break;
            case 4:
                output.append("Cuatrocientos ");
                break;
            case 5:
                output.append("Quinientos ");
                break;
            case 6:
                output.append("Seiscientos ");
                break;
            case 7:
                output.append("Setecientos ");
                break;
            case 8:
                output.append("Ochocientos ");
                break;
            case 9:
                output.append("Novecientos ");
                break;
        }
        // 10 to 15 and 20 return at once, since their word already includes the units. 16 to 19
        // and 21 to 29 leave a prefix that the units word completes, so 16 is "DieciSeis ".
        switch (decenas) {
            case 1:
                if (unidades == 0) {
                    output.append("Diez ");
                    return output;
                } else if (unidades == 1) {
                    output.append("Once ");
                    return output;
                } else if (unidades == 2) {
                    output.append("Doce ");
                    return output;
                } else if (unidades == 3) {
                    output.append("Trece ");
                    return output;
                } else if (unidades == 4) {
                    output.append("Catorce ");
                    return output;
                } else if (unidades == 5) {
                    output.append("Quince ");
                    return output;
                } else {
                    output.append("Dieci");
                }
                break;
            case 2:
                if (unidades == 0) {
                    output.append("Veinte ");
                    return output;
                } else {
                    output.append("Veinti");
                }

                break;
            case 3:
                output.append("Treinta ");
                break;
            case 4:
                output.append("Cuarenta ");
                break;
            case 5:
                output.append("Cincuenta ");
                break;
            case 6:
                output.append("Sesenta ");
                break;
            case 7:
                output.append("Setenta ");
                break;
            case 8:
                output.append("Ochenta ");
                break;
            case 9:
                output.append("Noventa ");
                break;
        }
        // Only tens from 30 upward join their units with "y".
        if (decenas > 2 && unidades > 0)
            output.append("y ");
        switch (unidades) {
            case 1:
                output.append("Un ");
                break;
            case 2:
                output.append("Dos ");
                break;
            case 3:
                output.append("Tres ");
                break;
            case 4:
                output.append("Cuatro ");
                break;
            case 5:
                output.append("Cinco ");
                break;
            case 6:
                output.append("Seis ");
                break;
            case 7:
                output.append("Siete ");
                break;
            case 8:
                output.append("Ocho ");
                break;
            case 9:
                output.append("Nueve ");
                break;
        }
        return output;
    }

    // Centra el texto en 24 caracteres; si es más largo lo parte en dos líneas por el último espacio
    public String centrarCaracter(String texto) {
        // For "HOLA MUNDO" (10 chars), espacios is 7, so 7 blanks go before the text. Nothing is
        // added after it, so lines are padded on the left only.
        int lons = texto.length();
        String primeraParte = "";
        String blancos = "";
        int espacios=0;
        // For a 30-char text whose last blank within the first 24 chars is at index 20, the first
        // 20 chars are centered with 2 blanks. The 9 chars after the blank follow on a second
        // line, centered with 7 blanks.
        if (lons > 24) {
            String textoaux = texto.substring(0, 24);
        int ultimoEspacio = 0;
        int length = textoaux.length();
            // Looks for the last blank within the first 24 chars. If there is none, ultimoEspacio
            // stays 0 and the first line is empty. The remainder is not split again, so it can
            // still exceed 24 chars.
            for (int i = length - 1; i > 0; i--) {
                if (textoaux.charAt(i) == ' ') {
                    ultimoEspacio = i;
                    break;
                }
            }
            primeraParte = texto.substring(0, ultimoEspacio);
            espacios = (24 - primeraParte.length()) / 2;

            for (int i = 0; i < espacios; i++) {
                blancos += " ";
            }
            String linea1 = blancos + primeraParte;

            String resto = texto.substring(ultimoEspacio+1, texto.length());

            blancos = "";
            espacios = (24 - resto.length()) / 2;

            for (int i = 0; i <espacios; i++) {
                blancos += " ";
            }

            return linea1+"\n"+blancos + resto ;
        }else{
            blancos = "";
            espacios = (24 - texto.length()) / 2;

            for (int i = 0; i < espacios; i++) {
                blancos += " ";
            }
            return blancos + texto;
        }

    }

    /**
     * Returns only the blanks needed to push texto to the right edge of a 24-column line, and the
     * caller appends texto after them. "TOTAL: Gs 150.000" has 17 chars and gets 7 blanks. Text
     * over 24 chars gets "", since the loop never runs.
     */
    public String alinearIzq(String texto) {

        int espacios = 24 - texto.length();
        String blancos = "";
        for (int i = 0; i < espacios; i++) {
            blancos += " ";
        }
        return blancos;
    }

    public String DiseñoImpresion() {
        return "prueba";
    }


}
