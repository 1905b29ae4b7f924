/*
 * Shows and edits the technical connection settings kept in the local CONFIGURACION table: server
 * IP, database, SQL user and password, cleanup frequency and date, and sync frequency.
 * onCreateView binds the views, loads the stored row if one exists and wires three buttons:
 * modificar unlocks the fields, guardar asks for confirmation and then writes them, and cancelar
 * locks them again. Each database access opens its own SQLiteDatabase through AjerureSQLite and
 * closes it before returning. After a save, the fields are reloaded from the table and the
 * connection values are handed to a MainActivity instance through its setters.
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

public class ConfigTecnicos extends Fragment {

    /**
     * Form fields that CargarDatos fills and Guardar reads; Modificar and Cancelar switch their
     * enabled state.
     */
    public TextView ipservidor,basedatos,usuariobd,passbd,frecuencia,fecha,frecuenciaSync;
    public Button guardar,cancelar,modificar;

    String user;

    /**
     * Receives the setIp, setBasedatos, setUsuariobd and setPassbd calls at the end of Guardar.
     */
    MainActivity Main = new MainActivity();

    /**
     * Staging values for one CONFIGURACION row. Guardar fills all 21 on every save, using empty
     * strings for the columns this screen does not edit.
     */
    public String
            CODCONFIGURACION,
            FECGRA,
            NUMSUCURSAL,
            PUNTOVENTA,
            INICIOFACTURA,
            DIRECCIONIP,
            HORASINCROAUTO,
            DIASLIMPIEZA,
            FECHALIMPIEZA,
            USUARIO,
            PASSUSUARIO,
            INSTANCIASQL,
            USUARIOSQL,
            PASSSQL,
            DESEMPRESA,
            RUCCONTRIBUYENTE,
            TELEFONO,
            DIRECCION,
            CODIGOSUCURSAL,
            ESVENDEDOR,
            ESCOBRADOR
    ;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView =  inflater.inflate(R.layout.fragment_config_tecnicos, container, false);

        ipservidor = rootView.findViewById(R.id.ipservidor);
        basedatos = rootView.findViewById(R.id.basedatos);
        usuariobd = rootView.findViewById(R.id.usuariobd);
        passbd = rootView.findViewById(R.id.passbd);
        frecuencia = rootView.findViewById(R.id.frecuencia);
        fecha = rootView.findViewById(R.id.fecha);
        frecuenciaSync = rootView.findViewById(R.id.frecuenciaSync);

        guardar = rootView.findViewById(R.id.guardar);
        modificar = rootView.findViewById(R.id.modificar);
        cancelar = rootView.findViewById(R.id.cancelar);

        Bundle bundle = getArguments();
        // The arguments must hold a "user" string, or this line or the equals below throws. Only
        // the exact value "admin" reveals modificar, so other users can view the settings but
        // cannot unlock them.
        user = bundle.getString("user");
        if(user.equals("admin")){
            modificar.setVisibility(View.VISIBLE);
        }

        AjerureSQLite ajerureSQLite = new AjerureSQLite(getActivity().getApplicationContext());
        final SQLiteDatabase db = ajerureSQLite.getWritableDatabase();

        // This only checks whether any configuration row exists; on an empty table the fields keep
        // their layout defaults.
        final Cursor c = db.rawQuery("SELECT CODCONFIGURACION FROM CONFIGURACION",null);
        if(c.moveToFirst()) {
            CargarDatos();
        }

        guardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alerta = new AlertDialog.Builder(getActivity());
                alerta.setTitle("Confirmar");
                alerta.setMessage("¿Desea guardar esta configuracion?");
                alerta.setCancelable(false);
                // Saving happens only on the positive button, and setCancelable(false) keeps the
                // dialog from closing when the user taps outside it.
                alerta.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Guardar();
                    }
                });
                alerta.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
                alerta.show();
            }
        });

        modificar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Modificar();
            }
        });

        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Cancelar();
            }
        });

        // The listeners do not use this connection because Guardar and CargarDatos open their own,
        // so closing it here does not affect them.
        c.close();
        db.close();

        return rootView;
    }

    /**
     * Copies the first CONFIGURACION row into the seven fields by column position, from 0 =
     * DIRECCIONIP to 6 = HORASINCROAUTO. If the table is empty, the fields are left unchanged.
     */
    private void CargarDatos(){
        AjerureSQLite ajerureSQLite = new AjerureSQLite(getActivity().getApplicationContext());
        final SQLiteDatabase db = ajerureSQLite.getWritableDatabase();

        final Cursor c = db.rawQuery("SELECT DIRECCIONIP,INSTANCIASQL, USUARIOSQL, PASSSQL, DIASLIMPIEZA, FECHALIMPIEZA, HORASINCROAUTO FROM CONFIGURACION",null);
        if(c.moveToFirst()) {
            ipservidor.setText(c.getString(0));
            basedatos.setText(c.getString(1));
            usuariobd.setText(c.getString(2));
            passbd.setText(c.getString(3));
            frecuencia.setText(c.getString(4));
            fecha.setText(c.getString(5));
            frecuenciaSync.setText(c.getString(6));
        }

        c.close();
        db.close();
    }

    /**
     * Writes the form as configuration code "1". If any row exists, it updates the eight edited
     * columns of the row with that code; otherwise it inserts a full 21-column row. Either way it
     * shows a toast and calls Cancelar to lock the form and reload it, then hands IP, database,
     * user and password to Main.
     */
    public void Guardar(){

        CODCONFIGURACION = "1";
        // Timestamp of the save: day-month-year followed by 24-hour time with seconds.
        FECGRA = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
        NUMSUCURSAL = "";
        PUNTOVENTA = "";
        INICIOFACTURA = "";
        DIRECCIONIP = ipservidor.getText().toString();
        DIASLIMPIEZA = frecuencia.getText().toString();
        HORASINCROAUTO = frecuenciaSync.getText().toString();
        FECHALIMPIEZA = fecha.getText().toString();
        USUARIO = "";
        PASSUSUARIO = "";
        INSTANCIASQL = basedatos.getText().toString();
        USUARIOSQL = usuariobd.getText().toString();
        PASSSQL = passbd.getText().toString();
        DESEMPRESA = "";
        RUCCONTRIBUYENTE = "";
        TELEFONO = "";
        DIRECCION = "";
        CODIGOSUCURSAL = "";
        ESVENDEDOR = "";
        ESCOBRADOR = "";

        AjerureSQLite ajerureSQLite = new AjerureSQLite(getActivity().getApplicationContext());
        final SQLiteDatabase db = ajerureSQLite.getWritableDatabase();

        final Cursor c = db.rawQuery("SELECT CODCONFIGURACION FROM CONFIGURACION",null);
        if(c.moveToFirst()) {
            db.execSQL("UPDATE CONFIGURACION SET FECGRA = ?, DIRECCIONIP = ?, INSTANCIASQL = ?, USUARIOSQL = ?, PASSSQL = ?, DIASLIMPIEZA = ?, FECHALIMPIEZA = ?, HORASINCROAUTO = ? WHERE CODCONFIGURACION = "+CODCONFIGURACION,
                    new Object[]{FECGRA, DIRECCIONIP, INSTANCIASQL, USUARIOSQL, PASSSQL, DIASLIMPIEZA, FECHALIMPIEZA, HORASINCROAUTO});
            Toast.makeText(getActivity(), "Configuracion Actualizada Exitosamente", Toast.LENGTH_LONG).show();
            Cancelar();
        }else{
            // This insert lists no columns, so the value order must follow the column order of
            // CONFIGURACION as created by AjerureSQLite. The 21 placeholders match the 21 values.
            db.execSQL("INSERT INTO CONFIGURACION VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    new Object[]{CODCONFIGURACION, FECGRA, NUMSUCURSAL, PUNTOVENTA, INICIOFACTURA, DIRECCIONIP, DIASLIMPIEZA, HORASINCROAUTO, FECHALIMPIEZA, USUARIO, PASSUSUARIO,
                    INSTANCIASQL, USUARIOSQL, PASSSQL, DESEMPRESA, RUCCONTRIBUYENTE, TELEFONO, DIRECCION, CODIGOSUCURSAL, ESVENDEDOR, ESCOBRADOR});
            Toast.makeText(getActivity(), "Configuracion Guardada Exitosamente", Toast.LENGTH_LONG).show();
            Cancelar();
        }
        Main.setIp(DIRECCIONIP);
        Main.setBasedatos(INSTANCIASQL);
        Main.setUsuariobd(USUARIOSQL);
        Main.setPassbd(PASSSQL);
        c.close();
        db.close();
    }

    /**
     * Unlocks all seven fields and shows guardar and cancelar. It is reached only through
     * modificar, which onCreateView shows only for "admin".
     */
    public void Modificar(){
        ipservidor.setEnabled(true);
        basedatos.setEnabled(true);
        usuariobd.setEnabled(true);
        passbd.setEnabled(true);
        fecha.setEnabled(true);
        frecuencia.setEnabled(true);
        frecuenciaSync.setEnabled(true);
        guardar.setVisibility(View.VISIBLE);
        cancelar.setVisibility(View.VISIBLE);
    }

    /**
     * Also runs after a successful save. Re-reading the table drops any unsaved edits, so the form
     * shows what was actually stored.
     */
    public void Cancelar(){
        ipservidor.setEnabled(false);
        basedatos.setEnabled(false);
        usuariobd.setEnabled(false);
        passbd.setEnabled(false);
        fecha.setEnabled(false);
        frecuencia.setEnabled(false);
        frecuenciaSync.setEnabled(false);
        guardar.setVisibility(View.GONE);
        cancelar.setVisibility(View.GONE);
        CargarDatos();
    }
}
