/*
 * Lists a client's pending instalments from the local SQLite database (VENTAS joined with
 * FACTURACOBRAR) and keeps a running total of the rows the user taps. onCreateView reads the
 * caller's arguments, builds one text row per instalment and sizes estado to the row count. The
 * click handler flips each row's flag in estado and adds or subtracts that row's balance, parsed
 * back out of the row text. The total lives in the total TextView as formatted text and in
 * totalpendiente. FormaCobro forwards the received arguments plus the total to CobranzaDetalle.
 */
package com.valvinix.ajerureCobranzaSanycer;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class CobranzaPendiente extends Fragment {

    public TextView nomcob;
    private ListView miLista;

    ArrayList<String>pendientes;
    /**
     * Overwritten for each query row, so after the loop they hold only the last instalment read.
     */
    public String CODIGO, VENCIMIENTO,CUOTA,SALDO;
    /**
     * totalpendiente is the sum of the selected rows' balances; importe is the balance parsed from
     * the last tapped row.
     */
    public double totalpendiente, importe;
    public TextView total;
    public String FECHACOB, nomcobE,nomcliE,CODCOBRADOR,CODCLIENTE, GPS_LATITUD,GPS_LONGITUD, NRORECIBO, CODCOMPROBANTE, CODMONEDA ;
    public int pos;
    /**
     * One flag per list position: 0 means the row is not counted in the total, 1 means it is.
     */
    int[]estado;
    int c=0;


    public ImageButton formacobro;
    public String modificar;
    int first;
    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; all
     * inputs arrive through the arguments Bundle.
     */
    public CobranzaPendiente() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cobranza_pendiente, container, false);

        nomcob = rootView.findViewById(R.id.cobrador);
        total = rootView.findViewById(R.id.total);
        formacobro=rootView.findViewById(R.id.imageButton2);
        miLista = rootView.findViewById(R.id.lista);
        miLista.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // Requires an arguments Bundle holding these keys; without one, getArguments() returns
        // null and this line throws.
        FECHACOB=getArguments().getString("feccob");
        CODCLIENTE=getArguments().getString("codcliE");
        CODCOBRADOR=getArguments().getString("codcobE");
        GPS_LATITUD=getArguments().getString("LAT");
        GPS_LONGITUD=getArguments().getString("LON");
        nomcobE=getArguments().getString("nomcob");
        nomcliE=getArguments().getString("nomcli");
        NRORECIBO=getArguments().getString("Nrorecibo");
        CODCOMPROBANTE=getArguments().getString("codcomprobante");
        CODMONEDA=getArguments().getString("codmoneda");


        pendientes = new ArrayList<String>();
        nomcob.setText("Cobrador: "+nomcobE);


        AjerureSQLite DBHelper = new AjerureSQLite(getActivity().getApplicationContext());
        SQLiteDatabase db = DBHelper.getWritableDatabase();

        // Column 0 (CODVENTA) is read but never used in the loop; columns 1 to 4 build each row.
        Cursor cn = db.rawQuery("SELECT V.CODVENTA, RTRIM(V.NUMVENTA), FC.FECHAVCTO, FC.CODNUMEROCUOTA, FC.SALDOCUOTA FROM VENTAS V JOIN FACTURACOBRAR FC ON V.CODVENTA = FC.CODVENTA WHERE CODCLIENTE = ?", new String[]{String.valueOf(CODCLIENTE)});
        while (cn.moveToNext()) {
            CODIGO = cn.getString(1);
            // Keeps the first ten characters of FECHAVCTO, so any value shorter than ten
            // characters throws StringIndexOutOfBoundsException.
            VENCIMIENTO = cn.getString(2).substring(0, 10);
            CUOTA = cn.getString(3);
            SALDO = cn.getString(4);

            // The balance must stay the last " | " field, because the click handler reads it from
            // after the last '|'; a SALDO of 150000.5 is shown as "150.000,5".
            pendientes.add(CODIGO+" | "+VENCIMIENTO+" | "+CUOTA+" | "+ponerPuntos(Double.parseDouble(SALDO)));
            ArrayAdapter adapter = new ArrayAdapter(getActivity().getApplicationContext(), R.layout.row, R.id.titulo, pendientes);
            miLista.setAdapter(adapter);


        }
        cn.close();
        db.close();
        // Taken after the loop so estado has exactly one flag per row; with no pending rows it is
        // empty.
        c = miLista.getCount();
        estado = new int[c];

        miLista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                String selectedItem = pendientes.get(position);//:voy obteniendo el elemento mediante su posicion, me lo devuelve como string.
                // el saldo es el texto despues del ultimo '|'
                if (estado[position] == 0){
                    // The scan runs backwards, so it stops at the last '|', the one just before
                    // the balance.
                    for (int i = selectedItem.length()-1 ; i > 0; i--)
                    {
                        if (selectedItem.charAt(i) == '|')
                        {
                            // i + 2 skips the "| " separator, and removing the dots and turning
                            // the comma back into a point undoes ponerPuntos, so "150.000,5"
                            // parses back to 150000.5.
                            importe = Double.parseDouble(selectedItem.substring(i +2 , selectedItem.length()).replace(".","").replace(",","."));

                            // A plain "0" parses as is; any other total is formatted text, so
                            // "1.234,5" has its dots stripped and its comma turned into a point to
                            // give 1234.5.
                            if (total.getText().toString().equals("0")){
                                double numero = Double.parseDouble(total.getText().toString());
                                totalpendiente = numero + importe;
                            }else{
                                double numero = Double.parseDouble(total.getText().toString().replace(".","").replace(",","."));
                                totalpendiente = numero + importe;
                            }
                            // The TextView is where the next click reads the running total back
                            // from, so it must always hold the formatted sum.
                            total.setText(ponerPuntos(totalpendiente));
                            // Marks the row selected, so the next tap on it subtracts instead of
                            // adding.
                            estado[position] = 1;
                            break;
                        }
                        pos++;
                    }
                }else{
                    // Mirrors the select branch but subtracts the row's balance and clears its
                    // flag.
                    for (int i = selectedItem.length()-1 ; i > 0; i--)
                    {
                        if (selectedItem.charAt(i) == '|')
                        {
                            importe = Double.parseDouble(selectedItem.substring(i +2 , selectedItem.length()).replace(".","").replace(",","."));

                            if (total.getText().toString().equals("0")){
                                double numero = Double.parseDouble(total.getText().toString());
                                totalpendiente = numero + importe;
                            }else{
                                double numero = Double.parseDouble(total.getText().toString().replace(".", "").replace(",","."));
                                totalpendiente = numero - importe;
                            }
                            total.setText(ponerPuntos(totalpendiente));
                            estado[position] = 0;
                            break;
                        }
                        pos++;
                    }
                }
            }
        });

        return rootView;
    }


    /**
     * Repackages the values received in the arguments for CobranzaDetalle. nomcob sends the label
     * text, which includes the "Cobrador: " prefix, and coduser repeats CODCOBRADOR.
     */
    public void FormaCobro (View v){
        Intent i = new Intent(getActivity().getApplicationContext(),CobranzaDetalle.class);
        i.putExtra("codcobE", CODCOBRADOR);
        i.putExtra("codcliE", CODCLIENTE);
        i.putExtra("nomcob", nomcob.getText().toString());
        i.putExtra("nomcli", nomcliE);
        i.putExtra("feccob", FECHACOB);
        i.putExtra("LAT", GPS_LATITUD);
        i.putExtra("LON", GPS_LONGITUD);
        i.putExtra("Nrorecibo", NRORECIBO);
        i.putExtra("coduser",CODCOBRADOR);
        i.putExtra("codcomprobante",CODCOMPROBANTE);
        i.putExtra("codmoneda",CODMONEDA);
        // The cast truncates toward zero, so a total of 1500.75 is sent as "1500".
        i.putExtra("totalpendiente",String.valueOf((int)totalpendiente));
        startActivity(i);

    }


    /**
     *   Metodo mostrar el importe con punto ejemplo 100.000
     * */

    public String ponerPuntos (double importe){
        // This groups digits in threes with '.' and keeps at most two decimals after ',' in any
        // locale, so 1234567.5 reads "1.234.567,5".
        DecimalFormat formateador = new DecimalFormat("###,###.##", DecimalFormatSymbols.getInstance(new Locale("es")));
        return formateador.format(importe); //Formateo el numero importe
    }


}
