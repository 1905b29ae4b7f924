/*
 * Lists locally stored collection receipts from the COBRANZAS table of the app's SQLite database
 * and uploads the unsent ones to a remote SQL Server reached through a JDBC connection. A masked
 * dd-mm-yyyy date field and a filter spinner decide which receipts the list shows, and a long
 * press on a row opens the Impresion activity for that receipt. Three button handlers send
 * receipts. One builds a single transactional T-SQL batch per receipt. One runs each insert as its
 * own statement. One runs the batch approach inside an AsyncTask with progress dialogs. After the
 * server confirms a receipt, its local rows get ENVIADO = 1. All handlers use the activity's
 * string fields as shared working state, so a run overwrites the values left by the previous one.
 */
package com.valvinix.ajerureCobranzaSanycer;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;

public class HistorialVentas_Detalle extends AppCompatActivity {

    /**
     * Spinner whose position 0, OPCIONES, matches no query. Every edit of the date field resets it
     * there, so the user must choose a filter again before the list is re-queried for the new
     * date.
     */
    private Spinner filtro;
    String Opcion;
    /**
     * Receipt details loaded by Modificar for the selected row. codcobranza is also reused by the
     * send handlers as the local code of the receipt currently being uploaded.
     */
    String nomcliE, nomcobE, enviado, GPS_LATITUD, GPS_LONGITUD, FECHACOBRO, numventa, codcobranza, CODCOBRADOR, CODCLIENTE;
    String NUMERORECIBO;
    private EditText fecha;
    Button enviar;
    ListView ListViewNoEnviadas;
    /**
     * Static, so the nested EnviarTask and the activity work on the same two dialogs. The first
     * tracks the running upload and the second reports the result.
     */
    public static ProgressDialog progressDialog, progressDialog2;
    /**
     * Text rows shown in the list, each shaped as NUMCOMPROBANTE, ENVIADO, IMPORTERECIBO and
     * FECGRA joined by two spaces, a bar and two spaces. The send handlers refuse to run while it
     * is empty, and Modificar parses the row at index codelim.
     */
    ArrayList<String> ListaSQlite;
    ArrayAdapter adapter;
    /**
     * duplicadas collects the receipt numbers the server already has. mensaje keeps the last
     * status text for the result dialog. progresoEnvio counts receipts confirmed by the background
     * task. cantidadventa is the pending count set by NoEnviadas. Both counts are kept as strings
     * and parsed with Integer.parseInt where they are used.
     */
    public String duplicadas, mensaje, progresoEnvio, cantidadventa;
    /**
     * Only ConexionBD() and the CONEX flag are used from this instance. Each send attempt calls
     * ConexionBD() and goes on only when CONEX is 1 afterwards.
     */
    MainActivity Main = new MainActivity();
    /**
     * codelim is the list position of the long-pressed row. pos is the end index of the receipt
     * number inside that row's text.
     */
    public int pos, codelim;
    /**
     * Set to 1 once Enviar has written the BEGIN TRY and transaction header into sqlCabecera for
     * the current receipt, and reset to 0 for each new receipt.
     */
    public int impCabecera;
    /**
     * Working copies of the receipt row being uploaded, read as text from SQLite and concatenated
     * into SQL. The sql-prefixed strings are fragments of one batch that are assembled in a fixed
     * order before execution.
     */
    public String CODCOBRANZA, CODUSUARIO, CODEMPRESA, CODSUCURSAL,
            CODMONEDA, MON_CODMONEDA, MONEDARECIBO,CODFORCOBRO, NUMCOMPROBANTE,
            TIPCOBRO, IMPORTECOBRO, SALDOCOBRO, TOTALDESCUENTO,
            COTIZACION1MR, COTIZACION2MR, VUELTOMR,FECHAPROCESO,
            CODNUMEROCUOTA, CODVENTA1,DESDEFINIDO,
            NUMCHEQUE, CODBANCO, FECGRA_COB,LIBRADOR,IMPORTERECIBO, CODTARJETA, NUMTARJETA, NUMNC, FECGRA,
            COTIZACION2,COTIZACION1,  FECHAVTO, IMPORTE, CODAFECTADA, SALDORECIBO, CODCOBRANZAFINAL,
            CODCOBRANZA2, sqlCabecera,
            sqlCheque, sqlAfectada, sqlTarjeta, sqlNC, sqlDefinido,sqlFormaPago12, enviarAfec;
    /**
     * CODDEFINIDO holds the next free DEFINIDOS code read from the server by Enviar_Nuevo_2021.
     * CODVENTAFINAL holds the code returned by Enviar's batch. sqlCommit is the commit-and-catch
     * tail of the background task's batch.
     */
    public String CODCOMPROBANTE, CODDEFINIDO, CODLIB, CODVENTAFINAL, NROCUOTA, SALDOCUOTA, sqlCommit;
    /**
     * Receipt amount that Modificar reads from IMPORTERECIBO as a double.
     */
    public Double TOTAL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historial_ventas_detalle);

       // Both dialogs use a horizontal bar. Their maximum is set later from cantidadventa, when
       // the background upload starts and when it ends.
       progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Enviando....");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(true);

        progressDialog2 = new ProgressDialog(this);
        progressDialog2.setMessage("Venta(s) Enviada(s)....");
        progressDialog2.setIndeterminate(false);
        progressDialog2.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog2.setCancelable(true);


        // Keeps the date field in dd-mm-yyyy form. Digits are extracted and missing positions are
        // shown with the letters of DDMMYYYY. Once all eight digits exist, the date is clamped to
        // a real calendar day.
        TextWatcher tw = new TextWatcher() {
            // current is the last text this watcher wrote. The setText below fires the watcher
            // again, and this value lets that second call be recognised and ignored instead of
            // reformatting in a loop.
            private String current = "";
            private String ddmmyyyy = "DDMMYYYY";
            private Calendar cal = Calendar.getInstance();

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Any edit sends the spinner back to OPCIONES, so no stale filter result stays
                // tied to a changed date.
                filtro.setSelection(0);
                if (!s.toString().equals(current)) {
                    // Keeps digits only. The pattern removes every character that is neither a
                    // digit nor a dot, and then every dot, so '15-03-YYYY' becomes '1503'.
                    String clean = s.toString().replaceAll("[^\\d.]|\\.", "");
                    String cleanC = current.replaceAll("[^\\d.]|\\.", "");

                    // sel is the cursor position in the formatted text: one per digit, plus one
                    // for each dash already passed. Typing '1503' gives cl = 4, and the loop adds
                    // one at i = 2 and one at i = 4, so sel = 6, just after '15-03-'. The bound i
                    // < 6 stops at the two dashes.
                    int cl = clean.length();
                    int sel = cl;
                    for (int i = 2; i <= cl && i < 6; i += 2) {
                        sel++;
                    }
                    //Fix for pressing delete next to a separator
                    if (clean.equals(cleanC)) sel--;

                    // Fewer than eight digits are padded from the mask. '1503' plus the tail of
                    // 'DDMMYYYY' from index 4 gives '1503YYYY', which is shown as '15-03-YYYY'.
                    if (clean.length() < 8) {
                        clean = clean + ddmmyyyy.substring(clean.length());
                    } else {
                        //This part makes sure that when we finish entering numbers
                        //the date is correct, fixing it otherwise
                        int day = Integer.parseInt(clean.substring(0, 2));
                        int mon = Integer.parseInt(clean.substring(2, 4));
                        // Only the first eight digits are read, so a digit typed past the year is
                        // dropped when the text is rebuilt.
                        int year = Integer.parseInt(clean.substring(4, 8));

                        // The month is clamped to 1..12 and the year to 1900..2100 before the day
                        // is checked against that month.
                        if (mon < 1) {
                            mon = 1;
                        } else if (mon > 12) {
                            mon = 12;
                        }
                        cal.set(Calendar.MONTH, mon - 1);
                        if (year < 1900) {
                            year = 1900;
                        } else if (year > 2100) {
                            year = 2100;
                        }
                        cal.set(Calendar.YEAR, year);
                        // ^ first set year for the line below to work correctly
                        //with leap years - otherwise, date e.g. 29/02/2012
                        //would be automatically corrected to 28/02/2012

                        day = (day > cal.getActualMaximum(Calendar.DATE)) ? cal.getActualMaximum(Calendar.DATE) : day;
                        // Example: '31022013' gives month 2 and year 2013, whose last day is 28,
                        // so day becomes 28 and clean is '28022013'. %02d is a minimum width, so
                        // the year keeps all four digits.
                        clean = String.format("%02d%02d%02d", day, mon, year);
                    }

                    // Inserts the dashes, so '28022013' becomes '28-02-2013'. The queries compare
                    // this exact text with FECHACOBRO, so rows match only when FECHACOBRO is
                    // stored in the same form. A partly typed value such as '15-03-YYYY' matches
                    // no row.
                    clean = String.format("%s-%s-%s", clean.substring(0, 2),
                            clean.substring(2, 4),
                            clean.substring(4, 8));

                    // Keeps the cursor between 0 and the text length before applying it.
                    sel = sel < 0 ? 0 : sel;
                    current = clean;
                    // This setText re-enters onTextChanged, which returns at once because the text
                    // now equals current.
                    fecha.setText(current);
                    fecha.setSelection(sel < current.length() ? sel : current.length());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        fecha = findViewById(R.id.fecha);
        fecha.addTextChangedListener(tw);

        enviar = findViewById(R.id.enviar);

        ListViewNoEnviadas = findViewById(R.id.lista);

        ListaSQlite = new ArrayList<>();

        filtro = findViewById(R.id.filtro);

        // Position 0 is a placeholder. The other four labels are matched by their text in the
        // selection listener and again in Enviar's refresh, so renaming one here breaks both
        // switches.
        String[] items = new String[]{"OPCIONES", "TODAS", "ENVIADAS", "NO ENVIADAS", "INICIO - FIN"};

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item_ajerure, items);
        filtro.setAdapter(adapter);
        filtro.setSelection(0);

        // A long press opens a dialog whose 'Verificar' button opens the chosen receipt through
        // Modificar. position indexes ListaSQlite, which backs the current adapter.
        ListViewNoEnviadas.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                AlertDialog.Builder dialog = new AlertDialog.Builder(HistorialVentas_Detalle.this);
                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                dialog.setMessage("Seleccione: ");

                dialog.setPositiveButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        codelim = position;
                    }
                });
                dialog.setNegativeButton("Verificar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // codelim must be set before Modificar runs, because Modificar reads the
                        // row at that index.
                        codelim = position;
                        Modificar();
                    }
                });
                dialog.show();

                return true;
            }
        });

        // Each selection re-runs one query for the current date and replaces the adapter.
        filtro.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The label text, not the position, selects the query. 'OPCIONES' matches no case
                // and leaves the list as it is.
                Opcion = filtro.getSelectedItem().toString();

                switch (Opcion) {
                    case "TODAS":
                        Todas();
                        break;
                    case "ENVIADAS":
                        Enviadas();
                        break;
                    case "NO ENVIADAS":
                        NoEnviadas();
                        break;
                    case "INICIO - FIN":

                        InicioFin();
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Lists every receipt for the typed day, whatever its sending state. The date is quoted
     * straight into the SQL text, so FECHACOBRO is matched as text.
     */
    private void Todas(){

        ListaSQlite = new ArrayList<>();
        SQLiteDatabase db = new AjerureSQLite(getApplicationContext()).getWritableDatabase();
        String fecha1 = "'" + fecha.getText().toString() + "'";

        // DISTINCT collapses local rows that repeat all five values, such as several rows stored
        // under one CODCOBRANZA. Column 0 is selected but never shown, so two receipts with
        // different codes but equal other values give identical list lines.
        Cursor c = db.rawQuery("SELECT DISTINCT CODCOBRANZA, RTRIM(NUMCOMPROBANTE), ENVIADO, IMPORTERECIBO," +
                "\nFECGRA FROM COBRANZAS " +
                "\nWHERE FECHACOBRO = "+fecha1, null);

        if(c.moveToFirst()){

            do{
                // Joins columns 1 to 4 with the bar separator. Modificar depends on this exact
                // separator to recover the receipt number and FECGRA.
                ListaSQlite.add(c.getString(1) + "  |  "+ c.getString(2) + "  |  "+ c.getString(3) +"  |  "+ c.getString(4));

            }while(c.moveToNext());
        }

        // A new adapter replaces the old one, so the ListView shows the ListaSQlite instance just
        // built.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, ListaSQlite);
        ListViewNoEnviadas.setAdapter(adapter);
    }


    /**
     * Same as Todas, limited to rows already flagged ENVIADO = 1.
     */
    private void Enviadas(){

        ListaSQlite = new ArrayList<>();
        SQLiteDatabase db = new AjerureSQLite(getApplicationContext()).getWritableDatabase();
        String fecha1 = "'" + fecha.getText().toString() + "'";

        Cursor c = db.rawQuery("SELECT DISTINCT CODCOBRANZA, RTRIM(NUMCOMPROBANTE), ENVIADO,IMPORTERECIBO," +
                "\nFECGRA FROM COBRANZAS " +
                "\nWHERE ENVIADO = 1 AND FECHACOBRO = "+fecha1, null);

        if(c.moveToFirst()){

            do{
                ListaSQlite.add(c.getString(1) + "  |  "+ c.getString(2) + "  |  "+ c.getString(3) +"  |  "+c.getString(4));

            }while(c.moveToNext());
        }

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, ListaSQlite);
        ListViewNoEnviadas.setAdapter(adapter);
    }

    /**
     * Lists the unsent receipts for the date. It is the only method that records their count in
     * cantidadventa, which the background upload parses for its progress dialogs.
     */
    private void NoEnviadas(){

        ListaSQlite = new ArrayList<>();
        SQLiteDatabase db = new AjerureSQLite(getApplicationContext()).getWritableDatabase();
        String fecha1 = "'" + fecha.getText().toString() + "'";

        Cursor c = db.rawQuery("SELECT DISTINCT CODCOBRANZA, RTRIM(NUMCOMPROBANTE),ENVIADO,IMPORTERECIBO, FECGRA FROM COBRANZAS " +
                "\nWHERE ENVIADO = 0 AND FECHACOBRO = "+fecha1, null);

        int total = 0;

        // The send button is made visible here only when at least one unsent receipt exists. An
        // empty result leaves both the button state and cantidadventa as they were.
        if(c.moveToFirst()){
            enviar.setVisibility(Button.VISIBLE);

            do{
                ListaSQlite.add(c.getString(1) + "  |  "+ c.getString(2) + "  |  "+ c.getString(3) +"  |  "+c.getString(4));
                total++;

            }while(c.moveToNext());
            // Example: three listed rows store '3', which is later parsed as the progress maximum.
            cantidadventa = String.valueOf(total);
        }

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, ListaSQlite);
        ListViewNoEnviadas.setAdapter(adapter);
    }

    /**
     * Ignores the date field and lists every receipt in the local table, sent or not.
     */
    private void InicioFin(){

        ListaSQlite = new ArrayList<>();
        SQLiteDatabase db = new AjerureSQLite(getApplicationContext()).getWritableDatabase();

        Cursor c = db.rawQuery("SELECT DISTINCT CODCOBRANZA, RTRIM(NUMCOMPROBANTE),ENVIADO,IMPORTERECIBO," +
                "\nFECGRA FROM COBRANZAS  ", null);

        if(c.moveToFirst()){

            do{
                ListaSQlite.add(c.getString(1) + "  |  "+ c.getString(2) + "  |  "+ c.getString(3) +"  |  "+ c.getString(4));

            }while(c.moveToNext());

        }

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, ListaSQlite);
        ListViewNoEnviadas.setAdapter(adapter);
    }


    /**
     * Recovers the receipt number and FECGRA from the long-pressed row's text and looks up the
     * local CODCOBRANZA through its linked sale. It then loads the receipt header and client names
     * into fields and opens Impresion for that code with modificar set to '1'.
     */
    public void Modificar(){

        SQLiteDatabase db = new AjerureSQLite(getApplicationContext()).getWritableDatabase();
        String fila = ListaSQlite.get(codelim);

        // The receipt number ends two characters before the first bar, which skips the two spaces
        // of the separator. Example: for 'A12  |  0  |  500  |  X' the first bar is at index 5, so
        // pos = 3 and numventa = 'A12'.
        for (int i = 0; i < fila.length(); i++) {

            if (fila.charAt(i) == '|') {

                pos = i - 2;
                numventa = fila.substring(0, pos);
                break;
            }
        }

        // Scanning backward from the end, the text after the last bar and its space, trimmed, is
        // FECGRA; in the example above that is 'X'. Both parses assume that neither value contains
        // a bar.
        for (int i = fila.length()-1; i > 0; i--) {

            if (fila.charAt(i) == '|') {

                FECGRA_COB = fila.substring(i+2,  fila.length()).trim();
                break;
            }
        }

//*********OBTENER CODCOBRANZA DEL RECIBO SELECCIONADO***************
            Cursor ccobranza = db.rawQuery("SELECT C.CODCOBRANZA, C.ENVIADO FROM " +
                    "VENTAS V JOIN FACTURAAFECTADA F ON V.CODVENTA = F.CODVENTA JOIN " +
                    "COBRANZAS C ON F.CODCOBRANZA = C.CODCOBRANZA WHERE C.NUMCOMPROBANTE = '"+numventa+
                    "' AND C.FECGRA = '"+FECGRA_COB + "'",null);

            // Only the first matching row is used. The join finds only receipts that have a
            // FACTURAAFECTADA row linked to a VENTAS row. Without a match, codcobranza and enviado
            // keep the values from an earlier call, and the next query runs with that earlier
            // code.
            if (ccobranza.moveToFirst()) {

                codcobranza = ccobranza.getString(0);
                enviado = ccobranza.getString(1);
            }

        //Datos de la cobranza seleccionada
            Cursor cobranza = db.rawQuery("\nSELECT C.FECHACOBRO, C.CODCOBRADOR, CL.CODCLIENTE," +
                    "C.GPS_LATITUD, C.GPS_LONGITUD, RTRIM(CL.NOMBRE) AS NOMBRE, RTRIM(CL.APELLIDO)AS APELLIDO," +
                    "RTRIM(CO.DESCOBRADOR) AS COBRADOR ,C.NUMCOMPROBANTE, C.ENVIADO, C.IMPORTERECIBO FROM " +
                    "COBRANZAS AS C INNER JOIN CLIENTES AS CL ON C.CODCLIENTE = CL.CODCLIENTE  " +
                    "INNER JOIN COBRADOR  AS CO ON C.CODCOBRADOR = CO.CODCOBRADOR " +
                    "WHERE C.CODCOBRANZA = "+codcobranza, null);

            // nomcliE is built as APELLIDO followed by NOMBRE (columns 6 and 5). TOTAL reads
            // IMPORTERECIBO as a double.
            if (cobranza.moveToFirst()) {

                FECHACOBRO = cobranza.getString(0);
                CODCOBRADOR = cobranza.getString(1);
                CODCLIENTE = cobranza.getString(2);
                GPS_LATITUD = cobranza.getString(3);
                GPS_LONGITUD = cobranza.getString(4);
                nomcliE = cobranza.getString(6) + " " + cobranza.getString(5);
                nomcobE = cobranza.getString(7);
                NUMERORECIBO = cobranza.getString(8);
                enviado = cobranza.getString(9);
                TOTAL = cobranza.getDouble(10);
            }

            // Abrir Impresión en modo modificación
            Intent intent = new Intent(this,Impresion.class);
            // Only the local code and the modification flag travel in the intent. The values read
            // above stay in this activity's fields.
            intent.putExtra("codcobranza", codcobranza);
            intent.putExtra("modificar","1");
            startActivity(intent);
    }


    /**
     * Turns a value into a SQL string literal by doubling embedded single quotes, so O'Neil
     * becomes 'O''Neil'. String.valueOf turns null into the text null, so a null value is sent as
     * the string 'null', not as SQL NULL.
     */
    private static String literal(String valor) {
        return "'" + String.valueOf(valor).replace("'", "''") + "'";
    }

    /**
     * Uploads every unsent receipt for the typed date, or every unsent receipt when the date field
     * is empty. Each receipt goes as one T-SQL batch that inserts all its rows inside a named
     * transaction. The batch selects the new server code on success, or 0 from its CATCH block,
     * and only a positive code marks the local rows as sent.
     */
    public void Enviar (View view){

        // The guard checks the list currently displayed, whatever filter produced it, not the
        // pending query below.
        if (ListaSQlite.isEmpty()) {
            Toast.makeText(this, "No hay ventas pendientes", Toast.LENGTH_SHORT).show();
        } else {

            SQLiteDatabase db = new AjerureSQLite(getApplicationContext()).getWritableDatabase();
            Cursor pendientes;
            duplicadas = "";

            String fecha1 = "'" + fecha.getText().toString() + "'";

            //Cobranzas pendientes, filtradas por fecha si se indicó una
            String compFecha = "";
            // An empty date field makes fecha1 exactly two quotes. In that case no date condition
            // is added and all unsent receipts are taken.
            if (!fecha1.equals("''"))
                compFecha = " AND FECHACOBRO = " + fecha1;

            // One code per receipt. A receipt can have several COBRANZAS rows under that code, and
            // the inner loop reads them.
            pendientes = db.rawQuery("SELECT DISTINCT CODCOBRANZA FROM COBRANZAS WHERE ENVIADO = 0 " +compFecha, null);

            while (pendientes.moveToNext()) {

                // Clears every batch fragment and the header flag, so nothing built for the
                // previous receipt leaks into this one.
                codcobranza = pendientes.getString(0);
                CODCOBRANZAFINAL = null;
                sqlAfectada = "";
                sqlNC = "";
                sqlTarjeta = "";
                sqlCheque = "";
                sqlCabecera = "";
                sqlDefinido = "";
                sqlFormaPago12="";
                impCabecera = 0;

                // A new connection is requested for each pending receipt. When CONEX is not 1, the
                // receipt is skipped with a toast and stays unsent.
                Connection conexion = Main.ConexionBD();
                if (Main.CONEX == 1) {

                    try {

                        Cursor c = db.rawQuery("SELECT CODCOBRANZA, CODUSUARIO, CODEMPRESA, CODSUCURSAL, CODMONEDA, MON_CODMONEDA, " +
                                "MONEDARECIBO, CODCOMPROBANTE,CODCOBRADOR, CODCLIENTE, CODFORCOBRO, NUMCOMPROBANTE, TIPOCOBRO, " +
                                "IMPORTECOBRO, SALDOCOBRO,FECHACOBRO, TOTALDESCUENTO, COTIZACION1, COTIZACION2, COTIZACION1MR, " +
                                "COTIZACION2MR, FECGRA,VUELTOMR, FECHAPROCESO, IMPORTERECIBO, SALDORECIBO, GPS_LATITUD, GPS_LONGITUD " +
                                "FROM COBRANZAS WHERE CODCOBRANZA = "+codcobranza, null);

                        // Each local row of the receipt adds one COBRANZAS insert plus its
                        // payment-form rows to the batch. All rows use @CODIGOCOB, so on the
                        // server they share one new code.
                        while (c.moveToNext()) {

                            CODCOBRANZA = c.getString(0);
                            CODUSUARIO = c.getString(1);
                            CODEMPRESA = c.getString(2);
                            CODSUCURSAL = c.getString(3);
                            CODMONEDA = c.getString(4);
                            MON_CODMONEDA = c.getString(5);
                            MONEDARECIBO = c.getString(6);
                            CODCOMPROBANTE = c.getString(7);
                            CODCOBRADOR = c.getString(8);
                            CODCLIENTE = c.getString(9);
                            CODFORCOBRO = c.getString(10);
                            NUMCOMPROBANTE = c.getString(11);
                            TIPCOBRO = c.getString(12);
                            IMPORTECOBRO = c.getString(13);
                            SALDOCOBRO = c.getString(14);
                            FECHACOBRO = c.getString(15);
                            TOTALDESCUENTO = c.getString(16);
                            COTIZACION1 = c.getString(17);
                            // In this handler COTIZACION2 and COTIZACION2MR are sent as 1,
                            // whatever the local columns hold.
                            COTIZACION2 = "1";
                            COTIZACION1MR = c.getString(19);
                            COTIZACION2MR = "1";
                            FECGRA = c.getString(21);
                            // Converts a comma-decimal amount to dot-decimal for SQL. '1.234,50'
                            // first loses its thousands dot to become '1234,50', then becomes
                            // '1234.50'. Of the three send paths, only this one normalises
                            // VUELTOMR.
                            VUELTOMR = c.getString(22).replace(".", "");
                            VUELTOMR = VUELTOMR.replace(",", ".");
                            FECHAPROCESO = c.getString(23);
                            IMPORTERECIBO = c.getString(24);
                            SALDORECIBO = c.getString(25);
                            GPS_LATITUD = c.getString(26);
                            GPS_LONGITUD = c.getString(27);


                            try {
                                // Asks the server whether this receipt number already exists for
                                // this collector. The check runs for every row of the receipt, and
                                // always before that row is added to the batch.
                                PreparedStatement statementVerificar = conexion.prepareStatement("select NUMCOMPROBANTE from COBRANZAS where NUMCOMPROBANTE = ? AND CODCOBRADOR = ?");
                                statementVerificar.setString(1, NUMCOMPROBANTE);
                                statementVerificar.setString(2, CODCOBRADOR);
                                ResultSet consulta = statementVerificar.executeQuery();

                                if (!(consulta.next())) {
                                    enviarAfec = "1";

                                    String inicio;
                                    // The header opens TRY and the transaction and sets @CODIGOCOB
                                    // to the server's highest CODCOBRANZA plus one, which is 1 on
                                    // an empty table. It is written only for the first row of each
                                    // receipt.
                                    if (impCabecera == 0) {
                                        inicio = "BEGIN TRY \n\tBEGIN TRANSACTION EnviarCobranzaMovil \n"+
                                                " DECLARE @CODIGOCOB AS NUMERIC(18) \nBEGIN \n " +
                                                "      SET @CODIGOCOB = (SELECT ISNULL(MAX(CODCOBRANZA), 0) + 1 FROM COBRANZAS) \n" +
                                                "END \n";
                                        impCabecera = 1;

                                    } else {
                                        inicio = "";
                                    }
                                    // inicio goes in front of whatever sqlCabecera already holds,
                                    // so the header stays first. Numeric fields are concatenated
                                    // bare, and text fields go through literal.
                                    sqlCabecera = inicio + sqlCabecera + "INSERT INTO COBRANZAS (CODCOBRANZA, CODUSUARIO, CODEMPRESA, " +
                                            "CODSUCURSAL, CODMONEDA, MON_CODMONEDA, MONEDARECIBO, CODCOMPROBANTE, CODCOBRADOR, " +
                                            "CODCLIENTE, CODFORCOBRO, NUMCOMPROBANTE, TIPCOBRO, IMPORTECOBRO, SALDOCOBRO, " +
                                            "FECHACOBRO, TOTALDESCUENTO, COTIZACION1, COTIZACION2, COTIZACION1MR, COTIZACION2MR, " +
                                            "FECGRA, VUELTOMR, FECHAPROCESO, IMPORTERECIBO, SALDORECIBO, GPS_LATITUD, GPS_LONGITUD)  " +
                                            "values (@CODIGOCOB," + CODUSUARIO + "," + CODEMPRESA + "," + CODSUCURSAL + "," + CODMONEDA + "," +
                                            MON_CODMONEDA + "," + MONEDARECIBO + "," + CODCOMPROBANTE + "," + CODCOBRADOR + "," + CODCLIENTE + "," +
                                            CODFORCOBRO + "," + literal(NUMCOMPROBANTE) + "," + TIPCOBRO + "," + IMPORTECOBRO + "," + SALDOCOBRO + "," +
                                            literal(FECHACOBRO) + "," + TOTALDESCUENTO + "," + COTIZACION1 + "," +
                                            COTIZACION2 + "," + COTIZACION1MR + "," + COTIZACION2MR + "," + literal(FECGRA) + "," +
                                            VUELTOMR + "," + literal(FECHAPROCESO) + "," + IMPORTERECIBO + "," +
                                            SALDORECIBO + "," + literal(GPS_LATITUD) + "," + literal(GPS_LONGITUD) + ")\n\n" +
                                            " INSERT INTO CAJAFACTURASCREDITO (CODCOBRANZA, MON_CODMONEDA, CODFORCOBRO) " +
                                            "VALUES (@CODIGOCOB, "+ CODMONEDA + ","+CODFORCOBRO+") \n";

                                    // Payment-form rows are collected in separate fragments. These
                                    // are appended after all the COBRANZAS inserts, so @CODIGOCOB
                                    // already exists when they run.
                                    switch (CODFORCOBRO) {

                                        // Form '1' needs nothing beyond the COBRANZAS and
                                        // CAJAFACTURASCREDITO inserts.
                                        case "1":

                                            break;

                                        case "3"://TARJETA
                                            // Card data comes from the first local TARJETA row of
                                            // this receipt. If there is none, CODTARJETA and
                                            // NUMTARJETA keep earlier values.
                                            Cursor t = db.rawQuery("SELECT CODTARJETA, NUMTARJETA FROM TARJETA WHERE CODCOBRANZA = "+CODCOBRANZA, null);

                                            if (t.moveToFirst()) {
                                                CODTARJETA = t.getString(0);
                                                NUMTARJETA = t.getString(1);
                                            }

                                            sqlTarjeta = "\n INSERT INTO TARJETA (CODCOBRANZA,CODMONEDA,CODFORCOBRO,CODTARJETA," +
                                                    "NUMTARJETA,IMPORTE,ESTADO,CODMONEDATAR,COTIZACION1, COTIZACION2) VALUES(@CODIGOCOB,"+ CODMONEDA + ","+
                                                    CODFORCOBRO +","+ CODTARJETA + ","+ literal(NUMTARJETA)+","+IMPORTECOBRO+",0,"+ CODMONEDA + ","+
                                                    COTIZACION1+","+ COTIZACION2+")\n";

                                            t.close();
                                            break;

                                        case "4"://NOTA CREDITO

                                            Cursor nc = db.rawQuery("SELECT NUMNOTACREDITO FROM NOTACREDITO WHERE CODCOBRANZA = "+CODCOBRANZA, null);

                                            if (nc.moveToFirst()) {

                                                NUMNC = nc.getString(0);
                                            }

                                            sqlNC = "\n INSERT INTO NOTACREDITO (CODCOBRANZA,CODMONEDA,CODFORCOBRO,CODCOMPROBANTE," +
                                                    "NUMNOTACREDITO,IMPORTE,ESTADO,CODMONEDANC,COTIZACION1, COTIZACION2, CODDEVOLUCION) " +
                                                    "VALUES(@CODIGOCOB,"+ CODMONEDA + ","+CODFORCOBRO+",9,"+NUMNC+","+IMPORTECOBRO+","+
                                                    "0,"+CODMONEDA+","+
                                                    COTIZACION1+","+
                                                    COTIZACION2+","+
                                                    "null) \n";

                                            nc.close();
                                            break;

                                        case "2"://CHEQUE

                                            // Each cheque of the receipt appends its own insert,
                                            // so a receipt paid with two cheques yields two
                                            // CHEQUERECIBIDO rows.
                                            Cursor cheque = db.rawQuery("SELECT NUMCHEQUE, CODBANCO, FECHAVCTO, LIBRADOR, IMPORTE FROM CHEQUERECIBIDO WHERE CODCOBRANZA = "+CODCOBRANZA, null);

                                            while (cheque.moveToNext()) {
                                                NUMCHEQUE = cheque.getString(0);
                                                CODBANCO = cheque.getString(1);

                                                FECHAVTO = cheque.getString(2);

                                                LIBRADOR = cheque.getString(3);
                                                String importecheques = cheque.getString(4);

                                                sqlCheque = sqlCheque + "\n INSERT INTO CHEQUERECIBIDO (NUMCHEQUE,CODMONEDA,CODSUCURSAL,CODBANCO," +
                                                        "CODCOBRANZA,COB_CODMONEDA,CODFORCOBRO,CODESTADO,CODUSUARIO,CODEMPRESA, FECHAVCTO," +
                                                        "IMPORTE, COTIZACION1, COTIZACION2, FECGRA, LIBRADOR) VALUES("+
                                                        literal(NUMCHEQUE)+","+CODMONEDA+","+CODSUCURSAL+","+CODBANCO+","+
                                                        "@CODIGOCOB,"+CODMONEDA+","+CODFORCOBRO+",1,"+CODUSUARIO+","+
                                                        CODEMPRESA+","+literal(FECHAVTO)+","+importecheques+","+
                                                        COTIZACION1+","+ COTIZACION2+","+
                                                        literal(FECGRA)+","+literal(LIBRADOR)+") \n";

                                            }
                                            cheque.close();
                                            break;

                                        case "12":

                                            // Form '12' appends an UPDATE that sets VUELTOCHE = 2
                                            // on the new server row. It works because the fragment
                                            // runs after the COBRANZAS inserts.
                                            sqlFormaPago12 = sqlFormaPago12+ "\n UPDATE COBRANZAS SET VUELTOCHE = 2 WHERE CODCOBRANZA = @CODIGOCOB AND CODFORCOBRO = "+CODFORCOBRO+"\n";
                                            break;

                                        default:

                                            // Any other form copies each matching local DEFINIDOS
                                            // description. Its code is the current maximum plus
                                            // one, computed inside the batch, so inserts executed
                                            // one after another get consecutive codes.
                                            Cursor d = db.rawQuery("SELECT DESDEFINIDO FROM DEFINIDOS WHERE CODCOBRANZA = " + CODCOBRANZA + " AND CODFORCOBRO = " + CODFORCOBRO, null);
                                            while (d.moveToNext()) {
                                                DESDEFINIDO = d.getString(0);

                                                sqlDefinido = sqlDefinido + "\n INSERT INTO DEFINIDOS (CODDEFINIDO,CODCOBRANZA,CODMONEDA,CODFORCOBRO,DESDEFINIDO) " +
                                                        "VALUES((SELECT MAX(CODDEFINIDO) + 1 FROM DEFINIDOS), @CODIGOCOB,"+ CODMONEDA + ","+CODFORCOBRO+","+literal(DESDEFINIDO)+") \n";
                                            }
                                            d.close();
                                            break;
                                    }
                                } else {

                                    // The receipt number is added to duplicadas and the row loop
                                    // stops. With enviarAfec at '0', no batch is executed for this
                                    // receipt.
                                    duplicadas = duplicadas + NUMCOMPROBANTE + ",";
                                    enviarAfec = "0";
                                    break;
                                }

                            } catch (SQLException ex) {
                                // When the check or the build fails, a toast is shown and the row
                                // loop stops.
                                Toast.makeText(getApplicationContext(), "NO SE PUDO ENVIAR VENTA, INTENTELO DE NUEVO", Toast.LENGTH_SHORT).show();
                                break;
                            }
                        }
                        c.close();

                        // The batch runs only when the last row processed passed the duplicate
                        // check.
                        if (enviarAfec.equals("1")) {
                            try {

                                // Appends one FACTURAAFECTADA insert and one balance update for
                                // each affected installment. Example: SALDOCUOTA 1000 and IMPORTE
                                // 300 leave 700 on the server.
                                Cursor as = db.rawQuery("select CODFORCOBRO, CODNUMEROCUOTA, CODVENTA, IMPORTE, FECGRA from FACTURAAFECTADA where CODCOBRANZA = " + CODCOBRANZA, null);

                                while (as.moveToNext()) {

                                    CODFORCOBRO = as.getString(0);
                                    CODNUMEROCUOTA = as.getString(1);
                                    CODVENTA1 = as.getString(2);
                                    IMPORTE = as.getString(3);
                                    FECGRA = as.getString(4);

                                    sqlAfectada = sqlAfectada + "\n INSERT INTO FACTURAAFECTADA (CODAFECTADA,CODUSUARIO,CODEMPRESA,CODCOBRANZA,CODMONEDA," +
                                            "CODFORCOBRO,CODNUMEROCUOTA,CODVENTA,IMPORTE,FECGRA) VALUES((SELECT MAX(CODAFECTADA) + 1 FROM FACTURAAFECTADA),"+
                                            CODUSUARIO+","+
                                            CODEMPRESA+","+
                                            "@CODIGOCOB,"+
                                            CODMONEDA+","+
                                            CODFORCOBRO+","+
                                            CODNUMEROCUOTA+","+
                                            CODVENTA1+","+
                                            IMPORTE+","+
                                            literal(FECGRA)+")\n";

                                    sqlAfectada = sqlAfectada + "\n UPDATE FACTURACOBRAR SET SALDOCUOTA = SALDOCUOTA - "+IMPORTE+" WHERE CODVENTA = "+CODVENTA1+" AND CODNUMEROCUOTA = "+CODNUMEROCUOTA+"\n";
                                }

                                //Lote completo en una transacción; devuelve el código generado o 0 si falló
                                String enviarSql = sqlCabecera + sqlCheque + sqlTarjeta + sqlNC + sqlDefinido + sqlFormaPago12 + sqlAfectada +
                                        "\t\tCOMMIT TRANSACTION EnviarCobranzaMovil\n\t\tSELECT @CODIGOCOB AS MAXCOB\nEND TRY\n" +
                                        "BEGIN CATCH\n\t\tROLLBACK TRANSACTION EnviarCobranzaMovil\t\t\n\n\t\tINSERT INTO LOG_ERRORES \n" +
                                        "\t\t\tSELECT 'Historial_Cobranza_Movil', ERROR_NUMBER(), ERROR_SEVERITY(), ERROR_STATE(), ERROR_PROCEDURE(), ERROR_LINE(), ERROR_MESSAGE(), GETDATE()\n" +
                                        " SELECT 0 AS MAXCOB\nEND CATCH ";

                                // The header must declare @CODIGOCOB before any fragment uses it,
                                // and COMMIT must come after every insert. The whole batch then
                                // runs in a single executeQuery call.
                                Statement st = conexion.createStatement();
                                ResultSet max = st.executeQuery(enviarSql);

                                if (max.next()) {

                                    CODVENTAFINAL = max.getString("MAXCOB");

                                    // A MAXCOB above 0 means the commit ran. Only then are the
                                    // local rows flagged ENVIADO = 1, so a failed batch leaves the
                                    // receipt pending for a later attempt.
                                    if (Integer.parseInt(CODVENTAFINAL) > 0) {

                                        CODCOBRANZAFINAL = max.getString("MAXCOB");
                                        Toast.makeText(getApplicationContext(), "COBRANZA(s) ENVIADA(s)!", Toast.LENGTH_SHORT).show();

                                        ContentValues reg = new ContentValues();
                                        reg.put("ENVIADO", "1");
                                        db.update("COBRANZAS", reg, "CODCOBRANZA=" + CODCOBRANZA, null);

                                        // The list is rebuilt with the current filter, so a sent
                                        // receipt drops out of 'NO ENVIADAS' at once.
                                        Opcion = filtro.getSelectedItem().toString();

                                        switch (Opcion) {
                                            case "TODAS":
                                                Todas();
                                                break;
                                            case "ENVIADAS":
                                                Enviadas();
                                                break;
                                            case "NO ENVIADAS":
                                                NoEnviadas();
                                                break;
                                            case "INICIO - FIN":
                                                InicioFin();
                                                break;
                                        }
                                    } else {
                                        Toast.makeText(getApplicationContext(), "\u00a1COBRANZA(s) NO ENVIADA(s)! Verificar datos.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                                max.close();
                                st.close();
                                // The connection is closed on this path, after the batch has run.
                                conexion.close();

                            } catch (SQLException ex) {
                                Toast.makeText(getApplicationContext(), "NO SE PUDO ENVIAR VENTA, INTENTELO DE NUEVO", Toast.LENGTH_SHORT).show();
                            }
                        }
                        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, ListaSQlite);
                        ListViewNoEnviadas.setAdapter(adapter);

                    }catch (Exception ex){

                        // Any other exception for this receipt shows its text in a dialog, and the
                        // loop moves on to the next receipt.
                        AlertDialog.Builder excepcion = new AlertDialog.Builder(this);

                        excepcion.setIcon(android.R.drawable.ic_dialog_alert);
                        excepcion.setMessage("Excepci\u00f3n\n"+ex.toString()+"\n"+ex.getMessage());
                        excepcion.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        excepcion.show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "NO SE PUDO ENVIAR VENTA, NO SE ENCUENTRA CONEXI\u00d3N!", Toast.LENGTH_SHORT).show();
                }
            }

            // Shown once, after all receipts, e.g. 'A12,B7,' when two were already on the server.
            if (!duplicadas.equals("")) {
                Toast.makeText(this, "Lo(s) recibo(s) "+duplicadas+" ya se enviaron", Toast.LENGTH_LONG).show();
            }
            pendientes.close();
        }
    }

    /**
     * Uploads unsent receipts for the typed date by executing each insert as its own statement
     * rather than as one batch. The first row of a receipt inserts the COBRANZAS header under a
     * code computed on the server and reads that code back. Later rows, payment-form rows and
     * affected installments reuse the code. Unlike Enviar, an empty date is not widened to all
     * dates.
     */
    public void Enviar_Nuevo_2021 (View view){

        if (ListaSQlite.isEmpty()) {
            Toast.makeText(this, "No hay ventas pendientes", Toast.LENGTH_SHORT).show();
        } else {

            SQLiteDatabase db = new AjerureSQLite(getApplicationContext()).getWritableDatabase();
            Cursor pendientes;

            String fecha1 = "'" + fecha.getText().toString() + "'";

            //Cobranzas pendientes de la fecha
            pendientes = db.rawQuery("SELECT DISTINCT CODCOBRANZA FROM COBRANZAS WHERE ENVIADO = 0 AND FECHACOBRO = "+fecha1, null);

            while (pendientes.moveToNext()) {

                codcobranza = pendientes.getString(0);
                // A null CODCOBRANZAFINAL marks that nothing has been inserted yet for this
                // receipt.
                CODCOBRANZAFINAL = null;

                Connection conexion = Main.ConexionBD();
                if (Main.CONEX == 1) {

                        Cursor c = db.rawQuery("SELECT CODCOBRANZA, CODUSUARIO, CODEMPRESA, CODSUCURSAL, CODMONEDA, MON_CODMONEDA, " +
                                "MONEDARECIBO, CODCOMPROBANTE,CODCOBRADOR, CODCLIENTE, CODFORCOBRO, NUMCOMPROBANTE, TIPOCOBRO, " +
                                "IMPORTECOBRO, SALDOCOBRO,FECHACOBRO, TOTALDESCUENTO, COTIZACION1, COTIZACION2, COTIZACION1MR, " +
                                "COTIZACION2MR, FECGRA,VUELTOMR, FECHAPROCESO, IMPORTERECIBO, SALDORECIBO, GPS_LATITUD, GPS_LONGITUD " +
                                "FROM COBRANZAS WHERE CODCOBRANZA = "+codcobranza, null);

                        while (c.moveToNext()) {

                            CODCOBRANZA = c.getString(0);
                            CODUSUARIO = c.getString(1);
                            CODEMPRESA = c.getString(2);
                            CODSUCURSAL = c.getString(3);
                            CODMONEDA = c.getString(4);
                            MON_CODMONEDA = c.getString(5);
                            MONEDARECIBO = c.getString(6);
                            CODCOMPROBANTE = c.getString(7);
                            CODCOBRADOR = c.getString(8);
                            CODCLIENTE = c.getString(9);
                            CODFORCOBRO = c.getString(10);
                            NUMCOMPROBANTE = c.getString(11);
                            TIPCOBRO = c.getString(12);
                            IMPORTECOBRO = c.getString(13);
                            SALDOCOBRO = c.getString(14);
                            FECHACOBRO = c.getString(15);
                            TOTALDESCUENTO = c.getString(16);
                            COTIZACION1 = c.getString(17);
                            COTIZACION2 = "1";
                            COTIZACION1MR = c.getString(19);
                            COTIZACION2MR = "1";
                            FECGRA = c.getString(21);
                            VUELTOMR = c.getString(22);
                            FECHAPROCESO = c.getString(23);
                            IMPORTERECIBO = c.getString(24);
                            SALDORECIBO = c.getString(25);
                            GPS_LATITUD = c.getString(26);
                            GPS_LONGITUD = c.getString(27);


                            try {
                                PreparedStatement statementVerificar = conexion.prepareStatement("select NUMCOMPROBANTE from COBRANZAS where NUMCOMPROBANTE = ? AND CODCOBRADOR = ?");
                                statementVerificar.setString(1, NUMCOMPROBANTE);
                                statementVerificar.setString(2, CODCOBRADOR);
                                ResultSet consulta = statementVerificar.executeQuery();

                                // The duplicate check can stop the receipt only before its first
                                // row is inserted. Once a code exists, later rows skip the check.
                                if (CODCOBRANZAFINAL == null && consulta.next()) {

                                    Toast.makeText(this, "El Recibo"+NUMCOMPROBANTE+" ya fue Enviado", Toast.LENGTH_SHORT).show();
                                    duplicadas = NUMCOMPROBANTE + ",";
                                    enviar.setEnabled(true);
                                    break;
                                }

                                    // The first row computes the highest CODCOBRANZA plus one on
                                    // the server. Later rows reuse CODCOBRANZAFINAL, so every row
                                    // of the receipt is inserted under the same server code.
                                    if (CODCOBRANZAFINAL == null) {

                                        sqlCabecera = "DECLARE @CODIGOCOB AS NUMERIC(18) \nBEGIN \n " +
                                                "      SET @CODIGOCOB = (SELECT ISNULL(MAX(CODCOBRANZA), 0) + 1 FROM COBRANZAS) \n" +
                                                "END \n";
                                    } else
                                        sqlCabecera = "DECLARE @CODIGOCOB AS NUMERIC(18) \nBEGIN \n " +
                                                "      SET @CODIGOCOB = "+CODCOBRANZAFINAL+" \n" +
                                                "END \n";

                                    // CODCOMPROBANTE is cleared before concatenation, so the word
                                    // null lands in the insert and the column receives SQL NULL.
                                    CODCOMPROBANTE = null;
                                    sqlCabecera += "INSERT INTO COBRANZAS (CODCOBRANZA, CODUSUARIO, CODEMPRESA, " +
                                            "CODSUCURSAL, CODMONEDA, MON_CODMONEDA, MONEDARECIBO, CODCOMPROBANTE, CODCOBRADOR, " +
                                            "CODCLIENTE, CODFORCOBRO, NUMCOMPROBANTE, TIPCOBRO, IMPORTECOBRO, SALDOCOBRO, " +
                                            "FECHACOBRO, TOTALDESCUENTO, COTIZACION1, COTIZACION2, COTIZACION1MR, COTIZACION2MR, " +
                                            "FECGRA, VUELTOMR, FECHAPROCESO, IMPORTERECIBO, SALDORECIBO, GPS_LATITUD, GPS_LONGITUD)  " +
                                            "values (@CODIGOCOB," + CODUSUARIO + "," +
                                            CODEMPRESA + "," +
                                            CODSUCURSAL + "," +
                                            CODMONEDA + "," +
                                            MON_CODMONEDA + "," +
                                            MONEDARECIBO + "," +
                                            CODCOMPROBANTE + "," +
                                            CODCOBRADOR + "," +
                                            CODCLIENTE + "," +
                                            CODFORCOBRO + "," +
                                            literal(NUMCOMPROBANTE) + "," +
                                            TIPCOBRO + "," +
                                            IMPORTECOBRO + "," +
                                            SALDOCOBRO + "," +
                                            literal(FECHACOBRO) + "," +
                                            TOTALDESCUENTO + "," +
                                            COTIZACION1 + "," +
                                            COTIZACION2 + "," +
                                            COTIZACION1MR + "," +
                                            COTIZACION2MR + "," +
                                            literal(FECGRA) + "," +
                                            VUELTOMR + "," +
                                            literal(FECHAPROCESO) + "," +
                                            IMPORTERECIBO + "," +
                                            SALDORECIBO + "," +
                                            literal(GPS_LATITUD) + "," +
                                            literal(GPS_LONGITUD) + ")\n\n" +
                                            " SELECT @CODIGOCOB AS MAXCOB";

                                    // The statement ends with SELECT @CODIGOCOB, so executeQuery
                                    // returns the code that was just used.
                                    Statement st = conexion.createStatement();

                                    ResultSet max = st.executeQuery(sqlCabecera);

                                    if (max.next()) {

                                        //Solo se toma el código generado para la primera fila de cada cobranza
                                        if (codcobranza != CODCOBRANZA2) {
                                            CODCOBRANZAFINAL = max.getString("MAXCOB");//Obteniendo valor del ultimo codigo generado
                                            CODCOBRANZA2 = codcobranza;
                                        }

                                        // From here on, values are bound as parameters, all of
                                        // them as strings.
                                        PreparedStatement ps = conexion.prepareStatement
                                                ("INSERT INTO CAJAFACTURASCREDITO ( CODCOBRANZA, MON_CODMONEDA, CODFORCOBRO) " +
                                                        "VALUES (?,?,?)");

                                        ps.setString(1, CODCOBRANZAFINAL);
                                        ps.setString(2, CODMONEDA);
                                        ps.setString(3, CODFORCOBRO);
                                        ps.execute();

                                    switch (CODFORCOBRO) {

                                        case "1":

                                            break;

                                        case "3"://TARJETA

                                            Cursor t = db.rawQuery("SELECT CODTARJETA, NUMTARJETA FROM TARJETA WHERE CODCOBRANZA = " + CODCOBRANZA, null);

                                            if (t.moveToFirst()) {
                                                CODTARJETA = t.getString(0);
                                                NUMTARJETA = t.getString(1);
                                            }

                                            ps = conexion.prepareStatement
                                                    ("INSERT INTO TARJETA (CODCOBRANZA,CODMONEDA,CODFORCOBRO,CODTARJETA," +
                                                            "NUMTARJETA,IMPORTE,ESTADO,CODMONEDATAR,COTIZACION1, COTIZACION2) " +
                                                            "VALUES(?,?,?,?,?,?,?,?,?,?)");

                                            ps.setString(1, CODCOBRANZAFINAL);
                                            ps.setString(2, CODMONEDA);
                                            ps.setString(3, CODFORCOBRO);
                                            ps.setString(4, CODTARJETA);
                                            ps.setString(5, NUMTARJETA);
                                            ps.setString(6, IMPORTECOBRO);
                                            ps.setString(7, "0"); //ESTADO
                                            ps.setString(8, CODMONEDA);
                                            ps.setString(9, COTIZACION1);
                                            ps.setString(10, COTIZACION2);

                                            ps.execute();

                                            t.close();
                                            break;

                                        case "4"://NOTA CREDITO

                                            Cursor nc = db.rawQuery("SELECT NUMNOTACREDITO FROM NOTACREDITO WHERE CODCOBRANZA = " + CODCOBRANZA, null);

                                            if (nc.moveToFirst()) {

                                                NUMNC = nc.getString(0);
                                            }

                                            ps = conexion.prepareStatement
                                                    ("INSERT INTO NOTACREDITO (CODCOBRANZA,CODMONEDA,CODFORCOBRO,CODCOMPROBANTE," +
                                                            "NUMNOTACREDITO,IMPORTE,ESTADO,CODMONEDANC,COTIZACION1, COTIZACION2, " +
                                                            "CODDEVOLUCION) VALUES(?,?,?,?,?,?,?,?,?,?,?)");

                                            ps.setString(1, CODCOBRANZAFINAL);
                                            ps.setString(2, CODMONEDA);
                                            ps.setString(3, CODFORCOBRO);
                                            ps.setString(4, "9");
                                            ps.setString(5, NUMNC);
                                            ps.setString(6, IMPORTECOBRO);
                                            ps.setString(7, "0"); //ESTADO
                                            ps.setString(8, CODMONEDA);
                                            ps.setString(9, COTIZACION1);
                                            ps.setString(10, COTIZACION2);
                                            ps.setString(11, null);
                                            ps.execute();

                                            nc.close();
                                            break;

                                        case "2"://CHEQUE

                                            Cursor cheque = db.rawQuery("SELECT NUMCHEQUE, CODBANCO, FECHAVCTO, LIBRADOR, IMPORTE FROM CHEQUERECIBIDO WHERE CODCOBRANZA = " + CODCOBRANZA, null);

                                            while (cheque.moveToNext()) {

                                                NUMCHEQUE = cheque.getString(0);
                                                CODBANCO = cheque.getString(1);

                                                FECHAVTO = cheque.getString(2);

                                                LIBRADOR = cheque.getString(3);
                                                String importecheques = cheque.getString(4);

                                                ps = conexion.prepareStatement
                                                        ("INSERT INTO CHEQUERECIBIDO (NUMCHEQUE,CODMONEDA,CODSUCURSAL,CODBANCO," +
                                                                "CODCOBRANZA,COB_CODMONEDA,CODFORCOBRO,CODESTADO,CODUSUARIO,CODEMPRESA, FECHAVCTO," +
                                                                "IMPORTE, COTIZACION1, COTIZACION2, FECGRA, LIBRADOR, CODLIBRADOR) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

                                                ps.setString(1, NUMCHEQUE);
                                                ps.setString(2, CODMONEDA);
                                                ps.setString(3, CODSUCURSAL);
                                                ps.setString(4, CODBANCO);
                                                ps.setString(5, CODCOBRANZAFINAL);
                                                ps.setString(6, CODMONEDA);
                                                ps.setString(7, CODFORCOBRO);
                                                ps.setString(8, "1"); //ESTADO
                                                ps.setString(9, CODUSUARIO);
                                                ps.setString(10, CODEMPRESA);
                                                ps.setString(11, FECHAVTO);
                                                ps.setString(12, importecheques);
                                                ps.setString(13, COTIZACION1);
                                                ps.setString(14, COTIZACION2);
                                                ps.setString(15, FECGRA);
                                                ps.setString(16, LIBRADOR);
                                                ps.setString(17, null);

                                                ps.execute();

                                            }
                                            cheque.close();
                                            break;

                                        case "12":

                                            ps = conexion.prepareStatement
                                                    ("UPDATE COBRANZAS SET VUELTOCHE = 2 WHERE CODCOBRANZA = " +
                                                            CODCOBRANZAFINAL+" AND CODFORCOBRO = "+CODFORCOBRO);

                                            ps.execute();
                                            break;

                                        default:

                                            // The next DEFINIDOS code is read from the server as
                                            // MAXCOD plus one, before the insert. Example: MAXCOD
                                            // 41 gives 42.
                                            ResultSet mc = st.executeQuery("select max(CODDEFINIDO) as MAXCOD from DEFINIDOS");

                                            if (mc.next()) {

                                                CODDEFINIDO = String.valueOf(Integer.parseInt(mc.getString("MAXCOD")) + 1);//Siguiente codigo disponible
                                            }

                                            // Only the first local description for this receipt
                                            // and form is sent.
                                            Cursor d = db.rawQuery("SELECT DESDEFINIDO FROM DEFINIDOS WHERE CODCOBRANZA = " + CODCOBRANZA + " AND CODFORCOBRO = " + CODFORCOBRO, null);

                                            if (d.moveToFirst()) {
                                                DESDEFINIDO = d.getString(0);
                                            }

                                            ps = conexion.prepareStatement
                                                    ("INSERT INTO DEFINIDOS (CODDEFINIDO,CODCOBRANZA,CODMONEDA,CODFORCOBRO,DESDEFINIDO) " +
                                                            "VALUES(?,?,?,?,?)");

                                            ps.setString(1, CODDEFINIDO);
                                            ps.setString(2, CODCOBRANZAFINAL);
                                            ps.setString(3, CODMONEDA);
                                            ps.setString(4, CODFORCOBRO);
                                            ps.setString(5, DESDEFINIDO);

                                            ps.execute();

                                            d.close();
                                            break;
                                    }
                                        ps.close();
                                    }

                            } catch (SQLException ex) {
                                Toast.makeText(getApplicationContext(), "NO SE PUDO ENVIAR VENTA, INTENTELO DE NUEVO", Toast.LENGTH_SHORT).show();
                                break;
                            }
                        }

                        // Affected installments are sent only when a header row was inserted. For
                        // each one, the server's highest CODAFECTADA is read first and the next
                        // value is used.
                        if (CODCOBRANZAFINAL != null) {
                            try {

                                Cursor as = db.rawQuery("select CODFORCOBRO, CODNUMEROCUOTA, CODVENTA, IMPORTE, FECGRA from FACTURAAFECTADA where CODCOBRANZA = " + CODCOBRANZA, null);

                                while (as.moveToNext()) {

                                    Statement mxaf = conexion.createStatement();

                                    ResultSet mca = mxaf.executeQuery("select max(CODAFECTADA) as MAXCOD from FACTURAAFECTADA");

                                    if (mca.next()) {

                                        CODAFECTADA = String.valueOf(Integer.parseInt(mca.getString("MAXCOD")) + 1);//Siguiente codigo disponible
                                    }

                                    CODFORCOBRO = as.getString(0);
                                    CODNUMEROCUOTA = as.getString(1);
                                    CODVENTA1 = as.getString(2);
                                    IMPORTE = as.getString(3);
                                    FECGRA = as.getString(4);

                                    PreparedStatement psAfectada = conexion.prepareStatement
                                            ("INSERT INTO FACTURAAFECTADA (CODAFECTADA,CODUSUARIO,CODEMPRESA,CODCOBRANZA,CODMONEDA," +
                                                    "CODFORCOBRO,CODNUMEROCUOTA,CODVENTA,IMPORTE,FECGRA) VALUES(?,?,?,?,?,?,?,?,?,?)");

                                    psAfectada.setString(1, CODAFECTADA);
                                    psAfectada.setString(2, CODUSUARIO);
                                    psAfectada.setString(3, CODEMPRESA);
                                    psAfectada.setString(4, CODCOBRANZAFINAL);
                                    psAfectada.setString(5, CODMONEDA);
                                    psAfectada.setString(6, CODFORCOBRO);
                                    psAfectada.setString(7, CODNUMEROCUOTA);
                                    psAfectada.setString(8, CODVENTA1);
                                    psAfectada.setString(9, IMPORTE);
                                    psAfectada.setString(10, FECGRA);

                                    psAfectada.execute();


                                    PreparedStatement psFC = conexion.prepareStatement
                                            ("UPDATE FACTURACOBRAR SET SALDOCUOTA = SALDOCUOTA - " + IMPORTE +
                                                    " WHERE CODVENTA = " + CODVENTA1 + " AND CODNUMEROCUOTA = " + CODNUMEROCUOTA);

                                    psFC.execute();

                                    mca.close();
                                    mxaf.close();
                                    psFC.close();
                                }

                            } catch (SQLException ex) {
                                Toast.makeText(getApplicationContext(), "NO SE PUDO ENVIAR VENTA, INTENTELO DE NUEVO", Toast.LENGTH_SHORT).show();
                                // continue skips the success steps below, so this receipt is not
                                // marked sent.
                                continue;
                            }
                            Toast.makeText(getApplicationContext(), "COBRANZA ENVIADA !", Toast.LENGTH_SHORT).show();

                            // Marks the local rows sent, hides the send button and empties the
                            // list. Another tap then reports no pending receipts until a filter is
                            // chosen again.
                            ContentValues reg = new ContentValues();
                            reg.put("ENVIADO", "1");
                            db.update("COBRANZAS", reg, "CODCOBRANZA=" + CODCOBRANZA, null);
                            enviar.setVisibility(Button.INVISIBLE);
                            ListaSQlite.clear();
                            adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, ListaSQlite);
                            ListViewNoEnviadas.setAdapter(adapter);
                        }
                    // Errors while closing the connection are ignored.
                    try {
                        conexion.close();
                    } catch (SQLException e) {
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "NO SE PUDO ENVIAR VENTA, NO SE ENCUENTRA CONEXI\u00d3N!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Starts the background upload, then at once hides the send button and empties the list. The
     * task reads pending rows from SQLite, not from the list, so clearing the list does not change
     * what is sent. cantidadventa must already have been set by NoEnviadas, because the task
     * parses it when it starts.
     */
    public void EnviarEnSegundoPlano (View view){

        if (ListaSQlite.isEmpty()) {
            Toast.makeText(this, "No hay ventas pendientes", Toast.LENGTH_SHORT).show();
        } else {

            EnviarTask enviarTask = new EnviarTask(getApplicationContext());
            enviarTask.execute();

            enviar.setVisibility(Button.INVISIBLE);
            ListaSQlite.clear();
            adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, ListaSQlite);
            ListViewNoEnviadas.setAdapter(adapter);
        }
    }

    /**
     * Runs the batch upload off the main thread for receipts of the typed date. It leaves the
     * status text in mensaje and the number of confirmed receipts in progresoEnvio for
     * onPostExecute to show.
     */
    private class EnviarTask extends AsyncTask<String, Void, String> {

        int ban_aceptar=0;

        private Context context;

        public EnviarTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the main thread before the upload starts. The bar's maximum is the pending
            // count parsed from cantidadventa.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMax(Integer.parseInt(cantidadventa));
            progressDialog.show();

        }

        @Override
        protected void onPostExecute(String s) {
            // Shows the result. The second dialog's bar advances by progresoEnvio out of
            // cantidadventa, e.g. 3 of 5. Its message carries only the last status stored in
            // mensaje.
            progressDialog.dismiss();
            ban_aceptar=1;

            progressDialog2.setMessage("Venta(s) Enviada(s)!!\n" +mensaje);
            progressDialog2.setMax(Integer.parseInt(cantidadventa));
            progressDialog2.incrementProgressBy(Integer.parseInt(progresoEnvio));

            progressDialog2.setButton(DialogInterface.BUTTON_POSITIVE, "Aceptar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    progressDialog2.dismiss();
                }
            });
            progressDialog2.show();
        }

        @Override
        protected String doInBackground(String... strings) {

            SQLiteDatabase db = new AjerureSQLite(getApplicationContext()).getWritableDatabase();
            Cursor pendientes;
            // Counts the receipts the server confirms during this run.
            progresoEnvio = "0";

            // The date text is read once at the start of the run, so the set of receipts uploaded
            // is fixed by what the field held then.
            String fecha1 = "'" + fecha.getText().toString() + "'";

            //Cobranzas pendientes de la fecha
            pendientes = db.rawQuery("SELECT DISTINCT CODCOBRANZA FROM COBRANZAS WHERE ENVIADO = 0 AND FECHACOBRO = "+fecha1, null);

            while (pendientes.moveToNext()) {

                codcobranza = pendientes.getString(0);
                CODCOBRANZAFINAL = null;

                Connection conexion = Main.ConexionBD();
                if (Main.CONEX == 1) {

                    // Fragments are reset for each receipt, so every receipt becomes its own
                    // transaction.
                    sqlAfectada = "";
                    sqlCheque = "";
                    sqlDefinido = "";
                    sqlTarjeta = "";
                    sqlNC = "";
                    sqlCabecera = "";
                    sqlCommit = "";

                        // Reads every local row stored under this receipt's code. Each row
                        // contributes its own COBRANZAS insert to the same batch.
                        Cursor c = db.rawQuery("SELECT CODCOBRANZA, CODUSUARIO, CODEMPRESA, CODSUCURSAL, CODMONEDA, MON_CODMONEDA, " +
                                "MONEDARECIBO, CODCOMPROBANTE,CODCOBRADOR, CODCLIENTE, CODFORCOBRO, NUMCOMPROBANTE, TIPOCOBRO, " +
                                "IMPORTECOBRO, SALDOCOBRO,FECHACOBRO, TOTALDESCUENTO, COTIZACION1, COTIZACION2, COTIZACION1MR, " +
                                "COTIZACION2MR, FECGRA,VUELTOMR, FECHAPROCESO, IMPORTERECIBO, SALDORECIBO, GPS_LATITUD, GPS_LONGITUD " +
                                "FROM COBRANZAS WHERE CODCOBRANZA = "+codcobranza, null);

                        while (c.moveToNext()) {

                            CODCOBRANZA = c.getString(0);
                            CODUSUARIO = c.getString(1);
                            CODEMPRESA = c.getString(2);
                            CODSUCURSAL = c.getString(3);
                            CODMONEDA = c.getString(4);
                            MON_CODMONEDA = c.getString(5);
                            MONEDARECIBO = c.getString(6);
                            CODCOMPROBANTE = c.getString(7);
                            CODCOBRADOR = c.getString(8);
                            CODCLIENTE = c.getString(9);
                            CODFORCOBRO = c.getString(10);
                            NUMCOMPROBANTE = c.getString(11);
                            TIPCOBRO = c.getString(12);
                            IMPORTECOBRO = c.getString(13);
                            SALDOCOBRO = c.getString(14);
                            FECHACOBRO = c.getString(15);
                            TOTALDESCUENTO = c.getString(16);
                            COTIZACION1 = c.getString(17);
                            COTIZACION2 = "1";
                            COTIZACION1MR = c.getString(19);
                            COTIZACION2MR = "1";
                            FECGRA = c.getString(21);
                            VUELTOMR = c.getString(22);
                            FECHAPROCESO = c.getString(23);
                            IMPORTERECIBO = c.getString(24);
                            SALDORECIBO = c.getString(25);
                            GPS_LATITUD = c.getString(26);
                            GPS_LONGITUD = c.getString(27);


                            try {
                                // Unlike Enviar, this duplicate check matches the receipt number
                                // alone, without the collector.
                                PreparedStatement statementVerificar = conexion.prepareStatement("select NUMCOMPROBANTE from COBRANZAS where NUMCOMPROBANTE = ?");
                                statementVerificar.setString(1, NUMCOMPROBANTE);
                                ResultSet consulta = statementVerificar.executeQuery();

                                if (!(consulta.next())) {

                                    // CODCOBRANZAFINAL only flags that at least one row entered
                                    // the batch. The SQL itself refers to the variable @CODIGOCOB.
                                    CODCOBRANZAFINAL = "@CODIGOCOB";
                                    // The TRY and transaction header is written only while
                                    // sqlCabecera is still empty, which means for the receipt's
                                    // first row. Each further row appends another COBRANZAS insert
                                    // and its CAJAFACTURASCREDITO row.
                                    sqlCabecera = (sqlCabecera.equals("") ? "BEGIN TRY \n BEGIN TRANSACTION CobranzaMovil \n"+
                                            " DECLARE @CODIGOCOB AS NUMERIC(18) \nBEGIN \n " +
                                            "      SET @CODIGOCOB = (SELECT ISNULL(MAX(CODCOBRANZA), 0) + 1 FROM COBRANZAS) \n" +
                                            "END \n" : sqlCabecera)+
                                            "\n INSERT INTO COBRANZAS (CODCOBRANZA, CODUSUARIO, CODEMPRESA, CODSUCURSAL, CODMONEDA, " +
                                            "MON_CODMONEDA, MONEDARECIBO, CODCOMPROBANTE, CODCOBRADOR, CODCLIENTE, CODFORCOBRO, " +
                                            "NUMCOMPROBANTE, TIPCOBRO, IMPORTECOBRO, SALDOCOBRO, FECHACOBRO, TOTALDESCUENTO, " +
                                            "COTIZACION1, COTIZACION2, COTIZACION1MR, COTIZACION2MR, FECGRA, VUELTOMR, " +
                                            "FECHAPROCESO, IMPORTERECIBO, SALDORECIBO, GPS_LATITUD, GPS_LONGITUD)  " +
                                            "values (@CODIGOCOB,"+CODUSUARIO+","+CODEMPRESA+","+CODSUCURSAL+","+CODMONEDA+"," +
                                            MON_CODMONEDA +","+MONEDARECIBO+","+CODCOMPROBANTE+","+CODCOBRADOR+","+CODCLIENTE+"," +
                                            CODFORCOBRO+","+literal(NUMCOMPROBANTE)+","+TIPCOBRO+","+IMPORTECOBRO+","+SALDOCOBRO+"," +
                                            literal(FECHACOBRO)+","+TOTALDESCUENTO+","+COTIZACION1+","+COTIZACION2+","+COTIZACION1MR+"," +
                                            COTIZACION2MR+","+literal(FECGRA)+","+VUELTOMR+"," +
                                            literal(FECHAPROCESO)+","+IMPORTERECIBO+","+SALDORECIBO+"," +
                                            literal(GPS_LATITUD)+","+literal(GPS_LONGITUD)+")" +

                                            "\n\nINSERT INTO CAJAFACTURASCREDITO (CODCOBRANZA, MON_CODMONEDA, CODFORCOBRO) " +
                                            " VALUES (@CODIGOCOB,"+CODMONEDA+","+CODFORCOBRO+") ";

                                    // Payment forms are handled as in Enviar, except that form
                                    // '12' adds nothing here.
                                    switch (CODFORCOBRO) {
                                        case "1":
                                            break;

                                        case "3"://TARJETA
                                            Cursor t = db.rawQuery("SELECT CODTARJETA, NUMTARJETA FROM TARJETA WHERE CODCOBRANZA = " + CODCOBRANZA, null);

                                            if (t.moveToFirst()) {
                                                CODTARJETA = t.getString(0);
                                                NUMTARJETA = t.getString(1);
                                            }

                                            sqlTarjeta = "\n INSERT INTO TARJETA (CODCOBRANZA,CODMONEDA,CODFORCOBRO,CODTARJETA," +
                                                    "NUMTARJETA,IMPORTE,ESTADO,CODMONEDATAR,COTIZACION1, COTIZACION2) VALUES(@CODIGOCOB," + CODMONEDA + "," +
                                                    CODFORCOBRO + "," + CODTARJETA + "," + literal(NUMTARJETA) + "," + IMPORTECOBRO + ",0," + CODMONEDA + "," +
                                                    COTIZACION1 + "," + COTIZACION2 + ")";

                                            t.close();
                                            break;

                                        case "4"://NOTA CREDITO

                                            Cursor nc = db.rawQuery("SELECT NUMNOTACREDITO FROM NOTACREDITO WHERE CODCOBRANZA = " + CODCOBRANZA, null);

                                            if (nc.moveToFirst()) {

                                                NUMNC = nc.getString(0);
                                            }

                                            sqlNC = "\n INSERT INTO NOTACREDITO (CODCOBRANZA,CODMONEDA,CODFORCOBRO,CODCOMPROBANTE," +
                                                    "NUMNOTACREDITO,IMPORTE,ESTADO,CODMONEDANC,COTIZACION1, COTIZACION2, CODDEVOLUCION) " +
                                                    "VALUES(@CODIGOCOB," + CODMONEDA + "," + CODFORCOBRO + ",9," + NUMNC + "," + IMPORTECOBRO + "," +
                                                    "0," + CODMONEDA + "," +
                                                    COTIZACION1 + "," +
                                                    COTIZACION2 + "," +
                                                    "NULL)";

                                            nc.close();
                                            break;

                                        case "2"://CHEQUE

                                            Cursor cheque = db.rawQuery("SELECT NUMCHEQUE, CODBANCO, FECHAVCTO, LIBRADOR, IMPORTE FROM CHEQUERECIBIDO WHERE CODCOBRANZA = " + CODCOBRANZA, null);

                                            // Each cheque appends its own insert to sqlCheque.
                                            // CODLIBRADOR is always sent as NULL.
                                            while (cheque.moveToNext()) {
                                                NUMCHEQUE = cheque.getString(0);
                                                CODBANCO = cheque.getString(1);

                                                FECHAVTO = cheque.getString(2);

                                                LIBRADOR = cheque.getString(3);
                                                String importecheques = cheque.getString(4);

                                                sqlCheque = sqlCheque + "\n INSERT INTO CHEQUERECIBIDO (NUMCHEQUE,CODMONEDA,CODSUCURSAL,CODBANCO," +
                                                        "CODCOBRANZA,COB_CODMONEDA,CODFORCOBRO,CODESTADO,CODUSUARIO,CODEMPRESA, FECHAVCTO," +
                                                        "IMPORTE, COTIZACION1, COTIZACION2, FECGRA, LIBRADOR, CODLIBRADOR) VALUES(" +
                                                        literal(NUMCHEQUE) + "," + CODMONEDA + "," + CODSUCURSAL + "," + CODBANCO + "," +
                                                        "@CODIGOCOB," + CODMONEDA + "," + CODFORCOBRO + ",1," + CODUSUARIO + "," +
                                                        CODEMPRESA + "," + literal(FECHAVTO) + "," + importecheques + "," +
                                                        COTIZACION1 + "," + COTIZACION2 + "," +
                                                        literal(FECGRA) + "," + literal(LIBRADOR) + ",NULL)";

                                            }
                                            cheque.close();
                                            break;

                                        case "12":
                                            break;

                                        default:

                                            Cursor d = db.rawQuery("SELECT DESDEFINIDO FROM DEFINIDOS WHERE CODCOBRANZA = " + CODCOBRANZA + " AND CODFORCOBRO = " + CODFORCOBRO, null);
                                            if (d.moveToFirst()) {
                                                DESDEFINIDO = d.getString(0);
                                            }

                                            // Because of ISNULL, the first code is 1 when the
                                            // DEFINIDOS table is empty.
                                            sqlDefinido = sqlDefinido + "\n INSERT INTO DEFINIDOS (CODDEFINIDO,CODCOBRANZA,CODMONEDA,CODFORCOBRO,DESDEFINIDO) " +
                                                    "VALUES((SELECT ISNULL(MAX(CODDEFINIDO), 0) + 1 FROM DEFINIDOS),@CODIGOCOB," + CODMONEDA + "," + CODFORCOBRO + "," + literal(DESDEFINIDO) + ")";
                                            d.close();
                                            break;
                                    }
                                } else {

                                    mensaje = "El Recibo"+NUMCOMPROBANTE+" ya fue Enviado";
                                    // Views may only be changed on the main thread, so re-enabling
                                    // the button is posted there.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            enviar.setEnabled(true);
                                        }
                                    });
                                    // If the first row is a duplicate, CODCOBRANZAFINAL stays null
                                    // and no batch runs for this receipt.
                                    break;
                                }

                            } catch (SQLException ex) {
                                mensaje = "NO SE PUDO ENVIAR VENTA, INTENTELO DE NUEVO \n"+ex.toString();
                                break;
                            }
                        }

                    if (CODCOBRANZAFINAL != null) {
                        try {

                            Cursor as = db.rawQuery("select CODFORCOBRO, CODNUMEROCUOTA, CODVENTA, IMPORTE, FECGRA from FACTURAAFECTADA where CODCOBRANZA = " + CODCOBRANZA, null);

                            // secuen numbers the variable declared for each affected installment.
                            int secuen = 0;

                            while (as.moveToNext()) {

                                secuen++;
                                CODFORCOBRO = as.getString(0);
                                CODNUMEROCUOTA = as.getString(1);
                                CODVENTA1 = as.getString(2);
                                IMPORTE = as.getString(3);
                                FECGRA = as.getString(4);

                                // Each installment declares its own variable (@CODIGOAF1,
                                // @CODIGOAF2 and so on), because T-SQL rejects declaring the same
                                // name twice in one batch. Each is set to the server's highest
                                // CODAFECTADA plus one at that moment, so consecutive inserts get
                                // consecutive codes.
                                sqlAfectada = sqlAfectada +
                                        "\n DECLARE @CODIGOAF"+secuen+" AS NUMERIC(18) \n" +
                                        "BEGIN \n       " +
                                        "SET @CODIGOAF"+secuen+" = (SELECT ISNULL(MAX(CODAFECTADA), 0) + 1 FROM FACTURAAFECTADA) \n" +
                                        "END \n"+

                                        "INSERT INTO FACTURAAFECTADA (CODAFECTADA,CODUSUARIO,CODEMPRESA,CODCOBRANZA," +
                                        "CODMONEDA,CODFORCOBRO,CODNUMEROCUOTA,CODVENTA,IMPORTE,FECGRA) " +
                                        "VALUES(@CODIGOAF"+secuen+","+
                                        CODUSUARIO + "," +
                                        CODEMPRESA + "," +
                                        "@CODIGOCOB," +
                                        CODMONEDA + "," +
                                        CODFORCOBRO + "," +
                                        CODNUMEROCUOTA + "," +
                                        CODVENTA1 + "," +
                                        IMPORTE + "," +
                                        literal(FECGRA) + ")\n";

                                // Lowers the installment balance on the server by the amount
                                // applied. Example: SALDOCUOTA 800 and IMPORTE 200 leave 600.
                                sqlAfectada = sqlAfectada + "\nUPDATE FACTURACOBRAR SET SALDOCUOTA = SALDOCUOTA - " + IMPORTE +
                                        " WHERE CODVENTA = " + CODVENTA1 + " AND CODNUMEROCUOTA = " + CODNUMEROCUOTA + "\n";
                            }
                        } catch (Exception ex) {
                            mensaje = "NO SE PUDO ENVIAR VENTA, INTENTELO DE NUEVO";
                            continue;
                        }

                    // On success this tail commits and selects the code. On error it rolls back,
                    // logs to LOG_ERRORES and selects 0.
                    sqlCommit = "\n COMMIT TRAN CobranzaMovil \n SELECT @CODIGOCOB AS MAXCOB \n END TRY \n BEGIN CATCH \n ROLLBACK TRANSACTION CobranzaMovil \n INSERT INTO LOG_ERRORES \n SELECT 'Cobranza_Movil', ERROR_NUMBER(), ERROR_SEVERITY(), ERROR_STATE(), ERROR_PROCEDURE(), ERROR_LINE(), ERROR_MESSAGE(), GETDATE() \n SELECT 0 \n END CATCH";

                        try {
                            // The header declares @CODIGOCOB and opens the transaction, the
                            // fragments use that variable, and sqlCommit closes both the
                            // transaction and the TRY. Any other order breaks the batch.
                            String enviarSql = sqlCabecera + sqlCheque + sqlTarjeta + sqlNC + sqlDefinido + sqlAfectada + sqlCommit;
                            PreparedStatement ps = conexion.prepareStatement(enviarSql);
                            ResultSet max = ps.executeQuery();
                            // The first column of the first result is the code or 0. Only a
                            // positive value counts as sent: it increments progresoEnvio and flags
                            // the local rows.
                            if (max.next() && max.getInt(1) > 0) {
                                mensaje = "COBRANZA ENVIADA !";
                                progresoEnvio = String.valueOf(Integer.parseInt(progresoEnvio) + 1);

                                ContentValues reg = new ContentValues();
                                reg.put("ENVIADO", "1");
                                db.update("COBRANZAS", reg, "CODCOBRANZA=" + CODCOBRANZA, null);
                            } else {
                                mensaje = "\u00a1COBRANZA(s) NO ENVIADA(s)! Verificar datos.";
                            }
                            max.close();
                            ps.close();
                            conexion.close();

                        } catch (SQLException ex) {
                            // Each outcome overwrites mensaje, so after several receipts only the
                            // last one reaches the result dialog.
                            mensaje = "NO SE PUDO ENVIAR COBRANZA \n"+ex.toString();
                        }
                    }

                } else {
                    mensaje = "NO SE PUDO ENVIAR COBRANZA, NO SE ENCUENTRA CONEXI\u00d3N!";
                }

            }

            return null;

        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // Advances the upload bar by the current value of progresoEnvio.
            progressDialog.incrementProgressBy(Integer.parseInt(progresoEnvio));
        }
    }
}
