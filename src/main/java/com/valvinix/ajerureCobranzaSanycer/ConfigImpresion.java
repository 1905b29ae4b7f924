/*
 * Shows and edits the invoice-printing part of the single local CONFIGURACION row. The fields are
 * company name, tax id, phone, address, branch, point of sale, first invoice number, timbrado
 * number and validity. The flow matches the account screen. onCreateView reads the "user" argument
 * and shows the modify button only to "admin". It loads the stored values when a row exists.
 * Modificar unlocks the nine fields. A confirmed save runs Guardar, which updates only the
 * printing columns of the existing row or inserts row "1". Cancelar then locks the form and
 * reloads it.
 */
package com.valvinix.ajerureCobranzaSanycer;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ConfigImpresion extends Fragment {

    /**
     * Login name passed in the arguments; only compared against "admin" here.
     */
    String user;
    public Button guardar;
    public Button modificar;
    public Button cancelar;
    public TextView empresa;
    public TextView ruc;
    public TextView telefono;
    public TextView direccion;
    public TextView codsucursal;
    public TextView codpuntoventa;
    public TextView iniciofactura;
    public TextView timbradonumero;
    public TextView valideztimbrado;
    /**
     * Staging values for Guardar; the account-related ones are left empty and matter only when a
     * new row has to be inserted.
     */
    public String CODCONFIGURACION, FECGRA,NUMSUCURSAL,PUNTOVENTA,INICIOFACTURA,DIRECCIONIP,DIASLIMPIEZA,HORASINCROAUTO, FECHALIMPIEZA, INSTANCIASQL,USUARIO,PASSSQL,DESEMPRESA,RUCCONTRIBUYENTE ,TELEFONO ,DIRECCION ,PASSUSUARIO ,CODIGOSUCURSAL ,ESVENDEDOR,ESCOBRADOR,TIMBRADO,VALIDEZ;
    private EditText fecha;


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_config_impresion, container, false);

        empresa = rootView.findViewById(R.id.empresa);
        ruc = rootView.findViewById(R.id.ruc);
        telefono = rootView.findViewById(R.id.telefono);
        direccion = rootView.findViewById(R.id.direccion);
        codsucursal = rootView.findViewById(R.id.codsucursal);
        codpuntoventa = rootView.findViewById(R.id.codpuntoventa);
        iniciofactura = rootView.findViewById(R.id.iniciofactura);
        guardar = rootView.findViewById(R.id.guardar);
        modificar = rootView.findViewById(R.id.modificar);
        cancelar = rootView.findViewById(R.id.cancelar);
        timbradonumero = rootView.findViewById(R.id.timbradonumero);
        valideztimbrado = rootView.findViewById(R.id.valideztimbrado);


        // **********************OBTENER Y VALIDAR USUARIO*********************
        Bundle args=getArguments();

        // The arguments bundle must contain "user", since equals is called on it without a null
        // check.
        user=args.getString("user");

        // Only the admin user can unlock the fields; everyone else sees a read-only form.
        if (user.equals("admin")) {
            modificar.setVisibility(View.VISIBLE);
        }


                    AjerureSQLite ajerureSQLite=new AjerureSQLite(getActivity().getApplicationContext());
                    SQLiteDatabase db = ajerureSQLite.getWritableDatabase();

                    // Existence check only: with no row the fields stay empty and CargarDatos is
                    // not called.
                    Cursor c =db.rawQuery("SELECT CODCONFIGURACION FROM CONFIGURACION",null);
                    if(c.moveToFirst() ){
                        CargarDatos();
                    }
                    c.close();
                    db.close();

        guardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Confirmar");
                builder.setMessage("¿Desea guardar esta configuracion?");
                builder.setCancelable(false);

                // Add the buttons
                builder.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        Guardar();
                    }
                });
                builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();
                    }
                });
                builder.show();
            }
        });

        modificar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Modificar();

            }});

        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Cancelar();
            }
        });

        return rootView;
    }

    //cargar datos guardados
    private void CargarDatos(){

        AjerureSQLite ajerureSQLite=new AjerureSQLite(getActivity().getApplicationContext());
        SQLiteDatabase db = ajerureSQLite.getWritableDatabase();

        // The nine selected columns map by index 0 to 8 onto the nine views below, so adding or
        // reordering a column means changing both the query and the getString indices.
        Cursor c =db.rawQuery("SELECT DESEMPRESA, RUCCONTRIBUYENTE, TELEFONO, DIRECCION, NUMSUCURSAL, PUNTOVENTA, INICIOFACTURA,TIMBRADO,VALIDEZ FROM CONFIGURACION",null);
        if(c.moveToFirst() ){
            empresa.setText(c.getString(0));
            ruc.setText(c.getString(1));
            telefono.setText(c.getString(2));
            direccion.setText(c.getString(3));
            codsucursal.setText(c.getString(4));
            codpuntoventa.setText(c.getString(5));
            iniciofactura.setText(c.getString(6));
            timbradonumero.setText(c.getString(7));
            valideztimbrado.setText(c.getString(8));

        }
        c.close();
        db.close();
    }

    //guardar datos
    public void Guardar()
    {
        CODCONFIGURACION = "1" ;
        // Text timestamp in day-month-year order with 24-hour time, shared in format with the
        // account screen's save.
        FECGRA  = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
        // This screen's branch is NUMSUCURSAL, a different column from the CODIGOSUCURSAL that the
        // account screen writes; here CODIGOSUCURSAL is left empty.
        NUMSUCURSAL =  codsucursal.getText().toString();
        PUNTOVENTA = codpuntoventa.getText().toString();
        INICIOFACTURA = iniciofactura.getText().toString();
        DIRECCIONIP  = "";
        DIASLIMPIEZA = "";
        HORASINCROAUTO = "";
        FECHALIMPIEZA = "";
        INSTANCIASQL   = "";
        // The account fields are blank, but the update below does not list them, so values saved
        // from the account screen survive. They are written empty only by the insert path.
        USUARIO =  "";
        PASSSQL = ""  ;
        DESEMPRESA =  empresa.getText().toString();
        RUCCONTRIBUYENTE =  ruc.getText().toString()  ;
        TELEFONO =  telefono.getText().toString()  ;
        DIRECCION = direccion.getText().toString();
        PASSUSUARIO ="";
        CODIGOSUCURSAL     =  "";
        ESVENDEDOR    =   "";
        ESCOBRADOR  =  "";
        TIMBRADO =  timbradonumero.getText().toString();
        VALIDEZ = valideztimbrado.getText().toString();

        AjerureSQLite ajerureSQLite=new AjerureSQLite(getActivity().getApplicationContext());
        SQLiteDatabase db = ajerureSQLite.getWritableDatabase();

        Cursor c =db.rawQuery("SELECT CODCONFIGURACION FROM CONFIGURACION",null);
        if(c.moveToFirst() ){
            // Row "1" is addressed by concatenating the key into the SQL; the ten placeholders
            // bind in the same order as the array, timestamp first.
            db.execSQL("UPDATE CONFIGURACION SET FECGRA = ?, DESEMPRESA = ?, RUCCONTRIBUYENTE = ?, TELEFONO = ?, DIRECCION = ?, NUMSUCURSAL = ?, PUNTOVENTA = ?, INICIOFACTURA = ? , TIMBRADO= ?, VALIDEZ = ?  WHERE CODCONFIGURACION = "+CODCONFIGURACION,
                    new Object[]{FECGRA, DESEMPRESA, RUCCONTRIBUYENTE, TELEFONO, DIRECCION, NUMSUCURSAL, PUNTOVENTA, INICIOFACTURA, TIMBRADO, VALIDEZ});
            Toast.makeText(getActivity(),"Configuracion Actualizada Exitosamente",Toast.LENGTH_LONG).show();
            Cancelar();
        }
        else
        {
            // The insert takes 22 positional values ending with TIMBRADO and VALIDEZ, so the
            // table's column order must match this array exactly or values land in the wrong
            // columns.
            db.execSQL("INSERT INTO CONFIGURACION VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    new Object[]{CODCONFIGURACION, FECGRA, NUMSUCURSAL, PUNTOVENTA, INICIOFACTURA, DIRECCIONIP, DIASLIMPIEZA, HORASINCROAUTO, FECHALIMPIEZA, INSTANCIASQL, USUARIO, PASSSQL, DESEMPRESA, RUCCONTRIBUYENTE, TELEFONO, DIRECCION, PASSUSUARIO, CODIGOSUCURSAL, ESVENDEDOR, ESCOBRADOR, TIMBRADO, VALIDEZ});
            // The message differs from the update path only to tell the user a new row was
            // created.
            Toast.makeText(getActivity(), "Configuracion Guardada Exitosamente",Toast.LENGTH_LONG).show();
            Cancelar();
        }
        c.close();
        db.close();
    }

    //habilitar modificacion
    public void Modificar()
    {
        // Unlocks every field that Guardar reads, and shows save and cancel so the edit can be
        // confirmed or abandoned.
        empresa.setEnabled(true);
        ruc.setEnabled(true);
        telefono.setEnabled(true);
        direccion.setEnabled(true);
        codsucursal.setEnabled(true);
        codpuntoventa.setEnabled(true);
        iniciofactura.setEnabled(true);
        timbradonumero.setEnabled(true);
        valideztimbrado.setEnabled(true);
        guardar.setVisibility(View.VISIBLE);
        cancelar.setVisibility(View.VISIBLE);

    }

    //cancelar modificacion
    public void Cancelar()
    {
        // Runs after a cancel and after every save: it disables the fields, hides the buttons and
        // rereads the database, so the form always ends showing stored values rather than typed
        // ones.
        empresa.setEnabled(false);
        ruc.setEnabled(false);
        telefono.setEnabled(false);
        direccion.setEnabled(false);
        codsucursal.setEnabled(false);
        codpuntoventa.setEnabled(false);
        iniciofactura.setEnabled(false);
        timbradonumero.setEnabled(false);
        valideztimbrado.setEnabled(false);
        guardar.setVisibility(View.GONE);
        cancelar.setVisibility(View.GONE);
        CargarDatos();
    }


}
