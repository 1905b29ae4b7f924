/*
 * Lists a client's installments that still have a balance in one currency, lets the collector
 * select some of them while a running total is kept in the total label, and passes the selection
 * on. Each row index ties together four parallel structures: the display text in pendientes, the
 * "CODVENTA | CUOTA | SALDO" text in pendienteEnviar, the estado flag and the enviar slot, so they
 * must change together. A tap toggles a row, a long press selects it and asks for a partial amount
 * that AceptarP checks against the database, and FormaCobro hands the selected rows either to
 * CobranzaDetalle or back to the caller when atras is 1. Amounts for currency "7" are shown with
 * dots between thousands and stripped of those dots before parsing.
 */
package com.valvinix.ajerureCobranzaSanycer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class Pendiente extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback{

    /**
     * Multiple-choice list of the installments; the handlers below keep its check marks in line
     * with estado, and it is locked while atras is 1 until the user agrees to modify, and while
     * the partial-amount dialog is pending.
     */
    private ListView miLista;
    /**
     * In onCreate with atras set to 1 it counts the rows read so far, so it holds the index of the
     * current row when a restored sale code matches.
     */
    public int pos;
    /**
     * Row of the last long press; AceptarP reads it after the dialog's Aceptar, so it must be set
     * before pedirMontoParcial runs.
     */
    public int posicion;
    /**
     * Scratch values: importe is the amount parsed from a row and totalpendiente is the new total
     * written to the total label.
     */
    public double importe;
    public double totalpendiente;
    public EditText parcial;
    /**
     * parcialalert holds the text typed into the partial-amount dialog at the moment Aceptar is
     * pressed.
     */
    public String parcialalert, modificar;
    /**
     * Values received through the Intent; CODMONEDA picks the amount format everywhere, with "7"
     * meaning dot-grouped amounts and any other value plain decimal text.
     */
    public String IRPCliente, nomcobE, nomcliE, CODCLIENTE, CODCOBRADOR, CODVENTA, CODIGO, VENCIMIENTO, SALDO, CUOTA, 
            FECHACOB, GPS_LATITUD, GPS_LONGITUD, NRORECIBO, CODCOMPROBANTE, CODMONEDA, parcialdolar;
	/**
	 * Balance read as a double, filled only when CODMONEDA is "9"; for other currencies the
	 * balance is read as text into SALDO.
	 */
	public double SALDO_1;
	/**
	 * cantFactura is the number of rows now counted in the total; a new selection is refused once
	 * it exceeds 11, so at most 12 rows are selected. ban is set to 0 on a selection and to 1
	 * before the partial dialog opens.
	 */
	public int ban, cantFactura;
    public TextView  total;
	public TextView nomcob;
	/**
	 * Display text per row, "CODIGO | amount", backing the list adapter.
	 */
	ArrayList<String> pendientes;
	/**
	 * Per-row payload "CODVENTA | CUOTA | SALDO" in the same order as pendientes; AceptarP
	 * replaces its amount.
	 */
	ArrayList<String>  pendienteEnviar;
	ArrayList<String>  envPosc;
	/**
	 * Sale codes of selected rows, sent on as "marcados"; with atras set to 1 it starts as the
	 * list passed back in and decides which rows are pre-checked.
	 */
	ArrayList<String> marcado;
    public int atras;
    /**
     * Row indices, as text, whose sale code was found in marcado while loading; they are checked
     * once the list is built.
     */
    ArrayList<String> pintar;
    public Button aceptar, cancelar;
    public ImageButton formacobro;
    int cantFilas = 0;
    /**
     * Per-row flag, 1 while the row's amount is counted in the total and 0 otherwise; it decides
     * whether a tap adds or subtracts.
     */
    int[] estado;
    /**
     * Per-row payload for selected rows and null for the others, sent as "facturacobrar" with its
     * nulls in place.
     */
    String[] enviar;


	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_pendientes);

        nomcob = findViewById(R.id.cobrador);
        total = findViewById(R.id.total);
        parcial = findViewById(R.id.parcial);
        parcial.setTextSize(15);
        formacobro = findViewById(R.id.imageButton2);
        aceptar = findViewById(R.id.button4);
        cancelar = findViewById(R.id.button5);
        miLista = findViewById(R.id.lista);
        miLista.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // The extras must be present; getExtras returns null without them and the next line would
        // throw.
        Bundle bundle = this.getIntent().getExtras();
        FECHACOB = bundle.getString("feccob");
        CODCLIENTE = bundle.getString("codcliE");
        CODCOBRADOR = bundle.getString("codcobE");
        GPS_LATITUD = bundle.getString("LAT");
        GPS_LONGITUD = bundle.getString("LON");
        nomcobE = bundle.getString("nomcob");
        nomcliE = bundle.getString("nomcli");
        NRORECIBO = bundle.getString("Nrorecibo");
        CODCOMPROBANTE = bundle.getString("codcomprobante");
        CODMONEDA = bundle.getString("moneda");
        IRPCliente = bundle.getString("IRPcliente");

        pendientes = new ArrayList<String>();
        pendienteEnviar = new ArrayList<String>();
        envPosc = new ArrayList<String>();
        marcado = new ArrayList<String>();
        pintar = new ArrayList<String>();

        nomcob.setText("Cobrador: "+nomcobE);

        parcial.addTextChangedListener(new NumberTextWatcher(parcial));

        // With atras equal to 1 the screen was opened to change an earlier selection: the client,
        // currency and coordinates come from other keys ("cliente", "lat", "lon") and replace the
        // values read above, and the list starts locked.
        atras = bundle.getInt("atras");
        if(atras == 1)
        {
            marcado = bundle.getStringArrayList("marcados");
            CODCLIENTE = bundle.getString("cliente");
            CODMONEDA = bundle.getString("moneda");
            GPS_LATITUD = bundle.getString("lat");
            GPS_LONGITUD = bundle.getString("lon");

            miLista.setEnabled(false);
        }


        // Tapping the total in that mode offers to unlock the list; "No" only closes the dialog
        // and leaves it locked.
        total.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(atras == 1)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Pendiente.this);
                    builder.setTitle("Importante");
                    builder.setMessage("¿ Desea modificar?");
                    builder.setCancelable(false);
                    builder.setPositiveButton("Si", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            miLista.setEnabled(true);
                        }
                    });

                    builder.setNegativeButton("No", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.cancel();
                        }
                    });

                    builder.show();
                }
            }
        });



        // The query below reads every installment of the client in the chosen currency whose
        // balance is above zero, ordered by sale date and number; that cursor order fixes each
        // row's index in the list and in the parallel arrays.
        AjerureSQLite AjerureDBHelper = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = AjerureDBHelper.getWritableDatabase();
        //TraerDatos
        Cursor cursor = db.rawQuery("SELECT V.CODVENTA, RTRIM(V.NUMVENTA), FC.FECHAVCTO, FC.CODNUMEROCUOTA, FC.SALDOCUOTA, V.FECGRA FROM VENTAS V JOIN FACTURACOBRAR FC ON V.CODVENTA = FC.CODVENTA WHERE CODCLIENTE = ? AND FC.SALDOCUOTA > 0 AND CODMONEDA = ? ORDER BY V.FECGRA, V.NUMVENTA", new String[]{String.valueOf(CODCLIENTE), String.valueOf(CODMONEDA)});
        // pos starts at 0 so that, in atras mode, it matches the index of each row as it is read.
        pos = 0;
        while (cursor.moveToNext()) {
            CODVENTA = cursor.getString(0);
            CODIGO = cursor.getString(1);
            // The displayed code is the trimmed NUMVENTA, which must have at least two characters
            // and a digit first or substring or parseInt throws. An 11-character code starting
            // with 1 to 9 is padded with "00", e.g. "12345678901" becomes "0012345678901"; a code
            // starting with 0 or of another length is kept as is.
            String letra = CODIGO.substring(0, 2);
            String sub = letra.substring(0, 1);
            int subint = Integer.parseInt(sub);
            if (subint > 0 && CODIGO.length() == 11) {
                CODIGO = "00" + CODIGO;
            }
            VENCIMIENTO = cursor.getString(2);
            // Keeps the first 10 characters of the due date, which must be at least that long.
            VENCIMIENTO = VENCIMIENTO.substring(0, 10);
            CUOTA = cursor.getString(3);
            // Only currency "9" reads the balance as a number into SALDO_1; other currencies keep
            // the text in SALDO.
            if(CODMONEDA.equals("9"))
            {
                SALDO_1 = cursor.getDouble(4);
            }
            else
            {
                SALDO = cursor.getString(4);
            }


            if(atras == 1)
            {
                // Records this row's index in pintar when its CODVENTA is among the restored sale
                // codes; break stops after the first match so an index is added once.
                for(int i = 0; i < marcado.size(); i++)
                {
                    if(CODVENTA.equals( marcado.get(i) ))
                    {
                        pintar.add(String.valueOf(pos));
                        break;
                    }

                }
                pos = pos + 1;
            }

            // For currency "7" the row shows the balance through ponerPuntos, e.g. SALDO "1500000"
            // as "0012345678901 | 1.500.000", while the payload keeps the raw "1500000". The
            // adapter is rebuilt on every row, so the last one set covers the whole list.
            if(CODMONEDA.equals("7"))
            {
                pendientes.add(CODIGO +" | "+ponerPuntos(Double.parseDouble(SALDO)));
                pendienteEnviar.add(CODVENTA +" | "+CUOTA+" | "+SALDO);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.row, R.id.titulo, pendientes);
                miLista.setAdapter(adapter);
            }
            else
            {
                // Other currencies append the double as Java prints it, e.g. 150.5 as "150.5" and
                // 150 as "150.0", to both the display text and the payload.
                pendientes.add(CODIGO +" | "+ SALDO_1 );
                pendienteEnviar.add(CODVENTA +" | "+CUOTA+" | "+ SALDO_1);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.row, R.id.titulo, pendientes);
                miLista.setAdapter(adapter);
            }

        }

        // All rows are in memory by now, so the cursor and database can be closed.
        cursor.close();
        db.close();
        AjerureDBHelper.close();

        // estado and enviar are sized to the row count once, here, so every index used later must
        // come from this list.
        cantFilas = miLista.getCount();
        estado = new int[cantFilas];
        enviar = new String[cantFilas];


        // Restored rows are checked and passed through marcarSeleccionado, which adds their
        // amounts to the total and counts them; it does not add to marcado, which already holds
        // their sale codes.
        for (int i = 0; i < pintar.size(); i++) {
            miLista.setItemChecked(Integer.parseInt(pintar.get(i)), true);
            marcarSeleccionado(Integer.parseInt(pintar.get(i)));

        }

        miLista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                String enviarpendiente;


                String texto = pendientes.get(position);



                // A client with IRP may have only one invoice per receipt. Once one is counted,
                // a tap on any other invoice is unchecked and ignored; the chosen one can still be
                // deselected. IRPCliente must be numeric text.
                if (Integer.parseInt(IRPCliente) == 1 && cantFactura == 1 && estado[position] == 0)
                {
                    Toast toast = Toast.makeText(getApplicationContext(), "¡El cliente tiene IRP! Es permitido una factura por recibo.", Toast.LENGTH_SHORT);
                    toast.show();
                    miLista.setItemChecked(position, false);
                } else {
                    // Select branch: the scan from the end finds the last '|' in the display text,
                    // and the amount is what follows "| " at i + 2; a 13th selection is refused
                    // and unchecked.
                    if (estado[position] == 0) {
                        //si seleccione
                        for (int i = texto.length() - 1; i > 0; i--) {
                            if (texto.charAt(i) == '|') {
                                if (cantFactura > 11) {
                                    Toast toast = Toast.makeText(getApplicationContext(), "Solo puede seleccionar 12 facturas", Toast.LENGTH_SHORT);
                                    toast.show();
                                    miLista.setItemChecked(position, false);
                                    return;
                                }

                                if(CODMONEDA.equals("7"))
                                {
                                    // The dots are removed before parsing, e.g. "1.500.000" gives
                                    // 1500000; a total of "1.000.000" then becomes 2500000,
                                    // written back as "2.500.000".
                                    importe = Double.parseDouble(texto.substring(i + 2, texto.length()).replace(".", ""));
                                    if (total.getText().toString().equals("0")) {
                                        totalpendiente = Double.parseDouble(total.getText().toString()) + importe;
                                    } else {
                                        totalpendiente = Double.parseDouble(total.getText().toString().replace(".","")) + importe;
                                    }
                                    total.setText(ponerPuntos(totalpendiente));
                                }
                                else
                                {
                                    // Other currencies parse the total and the amount as plain
                                    // decimals and write the sum with String.valueOf, e.g. "100.0"
                                    // plus 50.5 gives "150.5".
                                    importe = Double.parseDouble(texto.substring(i + 2, texto.length()));
                                    if (total.getText().toString().equals("0")) {
                                        totalpendiente = Double.parseDouble(total.getText().toString()) + importe;
                                    } else {
                                        totalpendiente = Double.parseDouble(total.getText().toString())+ importe;
                                    }
                                    total.setText(String.valueOf(totalpendiente));
                                }

                                // Both per-row structures are set together so the total, estado
                                // and the payload sent on stay consistent.
                                estado[position] = 1;
                                enviar[position] = pendienteEnviar.get(position);


                                enviarpendiente = pendienteEnviar.get(position);


                                // Takes the text before the first '|' minus the space before it,
                                // which is the CODVENTA, e.g. "123 | 2 | 500" gives "123", and
                                // adds it to marcado; setting j to the length ends the loop.
                                for (int j = 0; j < enviarpendiente.length(); j++) {
                                    if (enviarpendiente.charAt(j) == '|') {
                                        marcado.add(enviarpendiente.substring(0, j - 1).trim());


                                        j = enviarpendiente.length();
                                    }
                                }

                                ban = 0;
                                cantFactura = cantFactura + 1;
                                return;
                            } else {
                                pos = pos + 1;
                            }
                        }
                    } else {
                        //descartar
                        for (int i = texto.length() - 1; i > 0; i--) {
                            // Deselect branch: subtracts the row's amount from the total and
                            // clears estado and enviar for that row.
                            if (texto.charAt(i) == '|') {
                                if(CODMONEDA.equals("7"))
                                {
                                    importe = Double.parseDouble(texto.substring(i + 2, texto.length()).replace(".", ""));
                                    if (total.getText().toString().equals("0")) {
                                        totalpendiente = Double.parseDouble(total.getText().toString()) + importe;
                                    } else {
                                        // E.g. a total of "2.500.000" minus a row of 1500000 gives
                                        // "1.000.000".
                                        totalpendiente = Double.parseDouble(total.getText().toString().replace(".","")) - importe;
                                    }
                                    total.setText(ponerPuntos(totalpendiente));
                                }
                                else
                                {
                                    importe = Double.parseDouble(texto.substring(i + 2, texto.length()));
                                    if (total.getText().toString().equals("0")) {
                                        totalpendiente = Double.parseDouble(total.getText().toString()) + importe;
                                    } else {
                                        totalpendiente = Double.parseDouble(total.getText().toString())- importe;
                                    }
                                    total.setText(String.valueOf(totalpendiente));
                                }

                                estado[position] = 0;
                                enviar[position] = null;

                                // Frees one of the 12 slots and, for a client with IRP, lets
                                // another invoice be chosen.
                                cantFactura = cantFactura - 1;
                                return;
                            } else {
                                pos = pos + 1;
                            }
                        }


                    }
                }
            }
        });


        miLista.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override

            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {


                // A long press forces the row into the selection if needed, then opens the
                // partial-amount dialog. The list stays disabled until Aceptar or Cancelar enables
                // it again. A row it selects is counted under the same limits as a tap.
                if (estado[position] == 0 && (cantFactura > 11 || Integer.parseInt(IRPCliente) == 1 && cantFactura == 1)) {
                    Toast.makeText(getApplicationContext(), cantFactura > 11 ? "Solo puede seleccionar 12 facturas" : "¡El cliente tiene IRP! Es permitido una factura por recibo.", Toast.LENGTH_SHORT).show();
                    return true;
                }
                // Kept in a field because AceptarP, called from the dialog, takes no row
                // parameter.
                posicion = position;
                // The list stays locked while the dialog is open so no other row changes the total
                // meanwhile.
                miLista.setEnabled(false);
                String texto = pendientes.get(position);

                // An unselected row is added to the total as a tap would add it and is checked
                // explicitly here; unlike a tap, this path adds nothing to marcado.
                if (estado[position] == 0) {
                    //si seleccione
                    for (int i = texto.length() - 1; i > 0; i--) {
                        if (texto.charAt(i) == '|') {
                            if(CODMONEDA.equals("7"))
                            {
                                importe = Double.parseDouble(texto.substring(i + 2, texto.length()).replace(".", ""));
                                if (total.getText().toString().equals("0")) {
                                    totalpendiente = Double.parseDouble(total.getText().toString()) + importe;
                                } else {
                                    totalpendiente = Double.parseDouble(total.getText().toString().replace(".","")) + importe;
                                }
                                total.setText(ponerPuntos(totalpendiente));
                            }
                            else
                            {
                                importe = Double.parseDouble(texto.substring(i + 2, texto.length()));
                                if (total.getText().toString().equals("0")) {
                                    totalpendiente = Double.parseDouble(total.getText().toString()) + importe;
                                } else {
                                    totalpendiente = Double.parseDouble(total.getText().toString())+ importe;
                                }
                                total.setText(String.valueOf(totalpendiente));
                            }
                            estado[position] = 1;
                            enviar[position] = pendienteEnviar.get(position);
                            miLista.setItemChecked(position, true);
                            ban = 0;
                            cantFactura = cantFactura + 1;
                            break;
                        } else {
                            pos = pos + 1;
                        }
                    }
                }

///Addd parcial DIALOG
                for (int i = texto.length()-1; i>0; i--)
                {
                    // parcialdolar takes the row's current amount for the dialog's "Total factura"
                    // message, without dots for currency "7", e.g. "1.500.000" is shown as
                    // "1500000".
                    if(texto.charAt(i)== '|')
                    {
                        String nuevo = texto.substring(i+2, texto.length());

                        if(CODMONEDA.equals("7"))
                        {
                            parcialdolar = nuevo.replace(".", "");
                        }
                        else
                        {
                            parcialdolar = nuevo;
                        }
                        break;
                    }
                }

                ban = 1;
                // Returning true afterwards consumes the long press so it is not also handled as a
                // tap.
                pedirMontoParcial(position);

                return true;
            }
        });
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if ((requestCode == 1) && (resultCode == RESULT_OK))
		{
			String datos = data.getStringExtra("datos");
		}
	}


	/**
	 * Refuses to go on while the total reads zero; otherwise in normal mode it opens
	 * CobranzaDetalle with the client data and the selection and closes this screen, and in atras
	 * mode it returns only the total and the selection to the caller with RESULT_OK.
	 */
	public void FormaCobro(View v)
	{
        // "0" is the label's starting value and, like the "0.0" that a currency other than "7"
        // shows once everything is deselected, means nothing is selected.
        if (total.getText().toString().equals("0") || total.getText().toString().equals("0.0"))
        {
            Toast.makeText(this, "Debe seleccionar un monto", Toast.LENGTH_LONG).show();
        }
        else {
            if(atras != 1) {
                Intent intent = new Intent(this, CobranzaDetalle.class);
                intent.putExtra("codcobE", CODCOBRADOR);
                intent.putExtra("codcliE", CODCLIENTE);
                intent.putExtra("nomcob", nomcob.getText().toString());
                intent.putExtra("nomcli", nomcliE);
                intent.putExtra("feccob", FECHACOB);
                intent.putExtra("LAT", GPS_LATITUD);
                intent.putExtra("LON", GPS_LONGITUD);
                intent.putExtra("Nrorecibo", NRORECIBO);
                intent.putExtra("coduser", CODCOBRADOR);
                intent.putExtra("codcomprobante", CODCOMPROBANTE);
                intent.putExtra("codmoneda", CODMONEDA);
                intent.putExtra("IRPcliente", IRPCliente);
                if (CODMONEDA.equals("7")) {
                    // For currency "7" the total is sent as whole digits without dots, e.g.
                    // "1.500.000" as "1500000"; the int cast drops any fraction.
                    intent.putExtra("totalpendiente", String.valueOf((int) Double.parseDouble(total.getText().toString().replace(".", ""))));
                } else {
                    intent.putExtra("totalpendiente", total.getText().toString());
                }
                intent.putExtra("marcados", marcado);
                // The whole per-row array is sent, with null in each unselected slot.
                intent.putExtra("facturacobrar", enviar);

                intent.putExtra("modificar", "0");


                startActivity(intent);
                // finish removes this screen, so going back from CobranzaDetalle does not return
                // here.
                finish();
            }
            else
            {
                // The caller receives only these three extras; the client data it already holds
                // are not sent back.
                Intent intent = new Intent();
                if (CODMONEDA.equals("7")) {
                    intent.putExtra("totalpendiente", String.valueOf((int) Double.parseDouble(total.getText().toString().replace(".", ""))));
                } else {
                    intent.putExtra("totalpendiente", total.getText().toString());
                }
                intent.putExtra("marcados", marcado);
                intent.putExtra("facturacobrar", enviar);

                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }


	/**
	 * Formats with grouping and at most two decimals, then turns every comma into a dot; with a
	 * locale that groups with commas, 1500000 becomes "1.500.000". Callers undo this by removing
	 * all dots before parsing.
	 */
	public String ponerPuntos(double num) 
	{
		DecimalFormat df = new DecimalFormat("###,###.##");
		return df.format(num).replace(",", ".");
	}


    /**
     * Returns the stored balance of one installment of a sale, taking the first matching row. With
     * no matching row or on an exception it shows a toast and returns 0, which AceptarP treats as
     * a reason to stop.
     */
    private double getSaldoFactura(long idVenta, int cuota) {
        double saldo = 0;

        AjerureSQLite AjerureDBHelper = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = AjerureDBHelper.getWritableDatabase();

        try {
            Cursor cursor = db.rawQuery("SELECT FC.SALDOCUOTA  FROM FACTURACOBRAR FC WHERE FC.CODVENTA = " + idVenta + " AND FC.CODNUMEROCUOTA =" + cuota, null);

            while (cursor.moveToNext()) {
                saldo = cursor.getDouble(0);
                cursor.close();
                return saldo;

            }
            cursor.close();
            Toast toast = Toast.makeText(getApplicationContext(), "Ha ocurrido un error, favor vuelva a cargar el comprobante", Toast.LENGTH_SHORT);
            toast.show();

        } catch (Exception ex) {

            Toast toast = Toast.makeText(getApplicationContext(), "Ha ocurrido un error, favor vuelva a cargar el comprobante", Toast.LENGTH_SHORT);
            toast.show();

            return 0;

        } finally {

            // The database is closed on every path; a failure while closing is ignored so it
            // cannot replace the value being returned.
            try{

                db.close();
                AjerureDBHelper.close();
            }catch (Exception ex){

            }
        }
        return saldo;
    }
	/**
	 * Applies the amount typed in the dialog to the row at posicion: it checks it against the
	 * database balance, rewrites the row's display text and payload, and moves the total by the
	 * difference.
	 */
	public void AceptarP()
	{

        double pendiente;
        int l;
        int valido =0;
        String texto = pendientes.get(posicion);
        String enviarpendiente = pendienteEnviar.get(posicion);
        // The sale code and installment number come from the payload through Funcion.getFila, with
        // spaces removed before parsing; they must be numeric or parsing throws.
        String CodVenta = Funcion.getFila(" " + enviarpendiente, 1);
        CodVenta = CodVenta.replace(" ", "");
        String Cuota = Funcion.getFila(enviarpendiente, 2);
        Cuota = Cuota.replace(" ", "");

        double saldoCuota =
                getSaldoFactura(Long.parseLong(CodVenta),Integer.parseInt(Cuota));

        // An empty entry or a zero balance ends here with the list unlocked and the row left
        // selected at its old amount.
        if(saldoCuota != 0 && !parcialalert.trim().equals("")){

            if(CODMONEDA.equals("7"))
            {
                // For currency "7" the dots are removed first, e.g. "200.000" becomes "200000"; an
                // amount equal to the balance is accepted and only a larger one is refused.
                parcialalert = parcialalert.replace(".", "");
            }

            if (Double.parseDouble(parcialalert) > saldoCuota){
                Toast.makeText(getApplicationContext(), "El valor ingresado no puede ser mayor a la deuda...", Toast.LENGTH_SHORT).show();
                miLista.setEnabled(true);
                return;
            }
        }else{
            miLista.setEnabled(true);
            return;
        }

    for(int i=texto.length()-1; i>0; i--)
    {
        String nuevo;
        if(texto.charAt(i) == '|')
        {

            if(CODMONEDA.equals("7"))
            {
                // The display text keeps everything up to "| " and gets the new amount, formatted
                // again with dots for currency "7".
                nuevo = texto.substring(0, i + 2) + ponerPuntos(Double.parseDouble(parcialalert.replace(".","")));
            }
            else
            {
                nuevo = texto.substring(0, i+2) + parcialalert;
            }

            pendientes.remove(posicion);
            pendientes.add(posicion, nuevo);
            // A new adapter is set so the list shows the changed text; the loop below then checks
            // again every row that has a payload in enviar.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.row, R.id.titulo, pendientes);
            miLista.setAdapter(adapter);
            break;
        }
    }

///////Arrays modificar
        for (int j = enviarpendiente.length()-1; j > 0; j--)
        {
            if (enviarpendiente.charAt(j) == '|')
            {
                String importeAnterior;
                String nuevoEnviar;

                if(CODMONEDA.equals("7"))
                {
                    // importeAnterior is the old amount of this row, read before the replacement. The total
                    // is adjusted by new minus old, e.g. a total of 500000 with a row changed from
                    // 300000 to 100000 gives 300000.
                    importeAnterior = enviarpendiente.substring(j + 2, enviarpendiente.length()).replace(".","");
                    nuevoEnviar = enviarpendiente.substring(0, j + 2) + parcialalert.replace(".","");

                }
                else
                {
                    importeAnterior = enviarpendiente.substring(j+2, enviarpendiente.length());
                    nuevoEnviar = enviarpendiente.substring(0, j + 2) + parcialalert;
                }

                pendienteEnviar.remove(posicion);
                pendienteEnviar.add(posicion, nuevoEnviar);

                // valido becomes 1 if at least one row has a payload, and only then are enviar and
                // the total updated.
                for(l = 0; l < enviar.length; l++)
                {
                    if(enviar[l] != null)
                    {
                        miLista.setItemChecked(l, true);
                        valido = 1;
                    }
                }

                if(valido == 1){
                    enviar[posicion] = pendienteEnviar.get(posicion);
                    if(CODMONEDA.equals("7"))
                    {
                        pendiente = Double.parseDouble(total.getText().toString().replace(".", ""));
                        pendiente = pendiente - Double.parseDouble(importeAnterior);
                        total.setText(ponerPuntos(pendiente + Double.parseDouble(parcialalert.replace(".",""))));
                    }
                    else
                    {
                        pendiente = Double.parseDouble(total.getText().toString());
                        pendiente = pendiente - Double.parseDouble(importeAnterior);

                        // Same for other currencies, e.g. a total of 150.5 with a row changed from
                        // 100.0 to 60 gives 110.5.
                        total.setText(""+(pendiente + Double.parseDouble(parcialalert)));				}
                }
                break;
            }
        }
        // Unlocks the list that the long press locked.
        miLista.setEnabled(true);
	}

	/**
	 * Called from the dialog's Cancelar: subtracts the row's displayed amount from the total,
	 * clears its estado and enviar, unchecks it and lowers cantFactura, whether the row was
	 * selected by this long press or before it.
	 */
	public void CancelarP(int posicion)
	{
        miLista.setEnabled(true);

        String texto = pendientes.get(posicion);

        for(int i=texto.length()-1; i>0; i--)
        {
            if(texto.charAt(i) == '|')
            {
                if(CODMONEDA.equals("7"))
                {
                    importe = Double.parseDouble(texto.substring(i + 2, texto.length()).replace(".", ""));
                    if (total.getText().toString().equals("0")) {
                        totalpendiente = Double.parseDouble(total.getText().toString()) + importe;
                    } else {
                        totalpendiente = Double.parseDouble(total.getText().toString().replace(".","")) - importe;
                    }
                    total.setText(ponerPuntos(totalpendiente));
                }
                else
                {
                    importe = Double.parseDouble(texto.substring(i + 2, texto.length()));
                    if (total.getText().toString().equals("0")) {
                        totalpendiente = Double.parseDouble(total.getText().toString()) + importe;
                    } else {
                        totalpendiente = Double.parseDouble(total.getText().toString()) - importe;
                     }
                    total.setText(String.valueOf(totalpendiente));
                }
                estado[posicion] = 0;
                enviar[posicion] = null;
                miLista.setItemChecked(posicion, false);
                cantFactura = cantFactura - 1;
                break;
            }
            else
            {
                pos = pos + 1;
            }
        }

	}

    /**
     * Asks for confirmation before leaving; on "Si" with atras equal to 1 it also calls finish on
     * CobranzaDetalle.cd, then runs the normal back handling through Pendiente.super because the
     * code sits in an anonymous listener.
     */
    @Override
    public void onBackPressed()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Importante");
        builder.setMessage("¿ Desea salir de la Cobranza?");
        builder.setCancelable(false);
        builder.setPositiveButton("Si", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if(atras == 1)
                {
                    CobranzaDetalle.cd.finish();
                }
                Pendiente.super.onBackPressed();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });
        builder.show();
    }


    /**
     * Builds the partial-amount dialog for one row; Aceptar stores the text in parcialalert and
     * calls AceptarP, and Cancelar calls CancelarP for that row.
     */
    void pedirMontoParcial(final int posicion)  {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        final EditText edittext = new EditText(this);
        edittext.setTextSize(20);
        // Currency "7" takes digits through a number keyboard plus NumberTextWatcher; other
        // currencies use a key listener that accepts digits and a decimal point but no sign.
        edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
        edittext.setSelection(0, edittext.length());
        edittext.requestFocus();
        if(CODMONEDA.equals("7"))
        {
            edittext.addTextChangedListener(new NumberTextWatcher(edittext));
        }
        else
        {
            edittext.setKeyListener(DigitsKeyListener.getInstance(false, true));
        }


        // parcialdolar was set by the long-press handler just before this call.
        builder.setMessage("Total factura: "+parcialdolar);

        builder.setTitle("Ingrese el monto");
        builder.setView(edittext);
        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // AceptarP works on the posicion field, which the long press set to this same row.
                parcialalert = edittext.getText().toString();
                AceptarP();
            }
        });

        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                CancelarP(posicion);
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Toggles one row the same way a tap does, adding or subtracting its amount and updating
     * estado, enviar and cantFactura, but it adds nothing to marcado and only touches the check
     * mark when it refuses a 13th row; onCreate uses it for restored rows.
     */
    public void marcarSeleccionado(int posicion){
        String texto = pendientes.get(posicion);

        if (estado[posicion] == 0) {
            //si seleccione
            for (int i = texto.length() - 1; i > 0; i--) {
                if (texto.charAt(i) == '|') {
                    // Same limit as a tap: with 12 rows already counted the row is refused and
                    // unchecked.
                    if (cantFactura > 11) {
                        Toast toast = Toast.makeText(getApplicationContext(), "Solo puede seleccionar 12 facturas", Toast.LENGTH_SHORT);
                        toast.show();
                        miLista.setItemChecked(posicion, false);
                        return;
                    }

                    if(CODMONEDA.equals("7"))
                    {
                        importe = Double.parseDouble(texto.substring(i + 2, texto.length()).replace(".", ""));
                        if (total.getText().toString().equals("0")) {
                            totalpendiente = Double.parseDouble(total.getText().toString()) + importe;
                        } else {
                            totalpendiente = Double.parseDouble(total.getText().toString().replace(".","")) + importe;
                        }
                        total.setText(ponerPuntos(totalpendiente));
                    }
                    else
                    {
                        importe = Double.parseDouble(texto.substring(i + 2, texto.length()));
                        if (total.getText().toString().equals("0")) {
                            totalpendiente = Double.parseDouble(total.getText().toString()) + importe;
                        } else {
                            totalpendiente = Double.parseDouble(total.getText().toString())+ importe;
                        }
                        total.setText(String.valueOf(totalpendiente));
                    }
                    estado[posicion] = 1;
                    enviar[posicion] = pendienteEnviar.get(posicion);

                    ban = 0;
                    cantFactura = cantFactura + 1;
                    return;
                } else {
                    pos = pos + 1;
                }
            }
        } else {
            //descartar
            for (int i = texto.length() - 1; i > 0; i--) {
                if (texto.charAt(i) == '|') {
                    if(CODMONEDA.equals("7"))
                    {
                        importe = Double.parseDouble(texto.substring(i + 2, texto.length()).replace(".", ""));
                        if (total.getText().toString().equals("0")) {
                            totalpendiente = Double.parseDouble(total.getText().toString()) + importe;
                        } else {
                            totalpendiente = Double.parseDouble(total.getText().toString().replace(".","")) - importe;
                        }
                        total.setText(ponerPuntos(totalpendiente));
                    }
                    else
                    {
                        importe = Double.parseDouble(texto.substring(i + 2, texto.length()));
                        if (total.getText().toString().equals("0")) {
                            totalpendiente = Double.parseDouble(total.getText().toString()) + importe;
                        } else {
                            totalpendiente = Double.parseDouble(total.getText().toString())- importe;
                        }
                        total.setText(String.valueOf(totalpendiente));
                    }

                    // Deselection clears estado and enviar together and frees one slot.
                    estado[posicion] = 0;
                    enviar[posicion] = null;
                    cantFactura = cantFactura - 1;
                    return;
                } else {
                    pos = pos + 1;
                }
            }
        }
    }
}
