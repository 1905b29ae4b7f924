/*
 * Shows and edits the account part of the single local CONFIGURACION row: user name, password and
 * a code field. The fragment starts read-only. onCreateView binds the views and reads the "user"
 * argument, and only "admin" gets the modify button. It fills the fields through CargarDatos when
 * a row already exists. Modificar unlocks the fields and shows save and cancel. Saving asks for
 * confirmation, then Guardar updates the existing row or inserts row "1". Both paths end in
 * Cancelar, which locks the fields again and reloads them from the database.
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

public class ConfigCuenta extends Fragment {
    /**
     * Login name from the fragment arguments; it decides whether editing is offered and is what
     * the codigo field displays.
     */
    String user;
    public TextView usuario;
    public TextView contraseña;
    public TextView codigo;
    public TextView codsucursal;
    public Button guardar;
    public Button modificar;
    public Button cancelar;

    /**
     * Staging values Guardar fills before writing; most are empty strings that exist only so an
     * insert can supply a value for every column.
     */
    public String CODCONFIGURACION, FECGRA,NUMSUCURSAL,PUNTOVENTA,INICIOFACTURA,DIRECCIONIP,DIASLIMPIEZA,HORASINCROAUTO, FECHALIMPIEZA, INSTANCIASQL,USUARIO,PASSSQL,DESEMPRESA,RUCCONTRIBUYENTE ,TELEFONO ,DIRECCION ,PASSUSUARIO ,CODIGOSUCURSAL ,ESVENDEDOR,ESCOBRADOR,COBRADOR;


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_config_cuenta, container, false);
        usuario = rootView.findViewById(R.id.usuario);
        contraseña = rootView.findViewById(R.id.contraseña);
        codigo = rootView.findViewById(R.id.codigo1);
        codsucursal = rootView.findViewById(R.id.codsucursal);
        guardar = rootView.findViewById(R.id.guardar);
        modificar = rootView.findViewById(R.id.modificar);
        cancelar = rootView.findViewById(R.id.cancelar);


        // **********************OBTENER Y VALIDAR USUARIO*********************
        Bundle args=getArguments();

        // The caller must pass a bundle holding a "user" string, because equals is called on it
        // directly below and a missing value ends in an exception.
        user=args.getString("user");

        // Non-admin users can view the stored values but have no way to reach Modificar from this
        // screen.
        if (user.equals("admin")) {
            modificar.setVisibility(View.VISIBLE);
        }

        AjerureSQLite ajerureSQLite=new AjerureSQLite(getActivity().getApplicationContext());
        SQLiteDatabase db = ajerureSQLite.getWritableDatabase();

        // Used only as an existence test: with an empty table CargarDatos is skipped and the
        // fields keep their layout defaults.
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

        // IFNULL makes a missing NUMCOBRADOR read back as an empty string; only the first row
        // returned is used, and the indices below must follow this column order (0 user, 1
        // password, 3 code).
        Cursor c =db.rawQuery("SELECT USUARIO, PASSUSUARIO, ESVENDEDOR, IFNULL(NUMCOBRADOR,'')  FROM CONFIGURACION",null);
        if(c.moveToFirst() ){
            usuario.setText(c.getString(0));
            contraseña.setText(c.getString(1));
            // Shows the login name from the arguments rather than a stored column, so it reflects
            // whoever opened the screen.
            codigo.setText(user);
            codsucursal.setText(c.getString(3));

        }
        c.close();
        db.close();
    }

    //guardar datos
    public void Guardar()
    {
        // The configuration is kept as a single row keyed "1"; the same key serves both the
        // update's WHERE clause and the insert's first column.
        CODCONFIGURACION = "1" ;
        // Stored as text in day-month-year order with 24-hour time, so it does not sort
        // chronologically as a plain string.
        FECGRA  = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
        NUMSUCURSAL =  "";
        PUNTOVENTA = "";
        INICIOFACTURA = "";
        DIRECCIONIP  = "";
        DIASLIMPIEZA = "";
        HORASINCROAUTO = "";
        FECHALIMPIEZA = "";
        INSTANCIASQL   = "";
        // Only the four on-screen fields come from the UI, and ESVENDEDOR is always written as
        // "1".
        USUARIO =  usuario.getText().toString();
        PASSSQL = ""  ;
        DESEMPRESA =  "";
        RUCCONTRIBUYENTE =  ""  ;
        TELEFONO =  ""  ;
        DIRECCION = ""  ;
        PASSUSUARIO = contraseña.getText().toString();
        CODIGOSUCURSAL     =  codsucursal.getText().toString();
        ESVENDEDOR    =  "1";
        ESCOBRADOR  =  "";
        COBRADOR = codigo.getText().toString();

        AjerureSQLite ajerureSQLite=new AjerureSQLite(getActivity().getApplicationContext());
        SQLiteDatabase db = ajerureSQLite.getWritableDatabase();

        // Chooses between update and insert by whether any row exists at all, not by whether row
        // "1" exists.
        Cursor c =db.rawQuery("SELECT CODCONFIGURACION FROM CONFIGURACION",null);
        if(c.moveToFirst() ){
            // Only the single row with CODCONFIGURACION 1 is touched. The branch-code field is
            // stored both as NUMCOBRADOR, so the value shown by CargarDatos stays consistent after
            // saving, and as CODIGOSUCURSAL, the branch whose stock the sync downloads.
            db.execSQL("UPDATE CONFIGURACION SET FECGRA = ?, USUARIO = ?, PASSUSUARIO = ?, ESVENDEDOR = ?, NUMCOBRADOR = ?, CODIGOSUCURSAL = ? WHERE CODCONFIGURACION = "+CODCONFIGURACION,
                    new Object[]{FECGRA, USUARIO, PASSUSUARIO, ESVENDEDOR, CODIGOSUCURSAL, CODIGOSUCURSAL});
            Toast.makeText(getActivity(),"Configuracion Actualizada Exitosamente",Toast.LENGTH_LONG).show();
            Cancelar();
        }
        else
             {
                 // The values are positional, so their order must match the table's column order
                 // exactly; CODIGOSUCURSAL fills both the 18th and the 21st slot.
                 db.execSQL("INSERT INTO CONFIGURACION VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                         new Object[]{CODCONFIGURACION, FECGRA, NUMSUCURSAL, PUNTOVENTA, INICIOFACTURA, DIRECCIONIP, DIASLIMPIEZA, HORASINCROAUTO, FECHALIMPIEZA, INSTANCIASQL, USUARIO, PASSSQL, DESEMPRESA, RUCCONTRIBUYENTE, TELEFONO, DIRECCION, PASSUSUARIO, CODIGOSUCURSAL, ESVENDEDOR, ESCOBRADOR, CODIGOSUCURSAL});
                 Toast.makeText(getActivity(), "Configuracion Guardada Exitosamente",Toast.LENGTH_LONG).show();
                 Cancelar();
             }
        // Closed after the write; the CargarDatos call inside Cancelar opens its own connection,
        // so the order here does not affect the reload.
        c.close();
        db.close();

    }

    //habilitar modificacion
    public void Modificar()
    {

        // Makes the four fields editable; the codigo field can be edited, but Guardar stores the
        // codsucursal text into NUMCOBRADOR, and on reload codigo is reset to the login name.
        usuario.setEnabled(true);
        contraseña.setEnabled(true);
        codigo.setEnabled(true);
        codsucursal.setEnabled(true);
        guardar.setVisibility(View.VISIBLE);
        cancelar.setVisibility(View.VISIBLE);
    }

    //cancelar modificacion
    public void Cancelar()
    {
        // Shared by the cancel button and both save paths: it disables the fields, hides the
        // buttons and reloads from the database, which discards any unsaved edits.
        usuario.setEnabled(false);
        contraseña.setEnabled(false);
        codigo.setEnabled(false);
        codsucursal.setEnabled(false);
        guardar.setVisibility(View.GONE);
        cancelar.setVisibility(View.GONE);
        CargarDatos();
    }


}
