/*
 * Runs the main screen of a sales and collection app and uploads locally stored records to a SQL
 * Server database over JDBC with the jTDS driver. onCreate shows the first fragment, wires the
 * navigation drawer to other screens, and starts a repeating countdown. Each tick uploads unsent
 * sales with their detail lines and unsent sale notifications, then reads the latest census date
 * both locally and on the server. hacerCobranza stores a collection code and an open SQLite handle
 * in static fields and starts an AsyncTask, whose background call to enviarCobranza copies that
 * collection, its payment-method rows and its affected invoices to the server. Every upload path
 * gets its connections from ConexionBD, which reads the static ip, basedatos, usuariobd and passbd
 * fields, and a local row is set to ENVIADO = 1 only after its server inserts have run.
 */
package com.valvinix.ajerureCobranzaSanycer;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends AppCompatActivity {
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    /**
     * MAXLOCAL and MAXSERVER receive the census maxima read by the timer. user and coduser come
     * from the launching intent and are passed on to other screens.
     */
    public String user,coduser,MAXLOCAL, MAXSERVER;
    /**
     * Set to 1 only when the latest ConexionBD call got a connection, and 0 otherwise. Callers
     * test it together with the returned Connection.
     */
    public int CONEX;
    /**
     * Status text of the latest ConexionBD call: the fixed success text, or the exception message
     * when the call fails.
     */
    public String mensaje;

    /**
     * These settings are static, so every instance shares them. TraerDatosConfiguracion or the
     * setters fill them, and ConexionBD reads them again on each call.
     */
    public static   String ip ;
    public static   String basedatos ;
    public static   String usuariobd ;
    public static   String passbd ;
    /**
     * Static guard: the Menu fragment is installed only while this is 0. onCreate sets it to 1 and
     * onBackPressed puts it back to 0. Because it is static, an activity recreated while it is 1
     * does not add Menu a second time.
     */
    public static int bandera = 0;
    private CountDownTimer countDownTimer;
    /**
     * Length of one countdown cycle: 600000 ms is 10 minutes. With the 100000 ms interval passed
     * in StartTimer, ticks come about every 100 seconds.
     */
    private long timeLeftInMiliseconds = 600000; //10min

    /**
     * Fields read back when the server inserts are bound. Each sale or notification row overwrites
     * the fields it reads before binding, so a field a block does not assign keeps the value an
     * earlier row or block left in it.
     */
    public String CODVENTAFINAL ,CODVENTA, CODMONEDA, CODVENDEDOR, CODNOTIFICACION, CODNOTIFICACIONANTERIOR,
    CODCOMPROBANTE, CODCLIENTE, CODSUCURSAL, CODUSUARIO, CODEMPRESA, NUMVENTA, NUMVENTATIMBRADO, NUMVENTAFINAL, FECHAVENTA, FECHAENVIO,
    PORCENTAJEDESCUENTO,FECGRA, ESTADO, TIPOVENTA, CODPRIORIDAD, DIRENVIO, TIPOPRECIO, CODCONVENTAS,  CODCHOFER,FECHANOTIFICACION,
    CODLISTA, CODCONDICION, CODRUTA, PROMEDIOCOMISION, CODPEDIDO, ENTREGADO, CUOTAS, NUMCAJA, CODEGRESO, CANTIDADDETALLE,
    GPS_LATITUD,GPS_LONGITUD, CODPRODUCTO, LINEANUMERO, CANTIDAD, PRECIOVENTALISTA, COSTOULTIMO, IVA, DESCUENTO,PRECIOVENTANETO,COTIZACION1,COTIZACION2,
    MODALIDADPAGO,  TOTALDESCUENTO, PRECIOVENTABRUTO, PORCENCOMI, CODTIPONOTIFICACION, NROTIMBRADO;
    /**
     * Hand-off from hacerCobranza to the AsyncTask: the collection code and the open local
     * database that enviarCobranza works on.
     */
    public static   String codcobranza2 ;
    public static SQLiteDatabase bd2;
    /**
     * Sale totals are kept as doubles because they are read with getDouble and bound with
     * setDouble; the other sale fields stay strings.
     */
    public double TOTALEXENTA, TOTALGRAVADA,TOTALIVA;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The activity must be started with extras holding "user" and "coduser". Otherwise
        // getExtras() returns null and the getString calls throw NullPointerException.
        Bundle bundle = getIntent().getExtras();
        user = bundle.getString("user");
        coduser = bundle.getString("coduser");

        // Copies the user pair into the fragment arguments so Menu can read them.
        Bundle datosUsuario = new Bundle();
        datosUsuario.putString("user",user);
        datosUsuario.putString("coduser",coduser);
        Fragment fragment;
        // Menu is installed only on a creation where bandera is 0. Because replace runs without
        // addToBackStack, Menu becomes the base page, and Back from it goes straight to the exit
        // dialog.
        if(bandera==0){
            fragment = new Menu();
            fragment.setArguments(datosUsuario);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame,fragment).commit();
            bandera=1;
        }
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navview);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        // Each drawer item either starts another activity, passing user data, or swaps a fragment
        // into the content frame. Only the fragment cases set ejecutarFragment, so only they check
        // the item and close the drawer.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                Fragment fragment = null;
                boolean ejecutarFragment = false;
                switch (item.getItemId()){
                    case R.id.menu_admin:
                        // The advanced-settings and settings screens receive both user and
                        // coduser; the census screen receives only user.
                        Intent i = new Intent(getApplicationContext(), ConfigAvanzada.class);
                        i.putExtra("user",user);
                        i.putExtra("coduser",coduser);
                        startActivity(i);
                        break;
                    case R.id.menu_geo:
                        Intent intent = new Intent(getApplicationContext(), CensoActivity.class);
                        intent.putExtra("user",user);
                        // Started for a result with request code 0.
                        startActivityForResult(intent, 0);
                        break;

                    case R.id.menu_acerca:
                        fragment = new Acercade();
                        ejecutarFragment = true;
                        break;
                    case R.id.menu_politica:
                        fragment = new Politica();
                        ejecutarFragment = true;
                        break;
                    case  R.id.menu_manual:
                        fragment = new Manual();
                        ejecutarFragment = true;
                        break;
                    case R.id.menu_ajuste:
                        Intent at = new Intent(getApplicationContext(), Configuraciones.class);
                        at.putExtra("user",user);
                        at.putExtra("coduser",coduser);
                        startActivity(at);
                        break;
                }
                // fragment is non-null whenever the flag is true, because every case that sets the
                // flag also creates a fragment.
                if(ejecutarFragment){
                    cambiarFragmento(fragment,item);
                    drawerLayout.closeDrawers();
                }
                // Returning true marks the selection as handled for every id, including ids that
                // no case matches.
                return true;
            }
        });
        // Uploads begin as soon as the activity is created. Each onCreate call builds and starts
        // its own timer.
        StartTimer();
    }

    /**
     * Opens a new JDBC connection on every call, using the static settings, and reports the
     * outcome through CONEX and mensaje. It returns null when the driver cannot be loaded or the
     * server refuses, and CONEX then stays 0.
     */
    public Connection ConexionBD() {
        // Reset first so that a failure in this call is never hidden by an earlier success.
        CONEX=0;
        mensaje = "Conexión Establecida";
        String ips = ip;
        String dbs = basedatos;
        String usrs = usuariobd;
        String pass = passbd;
        Connection conexion = null;
        try {
            // Permitting everything in the thread policy lets the blocking network call run on
            // whatever thread calls this method. The timer callbacks call it from the main thread,
            // where Android would otherwise reject network access.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            // Loading the jTDS class registers its driver with DriverManager, which then accepts
            // the jdbc:jtds:sqlserver URL built below.
            Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();

            conexion = DriverManager.getConnection("jdbc:jtds:sqlserver://" + ips + ";" + "databaseName=" + dbs + ";user=" + usrs + ";password=" + pass + ";");
            CONEX = 1;

        } catch (Exception ex) {
            // Any exception, including a missing driver class, lands here. Its message is kept for
            // the caller and null is returned.
            mensaje = ex.getMessage();
        }
        return conexion;
    }

    /**
     * Adding to the back stack lets Back bring back the previous page. Checking the item makes the
     * drawer highlight the page now shown.
     */
    private void cambiarFragmento(Fragment fragment, MenuItem item){
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame,fragment)
                .addToBackStack(null)
                .commit();
        item.setChecked(true);
    }

    @Override
    public void onBackPressed() {
        // The dialog is built with setCancelable(false), so only its two buttons can dismiss it.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Confirmar");
        alert.setMessage("¿Desea salir de la aplicación?");
        alert.setCancelable(false);

        alert.setPositiveButton("SI", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // super.onBackPressed() pops the fragment back stack first when it has entries. So
                // SI on a drawer page returns to the previous page, and the activity finishes only
                // from the base page.
                MainActivity.super.onBackPressed();
            }
        });

        alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // NO only dismisses the dialog and changes nothing else.
                dialog.cancel();
            }
        });

        // show() returns at once without waiting for an answer. bandera is therefore reset while
        // the dialog is still open, whichever button is pressed later.
        alert.show();
        bandera = 0;
    }

    /**
     * Loads the server connection settings from the first row of the local CONFIGURACION table
     * into the static fields. When the table has no rows, the earlier values stay.
     */
    public void TraerDatosConfiguracion() {
        AjerureSQLite ajerure = new AjerureSQLite(this.getApplicationContext());
        SQLiteDatabase db = ajerure.getWritableDatabase();

        // Column positions 0 to 3 map, in this order, to ip, database name, user and password
        // below.
        Cursor c = db.rawQuery("SELECT DIRECCIONIP, INSTANCIASQL, USUARIOSQL, PASSSQL FROM CONFIGURACION", null);

        if (c.moveToFirst()) {
            ip = c.getString(0);
            basedatos = c.getString(1);
            usuariobd = c.getString(2);
            passbd = c.getString(3);

        }
        // Cursor and database can be closed here because the values have already been copied into
        // the statics.
        c.close();

        db.close();

    }

    /**
     * Builds the countdown that drives all background uploads of sales and notifications. onFinish
     * calls this method again, so a new 10-minute cycle starts each time one ends.
     */
    private void StartTimer() {
        // Total 600000 ms with a 100000 ms interval: the first tick fires right after start() and
        // later ticks about every 100 seconds, around six per cycle.
        countDownTimer = new CountDownTimer(timeLeftInMiliseconds, 100000) {

            @Override
            public void onTick(long l) {
                // Each tick opens its own helper and writable database. onTick runs on the thread
                // that created the timer, here the main thread, so Toasts can be shown directly.
                AjerureSQLite ajerure = new AjerureSQLite(getApplicationContext());
                SQLiteDatabase db = ajerure.getWritableDatabase();
               ////////////////////////////////////////////////CABECERA DE VENTA
                Cursor C1 = db.rawQuery("SELECT CODVENTA, CODMONEDA, CODVENDEDOR, CODCOMPROBANTE, CODCLIENTE," +
                        "CODSUCURSAL, CODUSUARIO, CODEMPRESA, NUMVENTA, FECHAVENTA, FECHAENVIO," +
                        "PORCENTAJEDESCUENTO, TOTALEXENTA, TOTALGRAVADA, TOTALIVA, TOTALDESCUENTO," +
                        "COTIZACION1, COTIZACION2, MODALIDADPAGO, FECGRA, ESTADO, TIPOVENTA," +
                        "CODPRIORIDAD, DIRENVIO, TIPOPRECIO, CODCONVENTAS, NUMVENTATIMBRADO, CODCHOFER," +
                        "CODLISTA, CODCONDICION, CODRUTA, PROMEDIOCOMISION, CODPEDIDO, ENTREGADO, CUOTAS," +
                        "NUMCAJA, CODEGRESO, GPS_LATITUD, GPS_LONGITUD, CANTIDADDETALLE, NROTIMBRADO FROM VENTAS WHERE ENVIADO = 0", null);

                // The query selects every local sale header with ENVIADO = 0, and the getters read
                // it by position, so each index below must match the select list order.
                // ConexionBD() runs for every row. A null result or a CONEX other than 1 skips the
                // row, which stays unsent and is picked up again on a later tick.
                while (C1.moveToNext()) {
                    if(ConexionBD()!= null){
                        if (CONEX == 1) {
                            CODVENTA = C1.getString(0);
                            CODMONEDA = C1.getString(1);
                            CODVENDEDOR = C1.getString(2);
                            CODCOMPROBANTE = C1.getString(3);
                            CODCLIENTE= C1.getString(4);
                            CODSUCURSAL= C1.getString(5);
                            CODUSUARIO = C1.getString(6);
                            CODEMPRESA = C1.getString(7);
                            NUMVENTA = C1.getString(8);
                            FECHAVENTA = C1.getString(9);
                            FECHAENVIO = C1.getString(10);
                            PORCENTAJEDESCUENTO = C1.getString(11);
                            TOTALEXENTA= C1.getDouble(12);
                            TOTALGRAVADA= C1.getDouble(13);
                            TOTALIVA = C1.getDouble(14);
                            TOTALDESCUENTO =C1.getString(15);
                            COTIZACION1= C1.getString(16);
                            COTIZACION2 = C1.getString(17);
                            MODALIDADPAGO= C1.getString(18);
                            FECGRA = C1.getString(19);
                            ESTADO = C1.getString(20);
                            TIPOVENTA = C1.getString(21);
                            DIRENVIO= C1.getString(23);
                            TIPOPRECIO = C1.getString(24);
                            NUMVENTATIMBRADO = C1.getString(26);
                            CODCHOFER= C1.getString(27);
                            CODLISTA = C1.getString(28);
                            CODCONDICION = C1.getString(29);
                            CODRUTA= C1.getString(30);
                            PROMEDIOCOMISION = C1.getString(31);
                            ENTREGADO= C1.getString(33);
                            CUOTAS = C1.getString(34);
                            GPS_LATITUD = C1.getString(37);
                            GPS_LONGITUD = C1.getString(38);
                            // The value read from column 10 is replaced with the current time in
                            // the pattern dd-MM-yyyy HH:mm:ss. This send time is written to the
                            // server and back to the local row.
                            FECHAENVIO = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
                            CANTIDADDETALLE =C1.getString(39);
                            NROTIMBRADO = C1.getString(40);

                            try{
                                // Every ConexionBD() call opens its own connection, so this query
                                // and each insert below run on a different connection from the one
                                // tested above.
                                Statement st = ConexionBD().createStatement();
                                // New server keys are the server maxima plus one. Both come from a
                                // single query, so the code and the number are taken together.
                                ResultSet rs = st.executeQuery("select max(CODVENTA) as MAXCOD, max(NUMVENTA) as MAXNUM from VENTAS");
                                if (rs.next()){

                                    // parseInt requires MAXCOD and MAXNUM to be decimal integer
                                    // strings. For example, MAXCOD "1520" becomes CODVENTAFINAL
                                    // "1521", and MAXNUM "880" becomes NUMVENTAFINAL "881".
                                    CODVENTAFINAL = String.valueOf(Integer.parseInt(rs.getString("MAXCOD"))+1);
                                    NUMVENTAFINAL = String.valueOf(Integer.parseInt(rs.getString("MAXNUM"))+1);

                                    // Local and server column names differ in places: CODVENDEDOR
                                    // is stored in CODCOBRADOR, FECHAVENTA in FECHACOB, and
                                    // NROTIMBRADO in NRORECIBO.
                                    PreparedStatement preparedStatement = ConexionBD().prepareStatement("INSERT into VENTAS (CODVENTA, CODMONEDA, CODCOBRADOR, CODCOMPROBANTE, CODCLIENTE,\n" +
                                            " CODSUCURSAL, CODUSUARIO, CODEMPRESA, NUMVENTA, FECHACOB,\n" +
                                            " PORCENTAJEDESCUENTO, TOTALEXENTA, TOTALGRAVADA, TOTALIVA, TOTALDESCUENTO, COTIZACION1, COTIZACION2, MODALIDADPAGO, FECGRA, ESTADO, TIPOVENTA,\n" +
                                            " CODPRIORIDAD, DIRENVIO, TIPOPRECIO, CODCONVENTAS, NUMVENTATIMBRADO, CODCHOFER,\n" +
                                            " CODLISTA, CODCONDICION, CODRUTA, PROMEDIOCOMISION, CODPEDIDO, ENTREGADO, CUOTAS,\n" +
                                            " NUMCAJA, CODEGRESO, GPS_LATITUD, GPS_LONGITUD, FECHAENVIO, NRORECIBO, CANTIDADDETALLE) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

                                    preparedStatement.setString(1, CODVENTAFINAL);
                                    preparedStatement.setString(2, CODMONEDA);
                                    preparedStatement.setString(3, CODVENDEDOR);
                                    preparedStatement.setString(4, CODCOMPROBANTE);
                                    preparedStatement.setString(5, CODCLIENTE);
                                    preparedStatement.setString(6, CODSUCURSAL);
                                    preparedStatement.setString(7, CODUSUARIO);
                                    preparedStatement.setString(8, CODEMPRESA);
                                    preparedStatement.setString(9, NUMVENTAFINAL);
                                    preparedStatement.setString(10, FECHAVENTA);
                                    preparedStatement.setString(11, PORCENTAJEDESCUENTO);
                                    // The three totals are bound as doubles; every other value is
                                    // bound as text.
                                    preparedStatement.setDouble(12, TOTALEXENTA);
                                    preparedStatement.setDouble(13, TOTALGRAVADA);
                                    preparedStatement.setDouble(14, TOTALIVA);
                                    preparedStatement.setString(15, TOTALDESCUENTO);
                                    preparedStatement.setString(16, COTIZACION1);
                                    preparedStatement.setString(17, COTIZACION2);
                                    preparedStatement.setString(18, MODALIDADPAGO);
                                    preparedStatement.setString(19, FECGRA);
                                    preparedStatement.setString(20, ESTADO);
                                    preparedStatement.setString(21, TIPOVENTA);
                                    preparedStatement.setString(22, CODPRIORIDAD);
                                    preparedStatement.setString(23, DIRENVIO);
                                    preparedStatement.setString(24, TIPOPRECIO);
                                    preparedStatement.setString(25, CODCONVENTAS);
                                    preparedStatement.setString(26, NUMVENTATIMBRADO);
                                    preparedStatement.setString(27, CODCHOFER);
                                    preparedStatement.setString(28, CODLISTA);
                                    preparedStatement.setString(29, CODCONDICION);
                                    preparedStatement.setString(30, CODRUTA);
                                    preparedStatement.setString(31, PROMEDIOCOMISION);
                                    preparedStatement.setString(32, CODPEDIDO);
                                    preparedStatement.setString(33, ENTREGADO);
                                    preparedStatement.setString(34, CUOTAS);
                                    preparedStatement.setString(35, NUMCAJA);
                                    preparedStatement.setString(36, CODEGRESO);
                                    preparedStatement.setString(37, GPS_LATITUD);
                                    preparedStatement.setString(38, GPS_LONGITUD);
                                    preparedStatement.setString(39, FECHAENVIO);
                                    preparedStatement.setString(40, NROTIMBRADO);
                                    preparedStatement.setString(41, CANTIDADDETALLE);
                                    preparedStatement.execute();

                                   ///////////////////////////////////////////////////// DETALLE DE VENTA ////////////////
                                    Cursor C2 = db.rawQuery("select CODPRODUCTO, CODVENTA, LINEANUMERO,CODMONEDA,CANTIDADVENTA,PRECIOVENTABRUTO,PRECIOVENTANETO,PRECIOVENTALISTA,COSTOULTIMO,IVA,[DESC],PORCENCOMI" +
                                            " from VENTASDETALLE where CODVENTA = " + CODVENTA, null);

                                    // Detail lines are read by the sale's local code. The update
                                    // further down renames that code, so the lines must be read
                                    // before it runs. Each line is re-keyed to CODVENTAFINAL on
                                    // the server; product, line number and prices are copied
                                    // unchanged.
                                    while(C2.moveToNext()) {
                                        CODPRODUCTO = C2.getString(0);
                                        LINEANUMERO = C2.getString(2);
                                        CODMONEDA = C2.getString(3);
                                        CANTIDAD = C2.getString(4);
                                        PRECIOVENTABRUTO = C2.getString(5);
                                        PRECIOVENTANETO= C2.getString(6);
                                        PRECIOVENTALISTA = C2.getString(7);
                                        COSTOULTIMO =C2.getString(8);
                                        IVA =C2.getString(9);
                                        // The local [DESC] column is selected, but the server
                                        // always receives discount "0".
                                        DESCUENTO = "0";
                                        PORCENCOMI = C2.getString(11);

                                        // DESC is an SQL keyword, so the brackets quote it for use
                                        // as a column name.
                                        PreparedStatement ps = ConexionBD().prepareStatement("INSERT INTO VENTASDETALLE (CODPRODUCTO, CODVENTA, LINEANUMERO,CODMONEDA, CANTIDADVENTA, PRECIOVENTABRUTO, PRECIOVENTANETO, PRECIOVENTALISTA, COSTOULTIMO, IVA, [DESC], PORCENCOMI)" +
                                                "VALUES(?,?,?,?,?,?,?,?,?,?,?,?)");
                                        ps.setString(1, CODPRODUCTO);
                                        ps.setString(2, CODVENTAFINAL);
                                        ps.setString(3, LINEANUMERO);
                                        ps.setString(4, CODMONEDA);
                                        ps.setString(5, CANTIDAD);
                                        ps.setString(6, PRECIOVENTABRUTO);
                                        ps.setString(7, PRECIOVENTANETO);
                                        ps.setString(8, PRECIOVENTALISTA);
                                        ps.setString(9, COSTOULTIMO);
                                        ps.setString(10,IVA );
                                        ps.setString(11, DESCUENTO);
                                        ps.setString(12, PORCENCOMI);
                                        ps.execute();

                                    }

                                    // The local header takes the server's code and number and is
                                    // flagged as sent, so the ENVIADO = 0 query skips it on later
                                    // ticks. The WHERE clause matches the old local CODVENTA,
                                    // which still identifies the row at that point.
                                    ContentValues contentValues = new ContentValues();
                                    contentValues.put("CODVENTA", CODVENTAFINAL);
                                    contentValues.put("NUMVENTA", NUMVENTAFINAL);
                                    contentValues.put("ENVIADO", "1");
                                    contentValues.put("FECHAENVIO",FECHAENVIO);
                                    db.update("VENTAS", contentValues, "CODVENTA=" +CODVENTA, null);

                                }
                                // Shown whenever the try body completes, including when the max
                                // query returns no row and nothing was inserted.
                                Toast.makeText(getApplicationContext(), "VENTA ENVIADA !", Toast.LENGTH_SHORT).show();
                            }catch (SQLException e){
                                // A server error shows its message and leaves the row unsent for a
                                // later tick.
                                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
                //////////////////////////////////// NOTIFICACION DE VENTA /////////////////////////////////
                Cursor C3 = db.rawQuery("select * from NOTIFICACIONVENTA where ENVIADO = 0", null);
                // SELECT * is read by position, so indices 0 to 7 depend on the column order of
                // the local NOTIFICACIONVENTA table. Each row again needs a working connection, or
                // it is left for a later tick.
                while (C3.moveToNext()) {
                    if(ConexionBD()!= null){
                        if (CONEX == 1) {
                            // The local code is kept separately because the server assigns a new
                            // one, and only the local code can find the row to mark as sent.
                            CODNOTIFICACIONANTERIOR= C3.getString(0);
                            CODTIPONOTIFICACION = C3.getString(1);
                            CODVENDEDOR = C3.getString(2);
                            CODCLIENTE = C3.getString(3);
                            CODUSUARIO = C3.getString(4);
                            CODEMPRESA = C3.getString(5);
                            GPS_LATITUD =  C3.getString(6);
                            GPS_LONGITUD = C3.getString(7);
                            // Both values come from the current clock: FECGRA gets date and time,
                            // FECHANOTIFICACION only the date.
                            FECGRA = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
                            FECHANOTIFICACION = new SimpleDateFormat("dd-MM-yyyy").format(new Date());

                            try{
                                Statement st = ConexionBD().createStatement();
                                ResultSet rs = st.executeQuery("select max(CODNOTIFICACION) as MAXCOD from NOTIFICACIONVENTA");
                                if (rs.next()){
                                    // getInt returns 0 for SQL NULL, so an empty server table
                                    // gives code "1". A maximum of 57 gives "58".
                                    CODNOTIFICACION = String.valueOf(rs.getInt("MAXCOD")+1);
                                    PreparedStatement preparedStatement = ConexionBD().prepareStatement("INSERT INTO NOTIFICACIONVENTA (CODNOTIFICACION,CODTIPONOTIFICACION,CODCOBRADOR,CODCLIENTE,CODUSUARIO,CODEMPRESA," +
                                            "GPS_LATITUD,GPS_LONGITUD,FECGRA,FECHANOTIFICACION) VALUES (?,?,?,?,?,?,?,?,?,?)");
                                    preparedStatement.setString(1, CODNOTIFICACION);
                                    preparedStatement.setString(2,CODTIPONOTIFICACION);
                                    // As with sales, CODVENDEDOR goes into the server column
                                    // CODCOBRADOR.
                                    preparedStatement.setString(3, CODVENDEDOR);
                                    preparedStatement.setString(4, CODCLIENTE);
                                    preparedStatement.setString(5, CODUSUARIO);
                                    preparedStatement.setString(6, CODEMPRESA);
                                    preparedStatement.setString(7, GPS_LATITUD);
                                    preparedStatement.setString(8,GPS_LONGITUD);
                                    preparedStatement.setString(9, FECGRA);
                                    preparedStatement.setString(10,FECHANOTIFICACION);
                                    preparedStatement.execute();

                                    // The local row is flagged as sent and stores the date that
                                    // was sent. It is matched by its old local code.
                                    ContentValues contentValues = new ContentValues();
                                    contentValues.put("ENVIADO", "1");
                                    contentValues.put("FECHANOTIFICACION",FECHANOTIFICACION);
                                    db.update("NOTIFICACIONVENTA", contentValues, "CODNOTIFICACION=" + CODNOTIFICACIONANTERIOR, null);

                                    Toast.makeText(getApplicationContext(), "GUARDADO Y ENVIADO !", Toast.LENGTH_SHORT).show();
                                }
                            }catch (SQLException e){
                                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
///////////////////////////////////////////////////// FECHA MAXIMA DE CENSO ////////////////////////////////
                Cursor C4 = db.rawQuery("select max(FECGRACENSO) from CLIENTES", null);
                // An aggregate query returns exactly one row, so this loop body runs once per
                // tick. MAXLOCAL is null when no CLIENTES row has a FECGRACENSO value.
                while (C4.moveToNext()) {
                    MAXLOCAL = C4.getString(0);
                    if(ConexionBD()!= null){
                        if (CONEX == 1) {
                       try{
                           Statement st = ConexionBD().createStatement();
                           // The server maximum goes into MAXSERVER. Both maxima are only stored
                           // here; this method does not compare them.
                           ResultSet rs = st.executeQuery("select max(FECGRACENSO) as MAXDATE from CLIENTES");

                           if (rs.next()){
                               MAXSERVER = rs.getString("MAXDATE");
                           }
                       }catch (SQLException e ){
                           // No thread switch is needed for the Toast because onTick runs on the
                           // main thread.
                           Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                       }
                        }
                    }
                }
            }

            @Override
            public void onFinish() {
                // The length is reset and a new timer is started, which fires its first tick right
                // away.
                timeLeftInMiliseconds = 600000;
                StartTimer();
            }
        }.start();
    }
    /**
     * These setters write the static connection fields through this, so the value is shared by
     * every instance and used on the next ConexionBD call.
     */
    public void setIp(String ip) {
        this. ip = ip;
    }

    public void setBasedatos(String basedatos) {
        this. basedatos = basedatos;
    }

    public void setUsuariobd(String usuariobd) {
        this. usuariobd = usuariobd;
    }

    public void setPassbd(String passbd) {
        this.passbd = passbd;
    }

    /**
     * Passes the collection code and a fresh writable database to the task through static fields.
     * They must be set before execute() because doInBackground reads them instead of taking
     * parameters. enviarCobranza closes that database when it finds the collection row.
     */
    public void hacerCobranza(String codcobranza) {
        codcobranza2 = codcobranza;
        AjerureSQLite ajerure = new AjerureSQLite(this);
        bd2 = ajerure.getWritableDatabase();
        new SendCobranza().execute();
    }
    /**
     * Runs enviarCobranza off the main thread, because that method makes blocking JDBC calls, and
     * reports success back on the main thread.
     */
    class SendCobranza extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            return enviarCobranza(bd2);
        }
        @Override
        protected void onPostExecute(Boolean resultado) {

            // Only success shows a Toast here; failure messages come from inside enviarCobranza.
            // On success this adds a second message after the "COBRANZA ENVIADA !" one posted
            // there.
            if (resultado)
                Toast.makeText(MainActivity.this, "Cobranza Enviada!", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Copies one local collection to the server in this order: header, receipt counter, cash link,
     * method-specific rows, then affected invoices and their installment balances. Returns false
     * when there is no connection, no local row, or when either server block throws SQLException;
     * otherwise true.
     */
    public boolean enviarCobranza(SQLiteDatabase db) {
        boolean enviado = false;
        String cod_cobranza=codcobranza2;
        String codsucursal,codcobranza,codcliente,codcobrador,codusuario,codempresa,codcomprobante,codforcobro,
                numcomprobante,tipocobro,importecobro,cotizacion1,cotizacion1mr,
                vueltomr,saldocobro,saldorecibo,fechacobro,totaldescuento, fecgra,
                fechaproceso, importerecibo, codmoneda, monedarecibo, moncodmoneda, gps_latitud, gps_longitud;
    //////////////////////////////////// COBRANZA /////////////////////////////////
        Connection conexion = ConexionBD();
        // Unlike the timer, this method opens one connection and uses it for every statement. The
        // connection is closed at the end of the affected-invoices block.
        if (CONEX == 1) {
            // Reads the single local collection by its code, by position. COTIZACION2 and
            // COTIZACION2MR at positions 18 and 20 are selected but never read, because the insert
            // fixes both at 1.
            Cursor fila = db.rawQuery("SELECT CODCOBRANZA, CODUSUARIO, CODEMPRESA, CODSUCURSAL, CODMONEDA, MON_CODMONEDA, MONEDARECIBO, CODCOMPROBANTE," +
                    "CODCOBRADOR, CODCLIENTE, CODFORCOBRO, NUMCOMPROBANTE, TIPOCOBRO, IMPORTECOBRO, SALDOCOBRO," +
                    "FECHACOBRO, TOTALDESCUENTO, COTIZACION1, COTIZACION2, COTIZACION1MR, COTIZACION2MR, FECGRA," +
                    "VUELTOMR, FECHAPROCESO, IMPORTERECIBO, SALDORECIBO, GPS_LATITUD, GPS_LONGITUD FROM COBRANZAS WHERE CODCOBRANZA = " + cod_cobranza, null);
            if (fila.moveToFirst()) {
                codcobranza = fila.getString(0);
                codusuario = fila.getString(1);
                codempresa = fila.getString(2);
                codsucursal = fila.getString(3);
                codmoneda = fila.getString(4);
                moncodmoneda = fila.getString(5);
                monedarecibo = fila.getString(6);
                codcomprobante = fila.getString(7);
                codcobrador = fila.getString(8);
                codcliente = fila.getString(9);
                codforcobro = fila.getString(10);
                numcomprobante = fila.getString(11);
                tipocobro = fila.getString(12);
                importecobro = fila.getString(13);
                saldocobro = fila.getString(14);
                fechacobro = fila.getString(15);
                totaldescuento = fila.getString(16);
                cotizacion1 = fila.getString(17);
                cotizacion1mr = fila.getString(19);
                fecgra = fila.getString(21);
                vueltomr = fila.getString(22);
                fechaproceso = fila.getString(23);
                importerecibo = fila.getString(24);
                saldorecibo = fila.getString(25);
                gps_latitud = fila.getString(26);
                gps_longitud = fila.getString(27);

                // Codigo de cobranza en el servidor; queda vacio si no se pudo obtener
                String codcobranzanueva = "";
                // Set before any server work. Either catch block below turns it false, which also
                // stops the affected-invoices loop before it inserts anything.
                enviado = true;
                try{
                    Statement st = conexion.createStatement();
                    ResultSet rs = st.executeQuery("select max(CODCOBRANZA) as MAXCOD from COBRANZAS");
                    if (rs.next()){
                        if (cod_cobranza != "") {
                            // getInt returns 0 for SQL NULL, so an empty server COBRANZAS table
                            // gives code "1". A maximum of 312 gives "313".
                            codcobranzanueva = String.valueOf(rs.getInt("MAXCOD")+1);
                        }
                            // COTIZACION2 and COTIZACION2MR are the literal 1 in the SQL text, so
                            // there are 26 placeholders and the indexes after COTIZACION1 shift:
                            // 19 binds COTIZACION1MR and 20 binds FECGRA. The local TIPOCOBRO
                            // value fills the server column TIPCOBRO.
                            PreparedStatement preparedStatement = conexion.prepareStatement(" INSERT INTO COBRANZAS (CODCOBRANZA, \n" +
                                    "CODUSUARIO, CODEMPRESA, CODSUCURSAL, CODMONEDA, MON_CODMONEDA, MONEDARECIBO, CODCOMPROBANTE, \n" +
                                    "CODCOBRADOR, CODCLIENTE, CODFORCOBRO, NUMCOMPROBANTE, TIPCOBRO, IMPORTECOBRO, SALDOCOBRO, \n" +
                                    "FECHACOBRO, TOTALDESCUENTO, COTIZACION1, COTIZACION2, COTIZACION1MR, COTIZACION2MR, FECGRA, \n" +
                                    "VUELTOMR, FECHAPROCESO, IMPORTERECIBO, SALDORECIBO, GPS_LATITUD, GPS_LONGITUD) \n" +
                                    " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,1,?,1,?,?,?,?,?,?,?)");
                            preparedStatement.setString(1, codcobranzanueva);
                            preparedStatement.setString(2, codusuario);
                            preparedStatement.setString(3, codempresa);
                            preparedStatement.setString(4, codsucursal);
                            preparedStatement.setString(5, codmoneda);
                            preparedStatement.setString(6, moncodmoneda);
                            preparedStatement.setString(7, monedarecibo);
                            preparedStatement.setString(8, codcomprobante);
                            preparedStatement.setString(9, codcobrador);
                            preparedStatement.setString(10, codcliente);
                            preparedStatement.setString(11, codforcobro);
                            preparedStatement.setString(12, numcomprobante);
                            preparedStatement.setString(13, tipocobro);
                            preparedStatement.setString(14, importecobro);
                            preparedStatement.setString(15, saldocobro);
                            preparedStatement.setString(16, fechacobro);
                            preparedStatement.setString(17, totaldescuento);
                            preparedStatement.setString(18, cotizacion1);
                            preparedStatement.setString(19, cotizacion1mr);
                            preparedStatement.setString(20, fecgra);
                            preparedStatement.setString(21, vueltomr);
                            preparedStatement.setString(22, fechaproceso);
                            preparedStatement.setString(23, importerecibo);
                            preparedStatement.setString(24, saldorecibo);
                            preparedStatement.setString(25, gps_latitud);
                            preparedStatement.setString(26, gps_longitud);
                            preparedStatement.execute();
                            preparedStatement.close();

                            // Sets the server receipt counter for this collector and voucher type
                            // to the number this collection used.
                            preparedStatement = conexion.prepareStatement("UPDATE NUMERORECIBO SET ULTIMO = ? WHERE CODCOBRADOR = ? AND CODCOMPROBANTE = ?");
                            preparedStatement.setString(1, numcomprobante);
                            preparedStatement.setString(2, codcobrador);
                            preparedStatement.setString(3, codcomprobante);
                            preparedStatement.execute();
                            preparedStatement.close();

                            // Links the new server collection code to the cash register, with its
                            // currency and payment method.
                            preparedStatement = conexion.prepareStatement("INSERT INTO CAJAFACTURASCREDITO ( CODCOBRANZA, MON_CODMONEDA, CODFORCOBRO) VALUES (?,?,?)");
                            preparedStatement.setString(1, codcobranzanueva);
                            preparedStatement.setString(2, codmoneda);
                            preparedStatement.setString(3, codforcobro);
                            preparedStatement.execute();
                        // The payment-method code selects which local detail table is copied. The
                        // switch compares strings with equals, and "1" adds no rows.
                        switch (codforcobro) {
                            case "1":
                                break;
                            case "2":
                                // Cheques are looked up by the local collection code, while the
                                // rows written to the server point to codcobranzanueva.
                                Cursor filas = db.rawQuery("SELECT NUMCHEQUE, CODBANCO, FECHAVCTO, LIBRADOR FROM CHEQUERECIBIDO WHERE CODCOBRANZA = " + codcobranza, null);
                                while (filas.moveToNext()) {
                                    String numero_cheque = filas.getString(0);
                                    String codbanco = filas.getString(1);
                                    String fecha_vcto = filas.getString(2);
                                    String librador = filas.getString(3);

                                    // Each cheque gets the full collection amount importecobro as
                                    // IMPORTE, state "1", COTIZACION2 "1" and a null CODCREDITO.
                                    preparedStatement = conexion.prepareStatement("INSERT INTO CHEQUERECIBIDO (NUMCHEQUE,CODMONEDA,CODSUCURSAL,CODBANCO,CODCOBRANZA,COB_CODMONEDA,CODFORCOBRO,CODESTADO,CODUSUARIO,CODEMPRESA," +
                                            "FECHAVCTO,IMPORTE, COTIZACION1, COTIZACION2, FECGRA, LIBRADOR, CODCREDITO) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                                    preparedStatement.setString(1, numero_cheque);
                                    preparedStatement.setString(2, codmoneda);
                                    preparedStatement.setString(3, codsucursal);
                                    preparedStatement.setString(4, codbanco);
                                    preparedStatement.setString(5, codcobranzanueva);
                                    preparedStatement.setString(6, codmoneda);
                                    preparedStatement.setString(7, codforcobro);
                                    preparedStatement.setString(8, "1");
                                    preparedStatement.setString(9, codusuario);
                                    preparedStatement.setString(10, codempresa);
                                    preparedStatement.setString(11, fecha_vcto);
                                    preparedStatement.setString(12, importecobro);
                                    preparedStatement.setString(13, cotizacion1);
                                    preparedStatement.setString(14, "1");
                                    preparedStatement.setString(15, fecgra);
                                    preparedStatement.setString(16, librador);
                                    preparedStatement.setString(17, null);
                                    preparedStatement.execute();
                                }
                                filas.close();
                                break;

                            case "3":

                                // Only the first card row is used. If there is none, both card
                                // fields are sent as empty strings.
                                Cursor tarjetas = db.rawQuery("SELECT CODTARJETA, NUMTARJETA FROM TARJETA WHERE CODCOBRANZA = " + codcobranza, null);
                                String codigo_tarjeta = "";
                                String numerotar = "";
                                if (tarjetas.moveToFirst()) {
                                    codigo_tarjeta = tarjetas.getString(0);
                                    numerotar = tarjetas.getString(1);
                                }
                                preparedStatement = conexion.prepareStatement("INSERT INTO TARJETA (CODCOBRANZA,CODMONEDA,CODFORCOBRO,CODTARJETA,NUMTARJETA,IMPORTE,ESTADO,CODMONEDATAR,COTIZACION1, COTIZACION2) VALUES(?,?,?,?,?,?,?,?,?,?)");
                                preparedStatement.setString(1, codcobranzanueva);
                                preparedStatement.setString(2, codmoneda);
                                preparedStatement.setString(3, codforcobro);
                                preparedStatement.setString(4, codigo_tarjeta);
                                preparedStatement.setString(5, numerotar);
                                preparedStatement.setString(6, importecobro);
                                preparedStatement.setString(7, "0");
                                preparedStatement.setString(8, codmoneda);
                                preparedStatement.setString(9, cotizacion1);
                                preparedStatement.setString(10, "1");
                                preparedStatement.execute();

                                tarjetas.close();
                                break;
                            case "4":
                                // Only the first credit note is used, sent as an empty string when
                                // there is none. CODCOMPROBANTE is fixed at "9".
                                Cursor notas = db.rawQuery("SELECT NUMNOTACREDITO FROM NOTACREDITO WHERE CODCOBRANZA = " + codcobranza, null);
                                String numnotacredito= "";
                                if (notas.moveToFirst()) {
                                    numnotacredito = notas.getString(0);
                                }
                                preparedStatement = conexion.prepareStatement("INSERT INTO NOTACREDITO (CODCOBRANZA,CODMONEDA,CODFORCOBRO,CODCOMPROBANTE,NUMNOTACREDITO,IMPORTE,ESTADO,CODMONEDANC,COTIZACION1, COTIZACION2, CODDEVOLUCION) VALUES(?,?,?,?,?,?,?,?,?,?,?)");
                                preparedStatement.setString(1, codcobranzanueva);
                                preparedStatement.setString(2, codmoneda);
                                preparedStatement.setString(3, codforcobro);
                                preparedStatement.setString(4, "9");
                                preparedStatement.setString(5, numnotacredito);
                                preparedStatement.setString(6, importecobro);
                                preparedStatement.setString(7, "0");
                                preparedStatement.setString(8, codmoneda);
                                preparedStatement.setString(9, cotizacion1);
                                preparedStatement.setString(10, "1");
                                preparedStatement.setString(11, null);
                                preparedStatement.execute();

                                notas.close();
                                break;

                            default:
                                // Any other method code copies this collection's DEFINIDOS rows
                                // for that method.
                                Cursor definidos = db.rawQuery("SELECT DESDEFINIDO FROM DEFINIDOS WHERE CODCOBRANZA = " + codcobranza + " AND CODFORCOBRO = "+ codforcobro, null);

                                // Running a new query on st closes its earlier ResultSet, which is
                                // no longer needed at this point.
                                ResultSet df = st.executeQuery("select max(CODDEFINIDO) as MAXCOD from DEFINIDOS");
                                String codDefinidos = "";
                                if (df.next()){
                                    // The code is computed once, before the loop, so every row
                                    // this loop inserts gets the same CODDEFINIDO. For example, a
                                    // maximum of 7 gives "8" for all of them.
                                    codDefinidos = String.valueOf(df.getInt("MAXCOD")+1);
                                }

                                while (definidos.moveToNext()) {
                                    String desdefinido = definidos.getString(0);
                                    preparedStatement = conexion.prepareStatement("INSERT INTO DEFINIDOS (CODDEFINIDO,CODCOBRANZA,CODMONEDA,CODFORCOBRO,DESDEFINIDO, IMPORTE) VALUES(?,?,?,?,?,?)");
                                    preparedStatement.setString(1, codDefinidos);
                                    preparedStatement.setString(2, codcobranzanueva);
                                    preparedStatement.setString(3, codmoneda);
                                    preparedStatement.setString(4, codforcobro);
                                    preparedStatement.setString(5, desdefinido);
                                    preparedStatement.setString(6, importecobro);
                                    preparedStatement.execute();
                                }
                                definidos.close();
                                break;

                        }//////----////////------------------TERMINA FORMA DE COBRO
                        // Closes whichever statement the chosen branch last left in
                        // preparedStatement.
                        preparedStatement.close();
                    }

                }catch (SQLException e ){
                    // An SQLException in the header or payment steps clears the flag, so the local
                    // collection stays unsent and the loop below does nothing. The Toast is posted
                    // to the UI thread because this method runs on the task's background thread.
                    enviado = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "NO SE PUDO ENVIAR VENTA, INTENTELO DE NUEVO", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                /////////////////////////AFECTADAS
                    /*  facturas afectadas*/
                try{
                    // This block runs even after a failure above. The enviado test comes first in
                    // the loop condition, so in that case it stops before reading any row.
                    fila = db.rawQuery("select CODFORCOBRO, CODNUMEROCUOTA, CODVENTA, IMPORTE, FECGRA from FACTURAAFECTADA where CODCOBRANZA = " + codcobranza,null);
                    while(enviado && fila.moveToNext()){
                        Statement st = conexion.createStatement();
                        // The maximum is read again for each row because the previous insert
                        // raised it. For example, a maximum of 40 gives 41 for the first row and
                        // 42 for the second.
                        ResultSet rs = st.executeQuery("select max(CODAFECTADA) as MAXCOD from FACTURAAFECTADA");
                        String afectada="";
                        if (rs.next()){
                            afectada = String.valueOf(rs.getInt("MAXCOD")+1);
                        }
                        String codforcobro_af = fila.getString(0);
                        String codnumerocuota = fila.getString(1);
                        String codventa = fila.getString(2);
                        String importea = fila.getString(3);
                        String fec = fila.getString(4);
                        PreparedStatement preparedStatement = conexion.prepareStatement("INSERT INTO FACTURAAFECTADA (CODAFECTADA,CODUSUARIO,CODEMPRESA,CODCOBRANZA,CODMONEDA,CODFORCOBRO,CODNUMEROCUOTA,CODVENTA,IMPORTE,FECGRA)" +
                                " VALUES(?,?,?,?,?,?,?,?,?,?)");
                        preparedStatement.setString(1, afectada);
                        preparedStatement.setString(2, codusuario);
                        preparedStatement.setString(3, codempresa);
                        preparedStatement.setString(4, codcobranzanueva);
                        preparedStatement.setString(5, codmoneda);
                        preparedStatement.setString(6, codforcobro_af);
                        preparedStatement.setString(7, codnumerocuota);
                        preparedStatement.setString(8, codventa);
                        preparedStatement.setString(9, importea);
                        preparedStatement.setString(10, fec);
                        preparedStatement.execute();

                        preparedStatement.close();
                        // Lowers the open balance of that sale installment by the amount applied;
                        // for example, a SALDOCUOTA of 150000 minus 50000 leaves 100000.
                        preparedStatement = conexion.prepareStatement("UPDATE FACTURACOBRAR SET SALDOCUOTA = SALDOCUOTA - ? WHERE CODVENTA = ? AND CODNUMEROCUOTA = ?");
                        preparedStatement.setString(1, importea);
                        preparedStatement.setString(2, codventa);
                        preparedStatement.setString(3, codnumerocuota);
                        preparedStatement.execute();
                        // The per-row result set and statement are closed before the next row
                        // opens new ones.
                        rs.close();
                        st.close();
                        preparedStatement.close();
                    }
                    // Reached after the loop, including when enviado was already false and the
                    // loop did nothing.
                    conexion.close();
                }catch (SQLException e ){
                    // A failure here also clears the flag, so the local row is not marked as sent
                    // even when the header insert above completed.
                    enviado = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "NO SE PUDO ENVIAR VENTA, INTENTELO DE NUEVO", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                // The success Toast is posted to the UI thread because this method runs on the
                // AsyncTask's background thread.
                if (enviado) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "COBRANZA ENVIADA !", Toast.LENGTH_SHORT).show();
                        }
                    });
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("ENVIADO", "1");
                    // The local collection is marked sent only when neither block above failed;
                    // the database handed in is closed here.
                    db.update("COBRANZAS", contentValues, "CODCOBRANZA=" + codcobranza, null);
                }
                db.close();
            }
        }
        // Still false when no connection or no local collection row was found.
        return enviado;
    }
}
