/*
 * Runs start-up and login for the collections app. It makes sure a local configuration row exists,
 * gives the server connection settings to the shared MainActivity object, and keeps a
 * serial-activation dialog in front until CONFIGURACION marks the device as activated. A collector
 * is picked by number from the local COBRADOR table, with CobradoresActivity as the fallback
 * picker. Login accepts either the locally stored user and password or a match in the server's
 * usuario table, and then opens MainActivity with the collector's text and code. bandserial,
 * coduser and Main's connection state are shared by these methods, so onCreate must load the
 * configuration before anything queries the server.
 */
package com.valvinix.ajerureCobranzaSanycer;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class LoginActivity extends AppCompatActivity {

    private EditText user,codcob,pass;
    private TextView nomcob;
    private ImageButton buscar;
    /**
     * usuarioServidor stays null unless the server query in Ingresar finds the user.
     * cobradorConfigurado holds the collector number stored in CONFIGURACION.
     */
    private String  usuarioServidor, cobradorConfigurado;

    /**
     * Trimmed NUMCOBRADOR of the last collector found by ConsultaCobrador; it is sent on to
     * MainActivity as "coduser".
     */
    public String coduser;
    private String usuariopass, desusuario;

    Statement st;
    /**
     * Used only to hold the server connection: its setters get the IP, instance, user and
     * password, ConexionBD gives the JDBC connection, and Ingresar needs CONEX equal to 1 before
     * it queries.
     */
    MainActivity Main = new MainActivity();
    /**
     * True when checkDataBase could open the AjerureDB file at start-up.
     */
    public boolean siconex;

    /**
     * Activation flag copied from CONFIGURACION.ACTIVADO_SERIAL. While it is 0, the serial dialog
     * and the back-key redirects stay active; the dialog sets it to 1 on success.
     */
    public int bandserial;
    /**
     * estadoserial and idserial hold ESTADO and CODIGOSERIAL from the last row the serial query
     * read; consulta holds the SQL being run.
     */
    private String estadoserial, idserial, consulta;
    public String codigoserial;

    /**
     * Order matters: checkDataBase runs before any other database access here, so siconex shows
     * whether the file existed at launch. The seed or load step then fills in Main's connection
     * settings, which the serial dialog's server query needs. ConsultarSERIAL runs after seeding,
     * so a fresh install reads ACTIVADO_SERIAL 0 and shows the dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        checkDataBase();

        //Boolean para comprobar si se conecto y existe la bd
        if (!siconex){
            //Metodo que se usa para guardar datos por si no existe la bd
            insertarSERIALPRUEBA();
        }
        //metodo para traer datos de ip y demas por si existe la bd
        else {
            traerDatosIp();
        }
        //Se utiliza para consultar el estado del serial del equipo
        ConsultarSERIAL();
        //Se utiliza para abrir el dialogo por si no esta activado el serial
        if (bandserial == 0){
            createLoginDialogo();
        }

        //Components
        user = this.findViewById(R.id.user);
        pass = this.findViewById(R.id.pass);
        codcob = this.findViewById(R.id.codcob);
        nomcob = this.findViewById(R.id.nomcob);
        buscar = findViewById(R.id.buscar);

        user.requestFocus();

        //accion que se realiza al momento de tocar el enter y consulta el codigo que se ha introducido
        codcob.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ( (event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER) ){
                    ConsultaCobrador();
                    if (!nomcob.getText().equals("...")) {
                        try {
                            Ingresar(v);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                    return true;
                }
                return false;
            }
        });
    }

    //metodo para traer el resultado del activity hijo cerrandose
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the collector pick started by ConsultaCobrador. The picker returns the
        // number in "datos", which is written to codcob and looked up again so nomcob and coduser
        // follow the choice. A cancelled pick leaves the fields as they were.
        if (requestCode == 1){
            if (resultCode == RESULT_OK){
                String numactual = data.getStringExtra("datos");
                codcob.setText(numactual);
                ConsultaCobrador();
            }
        }
    }

    //metodo que consulta al cobrador y lo muestra en caso de existir y sino, abre otro Activity para elegir de vuelta al cobrador
    private void ConsultaCobrador() {
        // An empty number skips the query and opens the picker with coduso 2, the mode whose
        // result comes back through onActivityResult.
        if (codcob.getText().toString().equals("")){
            Intent intent = new Intent(this, CobradoresActivity.class);
            intent.putExtra("coduso", 2);
            startActivityForResult(intent, 1);
        }else{
            AjerureSQLite datos = new AjerureSQLite(getApplicationContext());
            SQLiteDatabase db = datos.getWritableDatabase();

            // Both sides are right-trimmed, so a stored "7   " matches a typed "7". The input is
            // bound as a parameter.
            Cursor fila = db.rawQuery("select RTRIM(NUMCOBRADOR), RTRIM(DESCOBRADOR) from COBRADOR where RTRIM(NUMCOBRADOR)=?", new String[]{codcob.getText().toString()});

            if (fila.moveToFirst()){
                coduser = fila.getString(0);
                nomcob.setText(fila.getString(1));
            }
            else {
                // Clearing the code and resetting nomcob to "..." matters because Ingresar treats
                // "..." as no collector chosen.
                codcob.setText("");
                nomcob.setText("...");
                Toast.makeText(this, "No existe Cobrador con el codigo ingresado", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(this, CobradoresActivity.class);
                intent.putExtra("coduso", 2);
                startActivityForResult(intent, 1);
            }
            fila.close();
            db.close();
        }
    }

    //proceso para ingresar al aplicativo y se habre la ventana MainActivity
    public void Ingresar(View view) throws SQLException {

        // The default-credential branch opens MainActivity with only the "user" extra and needs no
        // collector. Every other login needs codcob to be non-empty and nomcob not to be "...".
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = admin.getWritableDatabase();

        //caso de usuario por defecto
        if (user.getText().toString().equals("admin") && pass.getText().toString().equals("admin")){
            Intent login = new Intent(this, MainActivity.class);
            login.putExtra("user", user.getText().toString());
            startActivity(login);
            finish();
        }
        //caso de usuario de mobile
        else{
            if (!codcob.getText().toString().equals("") && !nomcob.getText().toString().equals("...")) {

                //Usuario para comprobar en sqlserver
                usuarioServidor = null;
                // The first ConexionBD call opens the connection with the settings from
                // traerDatosIp or insertarSERIALPRUEBA. The name is lowercased to match
                // lower(desusuario), so the name ignores case while the password must match
                // exactly.
                Main.ConexionBD();

                if(Main.CONEX==1)
                {
                    PreparedStatement statement = Main.ConexionBD().prepareStatement("select desusuario from usuario where lower(desusuario) = ? and passusuario = ?");
                    statement.setString(1, user.getText().toString().toLowerCase());
                    statement.setString(2, pass.getText().toString());
                    ResultSet resultado = statement.executeQuery();
                    if(resultado.next()){
                        usuarioServidor=resultado.getString("desusuario").trim();
                    }
                }

                //Usuario guardado localmente
                Cursor fila = db.rawQuery("SELECT RTRIM(USUARIO), RTRIM(PASSUSUARIO) FROM CONFIGURACION", null);
                if (fila.moveToFirst()) {
                    desusuario = fila.getString(0);
                    usuariopass = fila.getString(1);
                }
                fila.close();

                //condiciones que revisan usuarios para ingresar
                if (    (user.getText().toString().equals(desusuario) && pass.getText().toString().equals(usuariopass)) ||
                        (usuarioServidor != null && user.getText().toString().trim().toLowerCase().equals(usuarioServidor.toLowerCase().trim()))
                    ) {

                    if (codcob.getText().toString().equals("") || nomcob.getText().toString().equals("...")) {
                        Toast.makeText(this, "Ingrese Cobrador", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Checks whether the collector set in CONFIGURACION has a NUMERORECIBO row;
                    // column 1 is the configured NUMCOBRADOR. Both warnings are informational
                    // only, and login goes on to MainActivity either way.
                    Cursor fila2 = db.rawQuery("SELECT CODCOBRADOR, (SELECT NUMCOBRADOR FROM CONFIGURACION) FROM NUMERORECIBO WHERE CODCOBRADOR = (SELECT CODCOBRADOR FROM COBRADOR WHERE RTRIM(NUMCOBRADOR) = (SELECT RTRIM(NUMCOBRADOR) FROM CONFIGURACION))", null);
                    if (fila2.moveToFirst()) {
                        cobradorConfigurado = fila2.getString(1);
                        if (!coduser.equals(cobradorConfigurado)){
                            Toast.makeText(this, "Ha ingresado con otro cobrador , favor verificar configuración para cambiarlo y volver a sicncronizar", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, "Este cobrador no tiene rango asignado, favor verificar configuración", Toast.LENGTH_LONG).show();
                    }
                    Intent login = new Intent(this, MainActivity.class);
                    // "user" becomes, for example, "7 - PEREZ"; coduser is the trimmed collector
                    // number.
                    login.putExtra("user", codcob.getText().toString() + " - " + nomcob.getText().toString());
                    login.putExtra("coduser", coduser);
                    startActivity(login);
                    finish();
                } else {
                    // On failure these checks run in order and stop at the first that applies:
                    // empty user, a user that differs from the local name ignoring case, empty
                    // password, and finally no server match, which is reported as a wrong
                    // password.
                    if (user.getText().toString().equals("")) {
                        Toast.makeText(this, "Ingrese Usuario", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!user.getText().toString().trim().toLowerCase().equals(desusuario.trim().toLowerCase())) {
                        Toast.makeText(this, "Usuario Incorrecto", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (pass.getText().toString().equals("")) {
                        Toast.makeText(this, "Ingrese contraseña", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (usuarioServidor == null) {
                        Toast.makeText(this, "Contraseña Incorrecta", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            } else
                Toast.makeText(this, "Hay parametros vacios", Toast.LENGTH_SHORT).show();
        }
    }

    //comprobacion de la tabla en la base de datos local y regresa como verdadero o falso
    public boolean isTableExists(String tableName) {
        // Returns true when sqlite_master has at least one row whose tbl_name equals the argument.
        // The helper and the database are closed before returning.
        boolean isExist = false;
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = admin.getWritableDatabase();
        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '"+tableName+"'", null);
        if(cursor!=null) {
            if(cursor.getCount()>0) {
                isExist = true;
            }
            cursor.close();
        }
        db.close();
        admin.close();
        return isExist;
    }

    /**
     * Takes a single View argument, the signature a layout onClick attribute needs. It runs the
     * same lookup as the Enter key but does not log in.
     */
    public void Busqueda(View view) {
        ConsultaCobrador();
    }

    //Dialogo para ingreso de serial
    public void createLoginDialogo() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(LoginActivity.this);
        View layoutView = getLayoutInflater().inflate(R.layout.dialogo_serial, null);
        dialogBuilder.setView(layoutView);
        Button Aceptar = (Button) layoutView.findViewById(R.id.buttonaceptar);
        final EditText serial = (EditText) layoutView.findViewById(R.id.serial_input);
        final AlertDialog ad = dialogBuilder.create();

        Aceptar.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        codigoserial = serial.getText().toString();
                        if (codigoserial.equals("")) {
                            Toast.makeText(getApplicationContext(), "Ingrese un codigo serial", Toast.LENGTH_SHORT).show();
                        }
                        else{

                            // Compares the typed serial with NUMSERIAL after the server function
                            // dbo.fnLeeClave is applied, with both sides right-trimmed. A null
                            // ESTADO counts as "1". If several rows match, the loop keeps the last
                            // one.
                            consulta = "SELECT RTRIM(isnull(ESTADO,1)) as ESTADO,CODIGOSERIAL AS CODIGOSERIAL FROM AJERURESERIALES WHERE RTRIM(ISNULL(dbo.fnLeeClave(CONVERT(VARBINARY(8000),NUMSERIAL ,0)),'')) = RTRIM(?)";

                            try {
                                PreparedStatement ps = Main.ConexionBD().prepareStatement(consulta);
                                st = ps;
                                ps.setString(1, codigoserial);
                                ResultSet rs = ps.executeQuery();
                                while (rs.next()){
                                    estadoserial = rs.getString("ESTADO");
                                    idserial = rs.getString("CODIGOSERIAL");
                                }
                            }catch (SQLException e){
                                Toast.makeText(getApplicationContext(), "No hay Conexion !", Toast.LENGTH_SHORT).show();
                            }

                            // A null estadoserial means no row matched, and "1" means the serial
                            // is already in use. Any other state activates it.
                            if (estadoserial == null){
                                Toast.makeText(getApplicationContext(), "El codigo serial no existe", Toast.LENGTH_SHORT).show();
                            }
                            //caso 1, si el codigo esta activo,
                            else if (estadoserial.equals("1")){
                                Toast.makeText(getApplicationContext(), "El codigo serial no esta disponible", Toast.LENGTH_SHORT).show();
                            }
                            else{
                                try {
                                    // The server row is marked as used first. Then bandserial and
                                    // ConfirmarSERIAL record the activation locally, so
                                    // ConsultarSERIAL returns 1 on the next launch and the dialog
                                    // no longer appears.
                                    consulta = "UPDATE AJERURESERIALES SET ESTADO = 1, FECACTIVACION = GETDATE() WHERE CODIGOSERIAL =" + idserial;
                                    PreparedStatement ps = Main.ConexionBD().prepareStatement(consulta);
                                    ps.executeUpdate();
                                }catch (SQLException e){
                                }
                                bandserial = 1;
                                ConfirmarSERIAL();
                                Toast.makeText(getApplicationContext(), "CODIGO HABILITADO! BIENVENIDO", Toast.LENGTH_SHORT).show();
                                ad.dismiss();
                            }
                        }
                    }
                });
        ad.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Before activation, the back key sends the whole task to the background instead
                // of closing the dialog, and the key is consumed. Once bandserial is 1, back
                // behaves normally.
                if (keyCode == KeyEvent.KEYCODE_BACK && bandserial == 0) {
                    moveTaskToBack(true);
                    return true;
                }
                else
                    return false;
            }
        });
        ad.show();
    }

    @Override
    public void onBackPressed() {
        // Before activation the task goes to the background first. super.onBackPressed still runs
        // afterwards in both cases.
        if (bandserial == 0){
            moveTaskToBack(true);
        }
        super.onBackPressed();
    }

    public int ConsultarSERIAL (){
        // Reads ACTIVADO_SERIAL from configuration row 1 into bandserial; the break means the loop
        // runs at most once. With no row, bandserial keeps its current value (0 in a new
        // activity), so the dialog is shown.
        AjerureSQLite datosRecorridos = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase baseDatosRecorridos = datosRecorridos.getReadableDatabase();
        Cursor estadoserial = baseDatosRecorridos.rawQuery("select ACTIVADO_SERIAL, FECACTIVACION,IDSERIAL from CONFIGURACION where CODCONFIGURACION = " + 1, null);
        while (estadoserial.moveToFirst()){
            bandserial = estadoserial.getInt(0);
            break;
        }
        estadoserial.close();
        baseDatosRecorridos.close();
        return bandserial;
    }

    //metodo para ir almacenando informacion en la base de datos local
    public void ConfirmarSERIAL (){
        //Se crea instancia de la base de datos sqlite para almacenar la confirmacion del serial
        ContentValues cv = new ContentValues();
        // Only updates row 1, so the row must already exist; on first launch insertarSERIALPRUEBA
        // creates it. Constraint errors are caught and dropped.
        cv.put("ACTIVADO_SERIAL",bandserial);
        cv.put("IDSERIAL",idserial);
        cv.put("FECACTIVACION", "SELECT date('now')");
        AjerureSQLite vehiculoLoginSQLite = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase baseDatosVehiculoLogin = vehiculoLoginSQLite.getWritableDatabase();
        try {
            String update = "CODCONFIGURACION = 1";
            baseDatosVehiculoLogin.update("CONFIGURACION", cv, update, null);
        }
        catch (SQLiteConstraintException e){
        }
        baseDatosVehiculoLogin.close();
    }

    //aqui se llenan los datos de prueba
    public void insertarSERIALPRUEBA(){
        //CONFIGURACION
        ContentValues cv1 = new ContentValues();
        // Row 1 starts with ACTIVADO_SERIAL 0 so the serial dialog appears, together with the
        // server connection values and the local login pair.
        cv1.put("CODCONFIGURACION",1);
        cv1.put("ACTIVADO_SERIAL",0);
        cv1.put("DIRECCIONIP","203.0.113.10");
        cv1.put("INSTANCIASQL","ONDANET");
        cv1.put("USUARIOSQL","sa");
        cv1.put("PASSSQL","CHANGE_ME");

        cv1.put("USUARIO","admin");
        cv1.put("PASSUSUARIO","admin");

        //EMPRESA
        ContentValues cv4 = new ContentValues();
        cv4.put("DESEMPRESA","EMPRESA DEMO S.A.");
        cv4.put("RUCCONTRIBUYENTE","00000000-0");
        cv4.put("DIRECCION","AV PRINCIPAL 123");

        AjerureSQLite datos = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = datos.getWritableDatabase();
        // The company columns go in through an update with a null where clause, which writes them
        // to every CONFIGURACION row. SQLiteDatabase.insert reports a conflict by returning -1
        // instead of throwing, so the catch mainly covers the update.
        try {
            //Configuracion
            db.insert("CONFIGURACION", null, cv1);
            //Empresa
            db.update("CONFIGURACION", cv4, null, null);
        }catch (SQLiteConstraintException e){
            Toast.makeText(this.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
        db.close();
        //Enviando IP y datos de ese ip a la clase padre
        Main.setIp("203.0.113.10");
        // Main gets the same connection values as the seeded row, so the serial query can reach
        // the server during this same start-up.
        Main.setBasedatos("ONDANET");
        Main.setUsuariobd("sa");
        Main.setPassbd("CHANGE_ME");

    }

    //flag para comprobar si existe base de datos locla o no
    public void checkDataBase() {
        // Opening by path in read-only mode does not create the file, so an SQLiteException here
        // means AjerureDB is missing or cannot be opened. On success the database is closed at
        // once.
        SQLiteDatabase checkDB = null;
        String myPath = this.getDatabasePath("AjerureDB").toString();
        try {
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
            checkDB.close();
            siconex = true;
        } catch (SQLiteException e) {
            siconex = false;
            Log.e("Error", "No existe la base de datos "+e.getMessage());
        }
    }

    //metodo para traer datos de ip de la base de datos sqlite
    public void traerDatosIp(){
        // Takes the connection settings from the first CONFIGURACION row and gives them to Main.
        // With no rows, all four are passed as null.
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase db = admin.getWritableDatabase();
        String ip = null, bd = null, user = null, pass = null;
        Cursor fila = db.rawQuery("SELECT DIRECCIONIP, INSTANCIASQL, USUARIOSQL, PASSSQL FROM CONFIGURACION", null);
        if (fila.moveToFirst()) {
            ip = fila.getString(0);
            bd = fila.getString(1);
            user = fila.getString(2);
            pass = fila.getString(3);
        }
        fila.close();
        db.close();

        Main.setIp(ip);
        Main.setBasedatos(bd);
        Main.setUsuariobd(user);
        Main.setPassbd(pass);
    }
}
