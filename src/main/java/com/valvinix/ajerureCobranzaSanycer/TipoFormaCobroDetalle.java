/*
 * Collects the details of one payment method and returns them to the calling screen as a list of
 * strings. onCreate reads the method code, its short name, the currency, the outstanding amount, a
 * preset payer and a list of pipe-separated cheque records from the intent extras.
 * ConsultarFormaCobroDet then looks up the currency description and relabels the six label and
 * field pairs for cheque, cash, credit note, card or any other method. Enter keys and picker
 * screens fill in the bank, card type or payer through local SQLite lookups, and onActivityResult
 * feeds picker results back into those same lookups. AceptarFC checks the fields for the chosen
 * method, normalizes the amount text and hands the list to PasarDatos, which returns it as the
 * "detalle" result and finishes.
 */
package com.valvinix.ajerureCobranzaSanycer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TipoFormaCobroDetalle extends AppCompatActivity {

    /**
     * The six input fields change meaning with the layout chosen in ConsultarFormaCobroDet. For
     * CHE, codigo1 is the payer, codigo2 the bank, codigo3 the cheque number, codigo4 the due
     * date, codigo5 the currency and codigo6 the amount.
     */
    public EditText codigo1;
    public EditText codigo2;
    public EditText codigo3;
    public EditText codigo4;
    public EditText codigo5;
    public EditText codigo6;
    /**
     * These labels pair with codigo1 to codigo6 by position and are renamed or hidden together
     * with their fields.
     */
    private  TextView texto1;
    private  TextView texto2;
    private  TextView texto3;
    private  TextView texto4;
    private  TextView texto5;
    private  TextView texto6;
    private  TextView titulo;
    /**
     * Shows the payer description found by ConsultarLibrador. It is made visible only in the CHE
     * layout, together with the payer search button.
     */
    private  TextView deslibrador;
    private ImageButton btnBuscarLib;
    /**
     * Shows the outstanding amount, negated when it is positive (see onCreate). The "10" check in
     * AceptarFC reads this text back to recover the balance.
     */
    private TextView verificar;

    String codbarraE;
    /**
     * The numeric code picks the Enter-key handlers, the date picker and the text watchers. The
     * short name in numforcobro picks the layout and the validation branch.
     */
    String codforcobro;
    String numforcobro;
    String desforcobro;
    /**
     * codLib stays null until ConsultarLibrador finds a payer. AceptarFC uses it to decide whether
     * the payer description or the raw codigo1 text goes into the cheque record.
     */
    String codmoneda,codLib;
    String desmoneda;
    String faltacobro;
    String librador;

    /**
     * There is one result list per method. AceptarFC appends fields to the matching list in a
     * fixed order, and that order is the record handed back through PasarDatos.
     */
    ArrayList<String> cheque;
    ArrayList<String> efe;
    ArrayList<String> tarjeta;
    ArrayList<String> def;
    ArrayList<String> nota;
    /**
     * Each entry is a '|'-separated record whose fourth and fifth fields are compared against the
     * bank and cheque number being entered.
     */
    ArrayList<String> controlche;

    /**
     * Holds CODBANCO after ConsultarBanco. ConsultarTT writes CODTARJETA into this same field, so
     * for cards it carries the card type code.
     */
    String codbankE;

    private Spinner filtro;
    /**
     * Backs the cheque date picker. It starts at the current time and keeps the last picked date,
     * so reopening the picker starts from that date.
     */
    Calendar calendario = Calendar.getInstance();

    private DatePickerDialog.OnDateSetListener mDataSetListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tipoformacobros_detalle);

        // The lists are created before the extras are read. controlche is then replaced by the
        // extra, which may be null.
        cheque = new ArrayList<>();
        efe = new ArrayList<>();
        tarjeta = new ArrayList<>();
        def = new ArrayList<>();
        nota = new ArrayList<>();
        controlche = new ArrayList<>();

        // The caller must supply these extras. codforcobro, numforcobro, moneda and faltacobro are
        // dereferenced later with no null check.
        Bundle bundle = getIntent().getExtras();
        codbarraE = bundle.getString("codbarraE");
        codforcobro = bundle.getString("codforcobro");
        numforcobro = bundle.getString("numforcobro");
        desforcobro = bundle.getString("desforcobro");
        codmoneda = bundle.getString("moneda");
        faltacobro = bundle.getString("faltacobro");
        librador = bundle.getString("librador");
        controlche = bundle.getStringArrayList("controlche");

        titulo = findViewById(R.id.titulo);
        codigo1 = findViewById(R.id.codigo1);
        codigo2 = findViewById(R.id.codigo2);
        codigo3 = findViewById(R.id.codigo3);
        codigo4 = findViewById(R.id.codigo4);
        codigo5 = findViewById(R.id.codigo5);
        codigo6 = findViewById(R.id.codigo6);
        texto1 = findViewById(R.id.texto1);
        texto2 = findViewById(R.id.texto2);
        texto3 = findViewById(R.id.texto3);
        texto4 = findViewById(R.id.texto4);
        texto5 = findViewById(R.id.texto5);
        texto6 = findViewById(R.id.texto6);
        deslibrador = findViewById(R.id.textView34);
        verificar = findViewById(R.id.importevrf);
        btnBuscarLib = findViewById(R.id.btnBuscarLib);

        // Acts only on ACTION_DOWN, so each Enter press runs the lookup once. Code "3" resolves a
        // card type and code "2" resolves a payer. Returning true consumes Enter, so no newline is
        // typed and focus does not move.
        codigo1.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch(keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            if(codforcobro.equals("3")){
                                ConsultarTT();
                            }else if(codforcobro.equals("2")){
                                ConsultarLibrador();
                            }
                            return true;
                    }
                }
                return false;
            }
        });

        // For code "2", Enter turns the typed bank number into its description. Enter is consumed
        // for every method, even when nothing is looked up.
        codigo2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN){
                    switch(keyCode)
                    {
                        case KeyEvent.KEYCODE_ENTER:
                            if(codforcobro.equals("2"))
                                ConsultarBanco();
                            return  true;
                    }
                }
                return false;
            }
        });

        // For cheques, Enter on the cheque number jumps straight to the amount field, skipping the
        // date and the currency.
        codigo3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN){
                    switch(keyCode)
                    {
                        case KeyEvent.KEYCODE_ENTER:
                            if(codforcobro.equals("2")){
                                codigo6.requestFocus();
                            }
                            return  true;
                    }
                }
                return false;
            }
        });

        // Sets the labels, input types, initial focus and desmoneda before the amount watchers and
        // the default date below are attached.
        ConsultarFormaCobroDet();

        // The grouping marks are stripped before parsing. With currency "7", "1.250.000" becomes
        // 1250000, which is above zero, so "-1.250.000" is shown. A zero or negative value is
        // shown unchanged.
        if(codmoneda.equals("7")){
            double importevrf = Double.parseDouble(faltacobro.replace(".",""));
            if(importevrf > 0){
                verificar.setText("-"+faltacobro);
            }else{
                verificar.setText(faltacobro);
            }
        }else {
            // For other currencies the commas are stripped instead: "1,250.50" parses as 1250.5.
            double importevrf = Double.parseDouble(faltacobro.replace(",",""));
            if(importevrf > 0){
                verificar.setText("-"+faltacobro);
            }else{
                verificar.setText(faltacobro);
            }
        }

        // Tapping the due-date field opens the picker only for code "2", starting from the date
        // held in calendario.
        codigo4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(codforcobro.equals("2")) {
                    new DatePickerDialog(TipoFormaCobroDetalle.this, android.R.style.Theme_Holo_Light_Dialog_MinWidth, date, calendario.get(Calendar.YEAR), calendario.get(Calendar.MONTH), calendario.get(Calendar.DAY_OF_MONTH)).show();
                }
            }
        });

        // For currency "7", a NumberTextWatcher is attached to the amount field of each layout. It
        // goes on codigo2 for code "1", codigo6 for "2", codigo4 for "3" and "4", and codigo2
        // otherwise.
        if(codmoneda.equals("7")){
            if(codforcobro.equals("1")){
                codigo2.addTextChangedListener(new NumberTextWatcher(codigo2));
            }else if(codforcobro.equals("2")){
                codigo6.addTextChangedListener(new NumberTextWatcher(codigo6));
                // Presets the cheque due date to today in dd-MM-yyyy, the layout validarFecha
                // expects. This happens only for currency "7"; for other currencies the field
                // stays empty until a date is picked.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
                codigo4.setText(dateFormat.format(new Date()));
            }else if(codforcobro.equals("3")){
                codigo4.addTextChangedListener(new NumberTextWatcher(codigo4));
            }else if(codforcobro.equals("4")){
                codigo4.addTextChangedListener(new NumberTextWatcher(codigo4));
            }else{
                codigo2.addTextChangedListener(new NumberTextWatcher(codigo2));
            }
        }

    }

    /**
     * Stores the picked day into calendario so the next opening starts there. Both DatePicker and
     * Calendar count months from zero, so the month passes through unchanged.
     */
    DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            calendario.set(Calendar.YEAR, year);
            calendario.set(Calendar.MONTH, month);
            calendario.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            actualizarInput();
        }
    };

    /**
     * Locale.US keeps the digits ASCII whatever the device locale. dd-MM-yyyy puts day, month and
     * year at the positions validarFecha slices.
     */
    private void actualizarInput() {
        String formatoDeFecha = "dd-MM-yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(formatoDeFecha, Locale.US);
        codigo4.setText(sdf.format(calendario.getTime()));
    }

    /**
     * Request code 1 comes from ConsultarBanco, 2 from ConsultarTT and 3 from mostrarLibrador. The
     * returned "datos" is written into the field and looked up again, so the stored code (codbankE
     * or codLib) is set and not just the text. Results other than RESULT_OK change nothing.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        if(requestCode == 1 && resultCode==Activity.RESULT_OK)
        {
            //Obtenemos los datos
            codigo2.setText(data.getStringExtra("datos"));
            ConsultarBanco();
        }
        if(requestCode == 2 && resultCode==Activity.RESULT_OK)
        {
            //Obtenemos los datos
            codigo1.setText(data.getStringExtra("datos"));
            ConsultarTT();
        }
        if(requestCode == 3 && resultCode==Activity.RESULT_OK)
        {
            //Obtenemos los datos
            codigo1.setText(data.getStringExtra("datos"));
            ConsultarLibrador();
        }
    }

    /**
     * Looks up the currency description, then rebuilds the form for the method's short name.
     */
    private void ConsultarFormaCobroDet() {
        titulo.setText("FORMA DE COBRO: "+ desforcobro);
        codigo1.requestFocus();
        AjerureSQLite conn = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = conn.getWritableDatabase();

            // desmoneda stays null when no MONEDA row matches, and the currency fields then show
            // nothing.
            Cursor tabla = db.rawQuery("SELECT RTRIM(DESMONEDA) FROM MONEDA WHERE CODMONEDA = " + codmoneda,null);
            if (tabla.moveToNext()) {
                desmoneda = tabla.getString(0);
            }

        tabla.close();
        //CERRAR BASE DE DATOS Y CERRAR CONEXION
        db.close();
        conn.close();

        String moneda = "Moneda: ";
        String importe ="Importe: ";
        String numero ="Numero: ";

        // Spaces are removed first, so a padded name such as "CHE " still selects its layout.
        switch (numforcobro.replace(" ", ""))
        {
            // The payer is preset from the extra, so focus goes to the bank field.
            // DigitsKeyListener(false, true) limits the amount to unsigned digits with a decimal
            // point.
            case "CHE":
                texto1.setText("Librador: ");
                texto2.setText("Banco: ");
                texto3.setText("Cheque Nº: ");
                texto4.setText("Vencimiento: ");
                texto5.setText(moneda);
                texto6.setText(importe);

                codigo1.setText(librador);
                codigo5.setText(desmoneda);
                codigo2.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                codigo3.setInputType(InputType.TYPE_CLASS_NUMBER);
                codigo4.setInputType(InputType.TYPE_CLASS_DATETIME);
                codigo6.setInputType(InputType.TYPE_CLASS_NUMBER);
                codigo6.setKeyListener(DigitsKeyListener.getInstance(false,true));
                codigo2.requestFocus();
                btnBuscarLib.setVisibility(View.VISIBLE);
                deslibrador.setVisibility(View.VISIBLE);
                break;

            // Only currency and amount stay visible. codigo6 is GONE, so it gives up its space,
            // while the other hidden views keep theirs as INVISIBLE.
            case "EFE":
                texto1.setText(moneda);
                texto2.setText(importe);
                texto3.setVisibility(View.INVISIBLE);
                texto4.setVisibility(View.INVISIBLE);
                texto5.setVisibility(View.INVISIBLE);
                texto6.setVisibility(View.INVISIBLE);

                codigo1.setText(desmoneda);
                codigo3.setVisibility(View.INVISIBLE);
                codigo4.setVisibility(View.INVISIBLE);
                codigo5.setVisibility(View.INVISIBLE);
                codigo6.setVisibility(View.GONE);
                codigo2.requestFocus();
                codigo2.setInputType(InputType.TYPE_CLASS_NUMBER);
                codigo2.setKeyListener(DigitsKeyListener.getInstance(false,true));
                break;

            // The voucher field holds fixed text, codigo2 takes the number, codigo3 shows the
            // currency and codigo4 takes the amount.
            case "NC":
                texto1.setText("Comprobante: ");
                texto2.setText(numero);
                texto3.setText(moneda);
                texto4.setText(importe);
                texto5.setVisibility(View.INVISIBLE);
                texto6.setVisibility(View.INVISIBLE);

                codigo1.setText("NOTA DE CREDITO");
                codigo3.setText(desmoneda);
                codigo4.setInputType(InputType.TYPE_CLASS_NUMBER);
                codigo4.setKeyListener(DigitsKeyListener.getInstance(false,true));
                codigo5.setVisibility(View.INVISIBLE);
                codigo6.setVisibility(View.INVISIBLE);
                break;

            // codigo1 takes the card type number, which Enter resolves to its description through
            // ConsultarTT. codigo4 takes the amount.
            case "TAR":
                texto1.setText("Tipo Tarjeta: ");
                texto2.setText(numero);
                texto3.setText(moneda);
                texto4.setText(importe);
                texto5.setVisibility(View.INVISIBLE);
                texto6.setVisibility(View.INVISIBLE);

                codigo3.setText(desmoneda);
                codigo1.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                codigo2.setInputType(InputType.TYPE_CLASS_NUMBER);
                codigo4.setInputType(InputType.TYPE_CLASS_NUMBER);
                codigo4.setKeyListener(DigitsKeyListener.getInstance(false,true));
                codigo5.setVisibility(View.INVISIBLE);
                codigo6.setVisibility(View.INVISIBLE);
                break;

            // Any other method shows currency, amount and an optional observation. AceptarFC
            // stores "*" when the observation is empty.
            default:
                texto1.setText(moneda);
                texto2.setText(importe);
                texto3.setText("Observacion: ");
                texto4.setVisibility(View.INVISIBLE);
                texto5.setVisibility(View.INVISIBLE);
                texto6.setVisibility(View.INVISIBLE);

                codigo1.setText(desmoneda);
                codigo4.setVisibility(View.INVISIBLE);
                codigo5.setVisibility(View.INVISIBLE);
                codigo6.setVisibility(View.GONE);
                codigo2.requestFocus();
                codigo2.setInputType(InputType.TYPE_CLASS_NUMBER);
                codigo2.setKeyListener(DigitsKeyListener.getInstance(false,true));
                codigo3.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                break;
        }
    }

    /**
     * Dispatches on numforcobro. Each branch validates its fields, appends to its list and calls
     * PasarDatos, which finishes the activity. When a check fails, a toast is shown and the screen
     * stays open.
     */
    public void AceptarFC(View v)
    {
        // The cash record holds code, short name, currency text and amount. For currency "7",
        // "1.500.000" is stored as "1500000". Other currencies keep the text as typed.
        if(numforcobro.equals("EFE")){
            if(!codigo1.getText().toString().equals("")&& !codigo2.getText().toString().equals("")){
                efe.add(codforcobro);
                efe.add(numforcobro);
                efe.add(codigo1.getText().toString());
                if(codmoneda.equals("7")){
                    if(codigo2.getText().toString().contains(".")) {
                        efe.add(codigo2.getText().toString().replace(".", ""));
                    }else{
                        efe.add(codigo2.getText().toString().replace(",", ""));
                    }
                }else{
                    efe.add(codigo2.getText().toString());
                }
                PasarDatos(efe);
            }else{
                Toast.makeText(this,"Complete los campos vacios",Toast.LENGTH_SHORT).show();
            }
        }
        // The due date is checked for presence and validity before any other cheque field.
        if(numforcobro.equals("CHE")) {

            if(codigo4.getText().toString().equals(""))
            {
                Toast.makeText(this,"Ingrese la fecha",Toast.LENGTH_SHORT).show();
                return;
            }
            if(!validarFecha(codigo4.getText().toString()))
            {
                Toast.makeText(this,"Ingrese correctamente la fecha",Toast.LENGTH_SHORT).show();
                return;
            }

            // A bank number typed without pressing Enter is resolved here. If the bank field is
            // empty, ConsultarBanco opens the picker, and validation carries on with codbankE
            // still unset.
            if(codbankE == null || codbankE.equals("null")) {
                ConsultarBanco();
            }

            //Validacion de Cheque con mismo Banco
            if(controlche != null && controlche.size()>0)
            {
                //Validar aqui el numero de Cheque
                for (int ni=0;ni<controlche.size();ni++)
                {
                    // Each record is parsed by skipping past the third '|' and then reading the
                    // fourth and fifth fields. One character is dropped at each end of a field:
                    // "X|Y|Z|[07]|[123]|" yields bank "07" and cheque "123". Missing fields stay
                    // "".
                    String cadnum = controlche.get(ni);
                    int cont_bar=0;
                    int pos_bar=0;
                    int tam_iniE=0;
                    String cod_bank_e="";
                    String num_cheque_e="";
                    //Recorrer Codigo de Barra Extraida
                    for(int ig=pos_bar;ig<cadnum.length();ig++)
                    {
                        if(cadnum.charAt(ig)=='|')
                        {
                            cont_bar++;
                            if(cont_bar==1)
                            {
                                pos_bar=ig;
                                pos_bar++;
                                break;}
                        }
                    }
                    for(int ig=pos_bar;ig<cadnum.length();ig++)
                    {
                        if(cadnum.charAt(ig)=='|')
                        {
                            cont_bar++;
                            if(cont_bar==2)
                            {
                                pos_bar=ig;
                                pos_bar++;
                                break;}
                        }
                    }
                    for(int ig=pos_bar;ig<cadnum.length();ig++)
                    {
                        if(cadnum.charAt(ig)=='|')
                        {
                            cont_bar++;
                            if(cont_bar==3)
                            {
                                pos_bar=ig;
                                pos_bar++;
                                break;}
                        }
                    }
                    //Obtener codigo de banco
                    tam_iniE=pos_bar;
                    for(int ig=pos_bar;ig<cadnum.length();ig++)
                    {
                        if(cadnum.charAt(ig)=='|')
                        {
                            pos_bar=ig;
                            tam_iniE++;
                            cod_bank_e=cadnum.substring(tam_iniE,pos_bar-1);
                            pos_bar++;
                            tam_iniE=pos_bar;
                            break;
                        }
                    }
                    //Obtenemos num_cheque
                    for(int ig=tam_iniE;ig<cadnum.length();ig++)
                    {
                        if(cadnum.charAt(ig)=='|')
                        {
                            pos_bar=ig;
                            tam_iniE++;
                            num_cheque_e=cadnum.substring(tam_iniE,pos_bar-1);
                            pos_bar++;
                            tam_iniE=pos_bar;
                            break;
                        }
                    }

                    // Entry is refused only when both the bank code and the cheque number match an
                    // existing record. The same number at another bank is accepted.
                    if(cod_bank_e.equals(codbankE)){
                        if(num_cheque_e.equals(codigo3.getText().toString())){
                            Toast.makeText(getApplicationContext(),"Ya existe este nro de Cheque con el mismo Banco, Favor verificar",Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }
            }

            // Bank, cheque number, date and amount are required. Payer and currency are not
            // checked.
            if(!codigo2.getText().toString().equals("") && !codigo3.getText().toString().equals("") && !codigo4.getText().toString().equals("") && !codigo6.getText().toString().equals("")){

                // The cheque record holds code, short name, payer text, bank code, cheque number,
                // due date, currency text, payer code (null if none was found) and amount.
                cheque.add(codforcobro);
                cheque.add(numforcobro);
                if(codLib != null)
                {
                    cheque.add(deslibrador.getText().toString().trim());
                }else{ cheque.add(codigo1.getText().toString());}

                cheque.add(codbankE);
                cheque.add(codigo3.getText().toString());
                cheque.add(codigo4.getText().toString());
                cheque.add(codigo5.getText().toString());
                cheque.add(codLib);

                // Currency "7" strips its dots, or its commas when there are no dots. Other
                // currencies keep a value that has a dot and turn a comma into the decimal point,
                // so "1250,5" becomes "1250.5".
                if(codmoneda.equals("7")){
                    if(codigo6.getText().toString().contains(".")){
                        cheque.add(codigo6.getText().toString().replace(".", ""));
                    }else {
                        cheque.add(codigo6.getText().toString().replace(",", ""));
                    }
                }else {
                    if(codigo6.getText().toString().contains(".")){
                        cheque.add(codigo6.getText().toString());
                    }else {
                        cheque.add(codigo6.getText().toString().replace(",", "."));
                    }
                }
                PasarDatos(cheque);
            }else{
                Toast.makeText(this,"Complete los campos vacios",Toast.LENGTH_SHORT).show();
            }
        }
        // The card record holds code, short name, card type code (held in codbankE), number,
        // currency text and amount. The currency field is not required.
        if(numforcobro.equals("TAR")) {

            if(!codigo1.getText().toString().equals("") && !codigo2.getText().toString().equals("") && !codigo4.getText().toString().equals("")){

                tarjeta.add(codforcobro);
                tarjeta.add(numforcobro);
                tarjeta.add(codbankE);
                tarjeta.add(codigo2.getText().toString());
                tarjeta.add(codigo3.getText().toString());
                if(codmoneda.equals("7")){
                    if(codigo4.getText().toString().contains(".")){
                        tarjeta.add(codigo4.getText().toString().replace(".", ""));
                    }else {tarjeta.add(codigo4.getText().toString().replace(",", ""));}
                }else {
                    if(codigo4.getText().toString().contains(".")){
                        tarjeta.add(codigo4.getText().toString());
                    }else {tarjeta.add(codigo4.getText().toString().replace(",", ""));}
                }
                PasarDatos(tarjeta);
            }else{
                Toast.makeText(this,"Complete los campos vacios",Toast.LENGTH_SHORT).show();
            }
        }
        // The credit-note record holds code, short name, the fixed voucher text, number, currency
        // text and amount.
        if(numforcobro.equals("NC")) {

            if(!codigo2.getText().toString().equals("") && !codigo4.getText().toString().equals("")){

                nota.add(codforcobro);
                nota.add(numforcobro);
                nota.add(codigo1.getText().toString());
                nota.add(codigo2.getText().toString());
                nota.add(codigo3.getText().toString());
                if(codmoneda.equals("7")){
                    if(codigo4.getText().toString().contains(".")){
                        nota.add(codigo4.getText().toString().replace(".", ""));
                    }else {nota.add(codigo4.getText().toString().replace(",", ""));
                    }
                }else {
                    if(codigo4.getText().toString().contains(".")){
                        nota.add(codigo4.getText().toString());
                    }else {nota.add(codigo4.getText().toString().replace(",", ""));
                    }
                }
                PasarDatos(nota);
            }else{
                Toast.makeText(this,"Complete los campos vacios",Toast.LENGTH_SHORT).show();
            }
        }
        // Any other method records code, short name, currency text, amount, and the observation or
        // "*".
        if(!numforcobro.equals("EFE") && !numforcobro.equals("CHE")&& !numforcobro.equals("TAR")&& !numforcobro.equals("NC")) {
            if(!codigo1.getText().toString().equals("")&& !codigo2.getText().toString().equals("")){
                // The branch depends on whether the amount text contains a '.'. Only the no-dot
                // branch parses it as an integer.
                if(codigo2.getText().toString().contains(".")){
                    // Method "10" refuses amounts above the balance. verificar holds the negated
                    // balance, so multiplying by -1 restores it. With currency "7", verificar
                    // "-1.000" and amount "1.200": 1200 - 1000 = 200 > 0, so the amount is
                    // rejected. If the balance is zero or less, any positive amount is rejected.
                    if(numforcobro.equals("10")){
                        // Currency "7" drops its '.' grouping; other currencies keep the decimal
                        // point and drop their ',' grouping.
                        double efectivo = Double.parseDouble(codmoneda.equals("7") ? codigo2.getText().toString().replace(".", "") : codigo2.getText().toString());
                        double resto = Double.parseDouble(verificar.getText().toString().replace(codmoneda.equals("7") ? "." : ",","")) * -1;
                        double dif_trans = efectivo - resto;
                        if(dif_trans > 0){
                            Toast.makeText(this,"Este cobro genera vuelto, favor ingresar el monto exacto",Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    def.add(codforcobro);
                    def.add(numforcobro);
                    def.add(codigo1.getText().toString());
                    if(codmoneda.equals("7")){
                        if(codigo2.getText().toString().contains(".")){
                            def.add(codigo2.getText().toString().replace(".", ""));
                        }else{
                            def.add(codigo2.getText().toString().replace(",", ""));
                        }
                    }else {
                        def.add(codigo2.getText().toString());
                    }
                    // "*" stands in for an empty observation.
                    if(codigo3.getText().toString().equals("") || codigo3.getText().toString() == null){
                        def.add("*");
                    }else{
                        def.add(codigo3.getText().toString());
                    }
                    PasarDatos(def);
                }else{
                    if(numforcobro.equals("10")){
                        // Commas are removed before parsing, so "1,200" gives 1200. A value too
                        // large for an int, or any non-digit left in the text, throws here.
                        int efectivo = Integer.parseInt(codigo2.getText().toString().replace(",", ""));
                        double resto = Double.parseDouble(verificar.getText().toString().replace(codmoneda.equals("7") ? "." : ",","")) * -1;
                        double dif_trans = efectivo - resto;
                        if(dif_trans > 0){
                            Toast.makeText(this,"Este cobro genera vuelto, favor ingresar el monto exacto",Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    def.add(codforcobro);
                    def.add(numforcobro);
                    def.add(codigo1.getText().toString());
                    if(codmoneda.equals("7")){
                        if(codigo2.getText().toString().contains(".")){
                            def.add(codigo2.getText().toString().replace(".", ""));
                        }else{
                            def.add(codigo2.getText().toString().replace(",", ""));
                        }
                    }else{
                        // Within this branch the text holds no '.', so for every currency only the
                        // commas are removed.
                        if(codigo2.getText().toString().contains(".")){
                            def.add(codigo2.getText().toString().replace(".", ""));
                        }else{
                            def.add(codigo2.getText().toString().replace(",", ""));
                        }
                    }

                    if(codigo3.getText().toString().equals("") || codigo3.getText().toString() == null){
                        def.add("*");
                    }else{
                        def.add(codigo3.getText().toString());
                    }
                    PasarDatos(def);
                }
            }else{
                Toast.makeText(this,"Complete los campos vacios",Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * ArrayList is Serializable, so the whole list travels as the "detalle" extra. The caller
     * receives it together with RESULT_OK in its onActivityResult.
     */
    public void PasarDatos(ArrayList<String> tipo){
        Intent intent = new Intent();
        intent.putExtra("detalle", tipo);
        setResult(RESULT_OK, intent);
        finish();

    }

    /**
     * An empty field opens BancoActivity under request code 1. Otherwise the upper-cased number is
     * matched against trimmed NUMBANCO, and codbankE gets the bank code while the field shows the
     * description.
     */
    public void ConsultarBanco()
    {
        if(codigo2.getText().toString().equals(""))
        {
            Intent intent = new Intent(this, BancoActivity.class);
            intent.putExtra("coduso", 2);
            startActivityForResult(intent,1);
        }else{

            AjerureSQLite conn = new AjerureSQLite(getApplicationContext());
            SQLiteDatabase db = conn.getWritableDatabase();

            String num_cod = codigo2.getText().toString().toUpperCase();
            Cursor tabla = db.rawQuery("SELECT CODBANCO, RTRIM(NUMBANCO), RTRIM(DESBANCO) from BANCO where RTRIM(NUMBANCO)=?", new String[]{num_cod});
            int encontrados = 0;
            // The break limits the loop to the first matching row.
            while (tabla.moveToFirst()) {

                codbankE = tabla.getString(0);
                codigo2.setText(tabla.getString(2));
                encontrados++;
                break;
            }
            // When nothing matches, the field is cleared and codbankE keeps whatever value it held
            // before.
            if(encontrados == 0)
            {
                codigo2.setText("");
                Toast.makeText(this,"No existe Banco con el codigo ingresado",Toast.LENGTH_SHORT).show();
            }
            tabla.close();
            db.close();
            conn.close();
        }
    }

    /**
     * Works like ConsultarBanco with request code 2, but the typed number is not upper-cased. The
     * card type code is stored in codbankE.
     */
    public void ConsultarTT()
    {
        if(codigo1.getText().toString().equals(""))
        {
            Intent intent = new Intent(this, TipoTarjetaActivity.class);
            intent.putExtra("coduso", 2);
            startActivityForResult(intent,2);
        }else{

            AjerureSQLite conn = new AjerureSQLite(getApplicationContext());
            SQLiteDatabase db = conn.getWritableDatabase();

            String num_cod = codigo1.getText().toString();
            Cursor tabla = db.rawQuery("SELECT CODTARJETA, RTRIM(NUMTIPOTARJE), RTRIM(DESTARJETA) from TIPOTARJETA where RTRIM(NUMTIPOTARJE)=?", new String[]{num_cod});
            int encontrados = 0;
            while (tabla.moveToFirst()) {

                codbankE = tabla.getString(0);
                codigo1.setText(tabla.getString(2));
                encontrados++;
                break;
            }
            if(encontrados == 0)
            {
                codigo1.setText("");
                Toast.makeText(this,"No existe el Tipo de Tarjeta con el codigo ingresado",Toast.LENGTH_SHORT).show();
            }
            tabla.close();
            db.close();
            conn.close();
        }
    }

    /**
     * Does nothing when the field is empty; the payer picker is opened from mostrarLibrador
     * instead. On a match, codLib and deslibrador are set and codigo1 keeps the typed number. With
     * no match, codigo1 is cleared and codLib is left as it was.
     */
    public void ConsultarLibrador()
    {
        if(!codigo1.getText().toString().equals(""))
        {
            AjerureSQLite conn = new AjerureSQLite(getApplicationContext());
            SQLiteDatabase db = conn.getWritableDatabase();

            String num_cod = codigo1.getText().toString();
            Cursor tabla = db.rawQuery("SELECT CODLIBRADOR, RTRIM(NUMLIBRADOR), RTRIM(DESLIBRADOR) from LIBRADOR where RTRIM(NUMLIBRADOR)=?", new String[]{num_cod});
            int encontrados = 0;
            while (tabla.moveToFirst())
            {
                codLib = tabla.getString(0);
                deslibrador.setText(tabla.getString(2));
                encontrados++;
                break;
            }
            if(encontrados == 0)
            {
                codigo1.setText("");
                Toast.makeText(this,"No existe el Librador con el codigo ingresado",Toast.LENGTH_SHORT).show();
            }
            tabla.close();
            db.close();
            conn.close();
        }
    }

    /**
     * setCancelable(false) makes the user pick a button. "Si" returns RESULT_OK with no "detalle"
     * extra, so the caller gets an OK result that carries no list.
     */
    public void atras(View v) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setTitle("Importante");

        // set dialog message
        alertDialogBuilder
                .setMessage("¿ Desea Cancelar?")
                .setCancelable(false)
                .setPositiveButton("Si",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                })
                .setNegativeButton("No",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Slices the day from characters 0-1, the month from 3-4 and the year from the rest, then
     * rejoins them with '/' and parses strictly. The separator characters are not checked.
     * Non-lenient parsing rejects impossible dates, such as day 31 of month 02, instead of rolling
     * them over.
     */
    public boolean validarFecha(String fecha_recibida) {
        boolean valida = false;
        String day_c,month_c,year_c;

        // Too short to hold dd-MM-yyyy
        if (fecha_recibida.length() < 6) {
            return valida;
        }

        day_c = fecha_recibida.substring(0,2);
        month_c = fecha_recibida.substring(3,5);
        year_c = fecha_recibida.substring(6,fecha_recibida.length());

        try {
            SimpleDateFormat formatoFecha = new SimpleDateFormat("dd/MM/yyyy");
            formatoFecha.setLenient(false);
            formatoFecha.parse(day_c+"/"+month_c+"/"+year_c);
        } catch (ParseException e) {
            return valida;
        }

        valida = true;
        return valida;
    }

    /**
     * Opens the payer picker under request code 3. onActivityResult writes the choice into codigo1
     * and runs ConsultarLibrador on it.
     */
    public void mostrarLibrador(View v)
    {
        Intent intent = new Intent(this, LibradorActivity.class);
        intent.putExtra("coduso", 2);
        startActivityForResult(intent,3);
    }

    /**
     * super is not called, so Back leaves the screen only through "Si". That button returns the
     * same empty OK result as atras.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setTitle("Importante");

        // set dialog message
        alertDialogBuilder
                .setMessage("¿ Desea Cancelar?")
                .setCancelable(false)
                .setPositiveButton("Si",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                })
                .setNegativeButton("No",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
