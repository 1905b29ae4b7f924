/*
 * Downloads tables from a server database over JDBC into the device's SQLite database and shows,
 * for each table, how many rows were already on the device, how many were inserted and how many
 * were updated. onCreate reads the branch code, holds a wake lock, looks up the label views, reads
 * the table flags from the launching intent and starts the Sincronizar task. Its doInBackground
 * opens one server connection and runs one block per enabled flag in a fixed order. Most blocks
 * ask only for server rows newer than the newest local FECGRA, then update or insert each row by
 * key. The blocks share counter and date-scratch fields, and publishProgress redraws the labels
 * between blocks.
 */
package com.valvinix.ajerureCobranzaSanycer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Screen that starts the download as soon as it is created. It owns the wake lock and the label
 * views, and it shares the branch and collector fields that the inner task reads while it runs.
 */
public class Sincronizacion extends AppCompatActivity {
    /**
     * Created and first acquired in onCreate; the lifecycle callbacks at the end of the class
     * acquire or release this same instance, so it must exist before any of them runs.
     */
    protected PowerManager.WakeLock wakelock;
    ProgressBar progressBar1;
    /**
     * Table flags read from the intent extras in onCreate; a missing key reads as false. Most are
     * handed to Sincronizar, which keeps its own copies, so changing these fields after onCreate
     * does not change what the running task downloads.
     */
    public boolean clientes,formadecobro,vendedores,rangos,moneda,empresa,cuenta,comprobantes,cobradores,tipos_cliente,
            tipos_notificacion,bancos,tarjetas,stock,tranferencia,tipolista, notificacionventa;
    /**
     * Label views in groups of three per table: ing shows inserted rows and act shows updated
     * rows. Only the groups onCreate looks up are non-null. The others reach Sincronizar as null,
     * and the three UI callbacks write only to looked-up groups, so showing another group needs
     * its findViewById first.
     */
    public TextView ingmo,actmo,ingven,actven,ingcuen,actcuen,ingtico,actico,ingcob,actcob,ingcli,actcli,ingemp,actemp,ingticli,acticli,
            ingtinot,actinot,ingban,actban,ingpro,actpro,ingrec,actrec,ingprosuc,actprosuc,ingtra,acttra,ingnot,actnot ,ingtitar,actitar,intipolis, acttipolis;
    /**
     * The dis labels show how many rows a table held on the device before this run's download of
     * it.
     */
    public TextView dismo,disven,discuen,distico,discob,discli,disemp,disticli,distinot,disban,distitar,dispro,disrec,disprosuc,distra,disnot,distipolis;
    /**
     * Shows the task's final text: the success message, the text of the server exception, or the
     * no-connection message.
     */
    public TextView error;
    /**
     * codcobrador is filled by the rangos block through TraerCobrador and pasted into the server
     * query; numcobrador is set as a side effect of TraerCobrador; numerosucursal is read once in
     * onCreate and bound later by the stock download.
     */
    public String codcobrador,numcobrador,numerosucursal;
    /**
     * The download task, built and executed once at the end of onCreate.
     */
    Sincronizar sincronizar;
    /**
     * Order matters here: the flags are copied into the task when it is built, while
     * numerosucursal is read from this activity's field later, during the stock download, so both
     * must be set before execute.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or every lookup returns null and
        // the first setText in the task throws.
        setContentView(R.layout.activity_sincronizacion);

        // The branch code is read before the sync starts; the stock download takes that branch's stock.
        numerosucursal = TraerSucursal();

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A dim-screen wake lock keeps the device awake during a long download. It is acquired
        // here and again in onResume, and released in several lifecycle callbacks. It is not
        // reference counted, so one release frees it however many times it was acquired.
        wakelock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "etiqueta");
        wakelock.setReferenceCounted(false);
        wakelock.acquire();

        // Each id looked up here must exist in activity_sincronizacion; a missing one leaves its
        // field null and the task's first write to it throws.
        progressBar1 = findViewById(R.id.progressBar1);
        dismo = findViewById(R.id.dismo);
        ingmo = findViewById(R.id.ingmo);
        actmo = findViewById(R.id.actmo);
        disemp = findViewById(R.id.disemp);
        ingemp = findViewById(R.id.ingemp);
        actemp = findViewById(R.id.actemp);

        discuen = findViewById(R.id.discuen);
        ingcuen = findViewById(R.id.ingcuen);
        actcuen = findViewById(R.id.actcuen);

        distico = findViewById(R.id.distico);
        ingtico = findViewById(R.id.ingtico);
        actico = findViewById(R.id.actico);

        discob = findViewById(R.id.discob);
        ingcob = findViewById(R.id.ingcob);
        actcob = findViewById(R.id.actcob);

        disven = findViewById(R.id.disven);
        ingven = findViewById(R.id.ingven);
        actven = findViewById(R.id.actven);

        discli = findViewById(R.id.discli);
        ingcli = findViewById(R.id.ingcli);
        actcli = findViewById(R.id.actcli);

        distinot = findViewById(R.id.distinot);
        ingtinot = findViewById(R.id.ingtinot);
        actinot = findViewById(R.id.actinot);

        disban = findViewById(R.id.disban);
        ingban = findViewById(R.id.ingban);
        actban = findViewById(R.id.actban);

        distitar = findViewById(R.id.distitar);
        ingtitar = findViewById(R.id.ingtitar);
        actitar = findViewById(R.id.actitar);

        disrec = findViewById(R.id.disrec);
        ingrec = findViewById(R.id.ingrec);
        actrec = findViewById(R.id.actrec);

        error = findViewById(R.id.error);

        // getExtras returns null when the intent carries no extras, so this screen must be started
        // with the checkBox booleans; any single key that is absent reads as false.
        Bundle bundle = getIntent().getExtras();
        // The key number, not the field name, is what the launching screen must match: checkBox5
        // turns on both the MONEDA and the COTIZACION downloads, checkBox2 both TIPOFORMACOBRO and
        // LIBRADOR, and checkBox14 the four stock tables.
        clientes = bundle.getBoolean("checkBox1");
        formadecobro = bundle.getBoolean("checkBox2");
        vendedores = bundle.getBoolean("checkBox3");
        rangos = bundle.getBoolean("checkBox4");
        moneda = bundle.getBoolean("checkBox5");
        empresa = bundle.getBoolean("checkBox6");
        cuenta = bundle.getBoolean("checkBox7");
        comprobantes = bundle.getBoolean("checkBox8");
        cobradores = bundle.getBoolean("checkBox9");
        tipos_cliente = bundle.getBoolean("checkBox10");
        tipos_notificacion = bundle.getBoolean("checkBox11");
        bancos = bundle.getBoolean("checkBox12");
        tarjetas = bundle.getBoolean("checkBox13");
        stock = bundle.getBoolean("checkBox14");
        tranferencia = bundle.getBoolean("checkBox15");
        notificacionventa = bundle.getBoolean("checkBox16");
        tipolista = bundle.getBoolean("checkBox17");
        tipolista=true;


        // The constructor takes its arguments by position only, so the flags and views here must
        // stay in exactly the order of the Sincronizar parameter list. Swapping two TextViews
        // still compiles but shows counts under the wrong table.
        sincronizar = new Sincronizar(Sincronizacion.this,clientes,formadecobro,vendedores,rangos,
                moneda,empresa,cuenta,comprobantes,cobradores,tipos_cliente,tipos_notificacion, bancos,
                tarjetas,stock,tranferencia,notificacionventa,dismo,ingmo,actmo,disemp,ingemp,actemp,discuen,ingcuen,actcuen,
                distico,ingtico,actico,discob,ingcob,actcob,disven,ingven,actven,discli,ingcli,actcli,
                disticli,ingticli,acticli,distinot,ingtinot,actinot,disban,ingban,actban,distitar,ingtitar,
                actitar,dispro,ingpro,actpro,disrec,ingrec,actrec,disprosuc,ingprosuc,actprosuc,distra,
                ingtra,acttra,disnot,ingnot,actnot,error,progressBar1,distipolis,intipolis, acttipolis);
        // execute runs doInBackground off the main thread, while onPreExecute, onProgressUpdate
        // and onPostExecute run on the main thread; this split is why every setText lives in those
        // callbacks.
        sincronizar.execute();

    }
    /**
     * Returns the branch code stored in local configuration, or "" when the row is absent. It
     * opens and closes its own database handle, so callers get only the string.
     */
    public String TraerSucursal()
    {
        String codigoSucursal = "";
        // A fresh helper on each call; the handle is closed before returning.
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());// instancia de la clase AjerureSQLite
        SQLiteDatabase db = admin.getReadableDatabase(); //instancia de la base de datos
        // Only the configuration row with CODCONFIGURACION 1 is read; other configuration rows are
        // ignored.
        String consulta = "select CODIGOSUCURSAL  from CONFIGURACION where CODCONFIGURACION = "+"1";
        Cursor cursor = db.rawQuery(consulta,null);
        // If the row exists but CODIGOSUCURSAL is NULL, getString gives null, and that null is
        // returned instead of "".
        if (cursor.moveToFirst()) {
            codigoSucursal= cursor.getString(0);
        }
        cursor.close();
        db.close();

        return codigoSucursal;
    }
    /**
     * Finds the collector code for this device. It takes NUMCOBRADOR from the first CONFIGURACION
     * row, stores it in numcobrador, then looks up codcobrador in the cobrador table by that
     * number. It returns "" when either lookup finds nothing. It is called from the background
     * task and touches only the database, never a view.
     */
    public String TraerCobrador()
    {
        String cod= "";

        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());// instancia de la clase AjerureSQLite
        SQLiteDatabase db = admin.getReadableDatabase(); //instancia de la base de datos
        // No WHERE clause: when CONFIGURACION has several rows, moveToFirst takes whichever row
        // SQLite returns first.
        String consulta = "select NUMCOBRADOR  from CONFIGURACION";
        Cursor cursor = db.rawQuery(consulta,null);
        if (cursor.moveToFirst()) {
            // Only the first row's number is kept, and it is written to the activity field, not to
            // a local.
            numcobrador = cursor.getString(0);
        }
        // The match is exact text equality, so a stray trailing blank in the configured number
        // prevents a match.
        String consulta2 = "select codcobrador from cobrador where NUMCOBRADOR = ?";
        // If CONFIGURACION had no row, numcobrador is still null here and "" is bound instead, so
        // nothing is found.
        Cursor cursor1 = db.rawQuery(consulta2,new String[]{numcobrador == null ? "" : numcobrador});
        if (cursor1.moveToFirst()) {
            cod = cursor1.getString(0);
        }
        db.close();
        cursor.close();
        cursor1.close();

        return cod;
    }
    /**
     * Background task that performs the whole download. It owns the counters shown on screen:
     * doInBackground writes them, and the three UI callbacks only read them. Like any AsyncTask it
     * can be executed once.
     */
    public class Sincronizar extends AsyncTask<Void, Void, Void>
    {
        Context context;

        /**
         * Used only to open the server connection through ConexionBD and to read CONEX after that
         * call.
         */
        MainActivity Main = new MainActivity();

        /**
         * Rows on the device before each table was downloaded, one per table group. Ints start at
         * 0, so a group whose block did not run, or has not run yet, shows 0.
         */
        int dismocont,disvencont,disempcont,discuencont,disticocont,discobcont,disclicont,disticlicont,distinotcont,disbancont,disreccont,distitarcont,distracont,disnotcont,disprocont,disprosuccont,distipoliscont;
        /**
         * Rows inserted per table during this run, copied from ingconteo at the end of that
         * table's block.
         */
        int ingmocont,ingvencont,ingempcont,ingcuencont,ingticocont,ingcobcont,ingclicont,ingticlicont,ingtinotcont,ingbancont,ingreccont,ingtitarcont,ingtracont,ingnotcont,ingprocont,ingprosuccont,intipoliscont;
        /**
         * Rows updated per table during this run, copied from actconteo at the end of that table's
         * block.
         */
        int actmocont,actvencont,actempcont,actcuencont,acticocont,actcobcont,actclicont,acticlicont,actinotcont,actbancont,actreccont,actitarcont,acttracont,actprocont,actprosuccont,acttipoliscont;
        /**
         * Scratch shared by every block. disconteo is reset to 0 before each block, and ingconteo
         * and actconteo before each result loop. pos is the parse index into the stored date and
         * is not reset between blocks.
         */
        int ingconteo, actconteo, disconteo, pos;
        /**
         * Consulta holds the current block's server query; ano, mes, dia and hora hold the pieces
         * of the newest local FECGRA split by the last block that parsed one; mensaje is the text
         * shown at the end.
         */
        String Consulta,ano,mes,dia,hora,mensaje;
        /**
         * Copies of the activity's flags. They come from boolean fields, so they are never null
         * when the if statements below unbox them.
         */
        Boolean clientes,formadecobro,vendedores,rangos,moneda,empresa,cuentas,comprobantes,cobradores,tipos_cliente,tipos_notificacion,bancos,tarjetas,stock,tranferencia,notificacion_pedido;
        TextView dismo,disven,discuen,distico,discob,discli,disemp,disticli,distinot,disban,distitar,dispro,disrec,disprosuc,distra,disnot;
        TextView ingmo,ingven,ingcuen,ingtico,ingcob,ingcli,ingemp,ingticli,ingtinot,ingban,ingtitar,ingpro,ingrec,ingprosuc,ingtra,ingnot;
        TextView actmo,actven,actcuen,actico,actcob,actcli,actemp,acticli,actinot,actban,actitar,actpro,actrec,actprosuc,acttra,actnot;
        TextView error, distipolis, intipolis, acttipolis;
        ProgressBar progressBar1;
        int actnotcont=0;

        /**
         * Only stores its arguments; nothing is queried or drawn until execute.
         */
        public Sincronizar(Context context,Boolean clientes,Boolean formadecobro,Boolean vendedores,Boolean rangos,Boolean moneda,
                           Boolean empresa,Boolean cuentas,Boolean comprobantes,Boolean cobradores,Boolean tipos_cliente,Boolean tipos_notificacion,
                           Boolean bancos,Boolean tarjetas,Boolean stock,Boolean tranferencia,Boolean notificacion_pedido,
                           TextView dismo,TextView ingmo,TextView actmo,TextView disemp,TextView ingemp,TextView actemp,
                           TextView discuen,TextView ingcuen,TextView actcuen,TextView distico,TextView ingtico,TextView actico,
                           TextView discob,TextView ingcob,TextView actcob,TextView disven,TextView ingven,TextView actven,
                           TextView discli,TextView ingcli,TextView actcli,TextView disticli,TextView ingticli,TextView acticli,
                           TextView distinot,TextView ingtinot,TextView actinot,TextView disban,TextView ingban,TextView actban,
                           TextView distitar,TextView ingtitar,TextView actitar,TextView dispro,TextView ingpro,TextView actpro,
                           TextView disrec,TextView ingrec,TextView actrec,TextView disprosuc,TextView ingprosuc,TextView actprosuc,
                           TextView distra,TextView ingtra,TextView acttra,TextView disnot,TextView ingnot,TextView actnot,TextView error, ProgressBar progressBar,
                           TextView distipolis,TextView intipolis, TextView acttipolis)
        {
            this.context = context;
            this.clientes = clientes;
            this.formadecobro = formadecobro;
            this.vendedores = vendedores;
            this.rangos = rangos;
            this.moneda = moneda;
            this.empresa = empresa;
            this.cuentas = cuentas;
            this.comprobantes = comprobantes;
            this.cobradores = cobradores;
            this.tipos_cliente = tipos_cliente;
            this.tipos_notificacion = tipos_notificacion;
            this.bancos = bancos;
            this.tarjetas = tarjetas;
            this.stock = stock;
            this.tranferencia = tranferencia;
            this.notificacion_pedido = notificacion_pedido;

            this.dismo = dismo;
            this.ingmo = ingmo;
            this.actmo = actmo;
            this.disemp = disemp;
            this.ingemp = ingemp;
            this.actemp = actemp;
            this.discuen = discuen;
            this.ingcuen = ingcuen;
            this.actcuen = actcuen;
            this.distico = distico;
            this.ingtico = ingtico;
            this.actico = actico;
            this.discob = discob;
            this.ingcob = ingcob;
            this.actcob = actcob;
            this.disven = disven;
            this.ingven = ingven;
            this.actven = actven;
            this.discli = discli;
            this.ingcli = ingcli;
            this.actcli = actcli;
            this.disticli = disticli;
            this.ingticli = ingticli;
            this.acticli = acticli;
            this.distinot = distinot;
            this.ingtinot = ingtinot;
            this.actinot = actinot;
            this.disban = disban;
            this.ingban = ingban;
            this.actban = actban;
            this.distitar = distitar;
            this.ingtitar = ingtitar;
            this.actitar = actitar;
            this.dispro = dispro;
            this.ingpro = ingpro;
            this.actpro = actpro;
            this.disrec = disrec;
            this.ingrec = ingrec;
            this.actrec = actrec;
            this.disprosuc = disprosuc;
            this.ingprosuc = ingprosuc;
            this.actprosuc = actprosuc;
            this.distra = distra;
            this.ingtra = ingtra;
            this.acttra = acttra;
            this.disnot = disnot;
            this.ingnot = ingnot;
            this.actnot = actnot;
            this.progressBar1 = progressBar;
            this.distipolis = distipolis;
            this.intipolis = intipolis;
            this.acttipolis = acttipolis;
            this.error = error;
        }

        /**
         * Runs on the main thread before doInBackground, so the spinner is visible for the whole
         * download.
         */
        @Override
        protected void onPreExecute() {
            progressBar1.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        /**
         * Runs on the main thread after doInBackground returns, including after a caught server
         * exception or a failed connection. In those cases the counters still hold what was
         * reached, so a failed run shows partial numbers.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            progressBar1.setVisibility(View.GONE);

            // String.valueOf turns each counter into label text, e.g. a dismocont of 12 shows "En
            // dispositivo: 12".
            dismo.setText("En dispositivo: "+String.valueOf(dismocont));
            ingmo.setText("Ingresados: "+String.valueOf(ingmocont));
            actmo.setText("Actualizados: "+String.valueOf(actmocont));

            disven.setText("En dispositivo: "+String.valueOf(disvencont));
            ingven.setText("Ingresados: "+String.valueOf(ingvencont));
            actven.setText("Actualizados: "+String.valueOf(actvencont));

            disemp.setText("En dispositivo: "+String.valueOf(disempcont));
            ingemp.setText("Ingresados: "+String.valueOf(ingempcont));
            actemp.setText("Actualizados: "+String.valueOf(actempcont));

            discuen.setText("En dispositivo: "+String.valueOf(discuencont));
            ingcuen.setText("Ingresados: "+String.valueOf(ingcuencont));
            actcuen.setText("Actualizados: "+String.valueOf(actcuencont));

            distico.setText("En dispositivo: "+String.valueOf(disticocont));
            ingtico.setText("Ingresados: "+String.valueOf(ingticocont));
            actico.setText("Actualizados: "+String.valueOf(acticocont));

            discob.setText("En dispositivo: "+String.valueOf(discobcont));
            ingcob.setText("Ingresados: "+String.valueOf(ingcobcont));
            actcob.setText("Actualizados: "+String.valueOf(actcobcont));

            discli.setText("En dispositivo: "+String.valueOf(disclicont));
            ingcli.setText("Ingresados: "+String.valueOf(ingclicont));
            actcli.setText("Actualizados: "+String.valueOf(actclicont));

            distinot.setText("En dispositivo: "+String.valueOf(distinotcont));
            ingtinot.setText("Ingresados: "+String.valueOf(ingtinotcont));
            actinot.setText("Actualizados: "+String.valueOf(actinotcont));

            disban.setText("En dispositivo: "+String.valueOf(disbancont));
            ingban.setText("Ingresados: "+String.valueOf(ingbancont));
            actban.setText("Actualizados: "+String.valueOf(actbancont));

            distitar.setText("En dispositivo: "+String.valueOf(distitarcont));
            ingtitar.setText("Ingresados: "+String.valueOf(ingtitarcont));
            actitar.setText("Actualizados: "+String.valueOf(actitarcont));

            disrec.setText("En dispositivo: "+String.valueOf(disreccont));
            ingrec.setText("Ingresados: "+String.valueOf(ingreccont));
            actrec.setText("Actualizados: "+String.valueOf(actreccont));

            // Every normal return from doInBackground sets mensaje first: the success text, the
            // exception message, or the no-connection text.
            error.setText(mensaje);
            error.setVisibility(View.VISIBLE);
            // The same text goes both to the error view, which stays visible, and to a long toast.
            Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_LONG).show();
        }

        /**
         * Runs on a worker thread. The order of the blocks below is fixed, and each one needs the
         * previous block to have finished reading its server rows, because all of them share one
         * Statement.
         */
        @Override
        protected Void doInBackground(Void... params) {

            // This opens the server connection once, sets CONEX, and is the connection used for the
            // Statement. It is closed when the sync ends.
            Connection conexion = Main.ConexionBD();

            // CONEX is read only after ConexionBD has run; any value other than 1 skips every
            // block and only sets the no-connection message.
            if(Main.CONEX == 1)
            {
                // Two helpers and two writable handles are opened. db serves every block, while
                // db1 is used only for the FACTURACOBRAR rows in the accounts block.
                AjerureSQLite conn = new AjerureSQLite(getApplicationContext());// instancia de la clase AjerureSQLite
                SQLiteDatabase db = conn.getWritableDatabase(); //instancia de la base de datos
                AjerureSQLite conn1 = new AjerureSQLite(getApplicationContext());// instancia de la clase AjerureSQLite
                SQLiteDatabase db1 = conn1.getWritableDatabase(); //instancia de la base de datos
                // Only java.sql.SQLException is caught. Errors raised by the local SQLite calls
                // are unchecked Android exceptions and are not handled here.
                try {
                    // One Statement serves every block, and executing a new query on it closes the
                    // previous ResultSet, so a block must finish reading its rows before the next
                    // block queries.
                    Statement stmt = conexion.createStatement();

                    disconteo=0;
                    // MONEDA: counts local rows, builds an incremental query for company 1 from
                    // the newest local FECGRA, then updates or inserts each row by CODMONEDA,
                    // showing its three counters.
                    if(moneda)
                    {
                        ContentValues values = new ContentValues();
                        // The count is taken before any row is written, so the label shows the
                        // table's size before this run.
                        String consulta = "select COUNT(CODMONEDA) from MONEDA";
                        Cursor cursor = db.rawQuery(consulta, null);
                        if (cursor.moveToFirst()) {
                            disconteo= cursor.getInt(0);
                        }
                        dismocont=disconteo;
                        // An aggregate without GROUP BY always returns exactly one row, so
                        // moveToFirst succeeds and Consulta is assigned on both paths. The value
                        // is null only when the local table is empty.
                        String consulta1 = "select max(FECGRA) as ultimo from MONEDA";
                        Cursor cursor1 = db.rawQuery(consulta1,null);
                        if (cursor1.moveToFirst()) {

                            // A null maximum means nothing is stored yet, so the else branch asks
                            // for all rows; otherwise only rows newer than the newest local one
                            // are fetched.
                            if (cursor1.getString(0)!=null)
                            {
                                // The stored text is split on its separators: the first '-' ends
                                // the year, the next '-' ends the month, the first space ends the
                                // day, and the rest is the time. For "YYYY-MM-DD hh:mm:ss" the
                                // year ends at index 4, so pos becomes 5; the month ends at 7, so
                                // pos becomes 8; the day ends at 10, so pos becomes 11.
                                for(int i = 0;i < cursor1.getString(0).length();i++)
                                    if (cursor1.getString(0).charAt(i)=='-') {
                                        ano=cursor1.getString(0).substring(0,i);
                                        pos=i+1;
                                        break;
                                    }
                                for(int i = pos;i < cursor1.getString(0).length();i++)
                                    if (cursor1.getString(0).charAt(i)=='-') {
                                        mes=cursor1.getString(0).substring(pos,i);
                                        pos=i+1;
                                        break;
                                    }
                                for(int i = pos;i < cursor1.getString(0).length();i++)
                                    if (cursor1.getString(0).charAt(i)==' ') {
                                        dia=cursor1.getString(0).substring(pos,i);
                                        pos=i+1;
                                        break;
                                    }
                                // hora takes everything after the first space to the end of the
                                // text, e.g. "hh:mm:ss" in the example above, with any fractional
                                // seconds that were stored.
                                hora=cursor1.getString(0).substring(pos,cursor1.getString(0).length());
                                // The pieces are rejoined as year-day-month, e.g. "YYYY-DD-MM
                                // hh:mm:ss", pasted into the query text as a quoted literal, and
                                // compared with FECGRA on the server. CODEMPRESA is fixed to 1.
                                Consulta = "SELECT * FROM MONEDA WHERE CODEMPRESA = "+"1"+" AND FECGRA>'"+ano+"-"+dia+"-"+mes+" "+hora+"'";
                            }
                            else{
                                // Full download of company 1's currencies, used when the local
                                // table is empty.
                                Consulta = "SELECT * FROM MONEDA WHERE CODEMPRESA = "+"1";
                            }
                        }
                        // Server rows are read and written locally one at a time, with no
                        // transaction around the loop, so an exception midway leaves the rows
                        // already written in place.
                        ResultSet rs = stmt.executeQuery(Consulta);
                        ingconteo=0;
                        actconteo=0;
                        while (rs.next())
                        {
                            // values is reused for every row. Every column is put again on every
                            // row, so each put replaces the previous row's value and nothing
                            // carries over from one row to the next.
                            values.put("CODMONEDA", rs.getString("CODMONEDA"));
                            values.put("CODUSUARIO", rs.getString("CODUSUARIO"));
                            values.put("CODEMPRESA", rs.getString("CODEMPRESA"));
                            values.put("NUMMONEDA", rs.getString("NUMMONEDA"));
                            values.put("DESMONEDA", rs.getString("DESMONEDA"));
                            values.put("SIMBOLO", rs.getString("SIMBOLO"));
                            values.put("FECGRA", rs.getString("FECGRA"));
                            values.put("PRIORIDAD", rs.getString("PRIORIDAD"));
                            values.put("DECIMALES", rs.getString("DECIMALES"));
                            // A lookup by key decides between update and insert, which is how the
                            // counters tell changed rows from new ones.
                            String consulta2 = "select * from MONEDA where CODMONEDA=?";
                            Cursor cursor2 = db.rawQuery(consulta2, new String[]{rs.getString("CODMONEDA")});
                            if (cursor2.moveToFirst()) {
                                db.update("MONEDA", values, "CODMONEDA=?", new String[]{rs.getString("CODMONEDA")});
                                actconteo=actconteo+1;
                            }
                            else{
                                // SQLiteDatabase.insert returns -1 on a constraint failure instead
                                // of throwing; the counter below is incremented either way.
                                db.insert("MONEDA", null, values);
                                ingconteo=ingconteo+1;
                            }
                            cursor2.close();
                        }
                        // The block's counts reach the MONEDA fields only after the loop, so the
                        // labels never show a half-finished count for this table.
                        ingmocont=ingconteo;
                        actmocont=actconteo;
                        cursor.close();
                        cursor1.close();
                        // Asks onProgressUpdate to redraw every label on the main thread with the
                        // counters reached so far.
                        publishProgress();
                    }

                    disconteo=0;
                    // COTIZACION, also driven by the moneda flag, keeps no counters on screen.
                    // Both branches below ask for the same rows, so the local watermark does not
                    // narrow this download.
                    if(moneda)
                    {
                        ContentValues values = new ContentValues();
                        String consulta = "select COUNT(FECHAMOVIMIENTO) from COTIZACION";
                        Cursor cursor = db.rawQuery(consulta, null);
                        if (cursor.moveToFirst()) {
                            disconteo= cursor.getInt(0);
                        }
                        String consulta1 = "select max(FECGRA) as ultimo from COTIZACION";
                        Cursor cursor1 = db.rawQuery(consulta1,null);
                        if (cursor1.moveToFirst()){
                            if (cursor1.getString(0)==null)
                            {
                                // The subquery takes the latest FECHAMOVIMIENTO over the whole
                                // server table, not per currency, so only currencies with a rate
                                // on that latest movement date are returned.
                                Consulta = "SELECT * FROM COTIZACION WHERE CODEMPRESA = "+"1"+" AND FECHAMOVIMIENTO = (SELECT MAX(FECHAMOVIMIENTO) FROM COTIZACION)";
                            }
                            else{
                                hora=cursor1.getString(0).substring(pos,cursor1.getString(0).length());
                                Consulta = "SELECT * FROM COTIZACION WHERE CODEMPRESA = "+"1"+" AND FECHAMOVIMIENTO = (SELECT MAX(FECHAMOVIMIENTO) FROM COTIZACION)";
                            }

                        }
                        ResultSet rs = stmt.executeQuery(Consulta);
                        ingconteo=0;
                        actconteo=0;
                        while (rs.next())
                        {
                            values.put("FECHAMOVIMIENTO", rs.getString("FECHAMOVIMIENTO"));
                            values.put("CODMONEDA", rs.getString("CODMONEDA"));
                            values.put("CODUSUARIO", rs.getString("CODUSUARIO"));
                            values.put("CODEMPRESA", rs.getString("CODEMPRESA"));
                            values.put("FACTORVENTA", rs.getString("FACTORVENTA"));
                            values.put("FACTORCOBRO", rs.getString("FACTORCOBRO"));
                            values.put("FECGRA", rs.getString("FECGRA"));
                            values.put("FACTORVENTASET", rs.getString("FACTORVENTASET"));
                            values.put("FACTORCOBROSET", rs.getString("FACTORCOBROSET"));
                            // Rates are keyed by currency and movement date: a new date inserts a
                            // row and keeps the older rates, while the same date again overwrites
                            // that rate.
                            String consulta2 = "select * from COTIZACION where CODMONEDA=? AND FECHAMOVIMIENTO =?";
                            Cursor cursor2 = db.rawQuery(consulta2, new String[]{rs.getString("CODMONEDA"), rs.getString("FECHAMOVIMIENTO")});
                            if (cursor2.moveToFirst()) {
                                db.update("COTIZACION", values, "CODMONEDA=? AND FECHAMOVIMIENTO = ?", new String[]{rs.getString("CODMONEDA"), rs.getString("FECHAMOVIMIENTO")});
                            }
                            else{
                                db.insert("COTIZACION", null, values);
                            }
                            cursor2.close();
                        }
                        cursor.close();
                        cursor1.close();
                        publishProgress();
                    }

                    disconteo=0;
                    // EMPRESA: incremental by FECGRA with no company filter, updated or inserted
                    // by CODEMPRESA. This block does not call publishProgress, so its numbers
                    // appear at the next progress update or at the end.
                    if(empresa)
                    {
                        ContentValues values = new ContentValues();
                        String consulta = "select COUNT(CODEMPRESA) from EMPRESA";
                        Cursor cursor = db.rawQuery(consulta, null);
                        if (cursor.moveToFirst()) {
                            disconteo= cursor.getInt(0);
                        }
                        disempcont=disconteo;
                        String consulta1 = "select max(FECGRA) as ultimo from EMPRESA";
                        Cursor cursor1 = db.rawQuery(consulta1,null);
                        if (cursor1.moveToFirst()) {

                            if (cursor1.getString(0)!=null)
                            {
                                for(int i = 0;i < cursor1.getString(0).length();i++)
                                    if (cursor1.getString(0).charAt(i)=='-') {
                                        ano=cursor1.getString(0).substring(0,i);
                                        pos=i+1;
                                        break;
                                    }
                                for(int i = pos;i < cursor1.getString(0).length();i++)
                                    if (cursor1.getString(0).charAt(i)=='-') {
                                        mes=cursor1.getString(0).substring(pos,i);
                                        pos=i+1;
                                        break;
                                    }
                                for(int i = pos;i < cursor1.getString(0).length();i++)
                                    if (cursor1.getString(0).charAt(i)==' ') {
                                        dia=cursor1.getString(0).substring(pos,i);
                                        pos=i+1;
                                        break;
                                    }
                                hora=cursor1.getString(0).substring(pos,cursor1.getString(0).length());
                                // Same date rebuild as above, e.g. "YYYY-DD-MM hh:mm:ss", but with
                                // no CODEMPRESA condition, so rows of every company come back.
                                Consulta = "SELECT * FROM EMPRESA WHERE FECGRA>'"+ano+"-"+dia+"-"+mes+" "+hora+"'";
                            }
                            else{
                                Consulta = "SELECT * FROM EMPRESA";
                            }
                        }
                        ResultSet rs = stmt.executeQuery(Consulta);
                        ingconteo=0;
                        actconteo=0;
                        while (rs.next())
                        {
                            values.put("CODEMPRESA", rs.getString("CODEMPRESA"));
                            values.put("USUGRA", rs.getString("USUGRA"));
                            values.put("NOMFANTASIA", rs.getString("NOMFANTASIA"));
                            values.put("NOMCONTRIBUYENTE", rs.getString("NOMCONTRIBUYENTE"));
                            values.put("RUCCONTRIBUYENTE", rs.getString("RUCCONTRIBUYENTE"));
                            values.put("DESEMPRESA", rs.getString("DESEMPRESA"));
                            values.put("DIRECCION", rs.getString("DIRECCION"));
                            values.put("TELEFONO", rs.getString("TELEFONO"));
                            values.put("EMAIL", rs.getString("EMAIL"));
                            values.put("NUMREGPATRONAL", rs.getString("NUMREGPATRONAL"));
                            values.put("RETENTOR", rs.getString("RETENTOR"));
                            values.put("NOMREPRESENTANTE", rs.getString("NOMREPRESENTANTE"));
                            values.put("RUCREPRESENTANTE", rs.getString("RUCREPRESENTANTE"));
                            values.put("FECGRA", rs.getString("FECGRA"));
                            String consulta2 = "select * from EMPRESA where CODEMPRESA=?";
                            Cursor cursor2 = db.rawQuery(consulta2, new String[]{rs.getString("CODEMPRESA")});
                            if (cursor2.moveToFirst()) {
                                db.update("EMPRESA", values, "CODEMPRESA=?", new String[]{rs.getString("CODEMPRESA")});
                                actconteo=actconteo+1;
                            }
                            else{
                                db.insert("EMPRESA", null, values);
                                ingconteo=ingconteo+1;
                            }
                            cursor2.close();
                        }
                        // The EMPRESA counters are set here but first drawn only when a later
                        // block publishes progress or the task ends.
                        ingempcont=ingconteo;
                        actempcont=actconteo;
                        cursor.close();
                        cursor1.close();
                    }

                    disconteo=0;
                    // Accounts receivable: each server row is one open installment joined with its
                    // sale. The sale part goes to VENTAS and the installment part to
                    // FACTURACOBRAR.
                    if(cuentas)
                    {
                        ContentValues values = new ContentValues();
                        // values carries the sale columns for VENTAS and values1 the installment
                        // columns for FACTURACOBRAR; both are refilled for every row.
                        ContentValues values1 = new ContentValues();
                        String consulta = "select COUNT(CODVENTA) from FACTURACOBRAR";
                        Cursor cursor = db.rawQuery(consulta, null);
                        if (cursor.moveToFirst()) {
                            disconteo= cursor.getInt(0);
                        }
                        // Taken before the delete below, so the label shows how many installments
                        // were on the device before this run.
                        discuencont=disconteo;
                        String consulta1 = "select max(FECGRA) as ultimo from FACTURACOBRAR";
                        Cursor cursor1 = db.rawQuery(consulta1,null);
                        if (cursor1.moveToFirst()) {


                            // Both branches build the same query, so every installment with a
                            // positive server balance is fetched on every run, whatever the newest
                            // local FECGRA is.
                            if (cursor1.getString(0)==null)
                            {
                                // TOTAL is computed on the server as exempt plus taxed plus tax
                                // minus discount, cast to two decimals, e.g. 100000 + 50000 + 5000
                                // - 2000 gives 153000.00. Only installments with SALDOCUOTA above
                                // 0 are kept, and the inner join on CLIENTES drops sales whose
                                // client row is missing.
                                Consulta = "SELECT V.CODVENTA, V.NUMVENTA, V.CODCLIENTE, V.CODMONEDA, " +
                                        "cast((V.TOTALEXENTA + V.TOTALGRAVADA + V.TOTALIVA) - V.TOTALDESCUENTO as decimal(18,2)) AS TOTAL, " +
                                        "FC.CODNUMEROCUOTA, cast(FC.IMPORTECUOTA as decimal(18,2)) AS IMPORTECUOTA, cast(FC.SALDOCUOTA as decimal(18,2)) AS SALDOCUOTA, FC.FECHAVCTO, V.FECHAVENTA, FC.FECGRA " +
                                        "FROM FACTURACOBRAR FC INNER JOIN VENTAS V ON V.CODVENTA = FC.CODVENTA " +
                                        "INNER JOIN CLIENTES C ON C.CODCLIENTE = V.CODCLIENTE " +
                                        "WHERE FC.SALDOCUOTA > 0  " +
                                        "ORDER BY V.CODCLIENTE";
                            }
                            else{
                                hora=cursor1.getString(0).substring(pos,cursor1.getString(0).length());
                                Consulta = "SELECT V.CODVENTA, V.NUMVENTA, V.CODCLIENTE, V.CODMONEDA, " +
                                        "cast((V.TOTALEXENTA + V.TOTALGRAVADA + V.TOTALIVA) - V.TOTALDESCUENTO as decimal(18,2)) AS TOTAL, " +
                                        "FC.CODNUMEROCUOTA, cast(FC.IMPORTECUOTA as decimal(18,2)) AS IMPORTECUOTA, cast(FC.SALDOCUOTA as decimal(18,2)) AS SALDOCUOTA, FC.FECHAVCTO, V.FECHAVENTA, FC.FECGRA " +
                                        "FROM FACTURACOBRAR FC INNER JOIN VENTAS V ON V.CODVENTA = FC.CODVENTA " +
                                        "INNER JOIN CLIENTES C ON C.CODCLIENTE = V.CODCLIENTE " +
                                        "WHERE FC.SALDOCUOTA > 0 " +
                                        "ORDER BY V.CODCLIENTE";

                            }

                        }
                        ResultSet rs = stmt.executeQuery(Consulta);
                        ingconteo=0;
                        actconteo=0;
                        // All local FACTURACOBRAR rows are deleted before the loop. The
                        // installment table therefore mirrors only the server rows with SALDOCUOTA
                        // > 0. An installment that was paid off on the server disappears locally
                        // instead of being updated.
                        // This delete runs after executeQuery has succeeded. If the server query
                        // throws, the local installments are left as they were.
                        db.delete("FACTURACOBRAR", null, null);
                        while (rs.next())
                        {
                            values.put("CODVENTA", rs.getString("CODVENTA"));
                            values.put("NUMVENTA", rs.getString("NUMVENTA"));
                            values.put("CODCLIENTE", rs.getString("CODCLIENTE"));
                            values.put("CODMONEDA", rs.getString("CODMONEDA"));
                            values.put("TOTAL", rs.getString("TOTAL"));
                            // The local VENTAS row stores the sale date (FECHAVENTA) in FECGRA,
                            // not the server's FECGRA.
                            values.put("FECGRA", rs.getString("FECHAVENTA"));

                            values1.put("CODNUMEROCUOTA", rs.getString("CODNUMEROCUOTA"));
                            values1.put("CODVENTA", rs.getString("CODVENTA"));
                            values1.put("IMPORTECUOTA", rs.getString("IMPORTECUOTA"));
                            values1.put("SALDOCUOTA", rs.getString("SALDOCUOTA"));
                            values1.put("FECHAVCTO", rs.getString("FECHAVCTO"));
                            // The installment keeps the server's own FECGRA; the clientes block
                            // reads the maximum of this column.
                            values1.put("FECGRA", rs.getString("FECGRA"));

                            // A sale with several open installments comes back once per
                            // installment, so after its first insert the later rows update the
                            // same VENTAS row. VENTAS is never cleared here, so sales from earlier
                            // runs stay on the device.
                            String consulta2 = "select * from VENTAS where CODVENTA=?";
                            Cursor cursor2 = db.rawQuery(consulta2, new String[]{rs.getString("CODVENTA")});
                            if (cursor2.moveToFirst()) {
                                db.update("VENTAS", values, "CODVENTA=?", new String[]{rs.getString("CODVENTA")});
                            }
                            else{
                                db.insert("VENTAS", null, values);
                            }
                            cursor2.close();

                            // FACTURACOBRAR was emptied before the loop, so this lookup finds a
                            // row only when the server returned the same sale and installment
                            // number twice; the update count is the number of such repeats.
                            String consulta3 = "select * from FACTURACOBRAR where CODVENTA=? AND CODNUMEROCUOTA =?";
                            Cursor cursor3 = db1.rawQuery(consulta3, new String[]{rs.getString("CODVENTA"), rs.getString("CODNUMEROCUOTA")});
                            if (cursor3.moveToFirst()) {
                                db1.update("FACTURACOBRAR", values1, "CODVENTA = ? AND CODNUMEROCUOTA = ?", new String[]{rs.getString("CODVENTA"), rs.getString("CODNUMEROCUOTA")});
                                actconteo=actconteo+1;
                            }
                            else{
                                db1.insert("FACTURACOBRAR", null, values1);
                                ingconteo=ingconteo+1;
                            }
                            cursor3.close();
                        }
                        // The counts cover installments only; VENTAS writes are not counted.
                        ingcuencont=ingconteo;
                        actcuencont=actconteo;
                        cursor.close();
                        cursor1.close();
                        publishProgress();
                    }

                    disconteo=0;
                    if(comprobantes){
                        // TIPOCOMPROBANTE is cleared first. The count taken below is therefore
                        // always 0, and max(FECGRA) is always null, so the full table is fetched.
                        db.delete("TIPOCOMPROBANTE", null, null);
                        ContentValues values = new ContentValues();
                        String consulta = "select COUNT(CODCOMPROBANTE) from TIPOCOMPROBANTE";
                        Cursor cursor = db.rawQuery(consulta, null);
                        if (cursor.moveToFirst()) {
                            disconteo= cursor.getInt(0);
                        }
                        disticocont=disconteo;
                        String consulta1 = "select max(FECGRA) as ultimo from TIPOCOMPROBANTE";
                        Cursor cursor1 = db.rawQuery(consulta1,null);
                        if (cursor1.moveToFirst()) {

                            if (cursor1.getString(0)!=null)
                            {
                                for(int i = 0;i < cursor1.getString(0).length();i++)
                                    if (cursor1.getString(0).charAt(i)=='-') {
                                        ano=cursor1.getString(0).substring(0,i);
                                        pos=i+1;
                                        break;
                                    }
                                for(int i = pos;i < cursor1.getString(0).length();i++)
                                    if (cursor1.getString(0).charAt(i)=='-') {
                                        mes=cursor1.getString(0).substring(pos,i);
                                        pos=i+1;
                                        break;
                                    }
                                for(int i = pos;i < cursor1.getString(0).length();i++)
                                    if (cursor1.getString(0).charAt(i)==' ') {
                                        dia=cursor1.getString(0).substring(pos,i);
                                        pos=i+1;
                                        break;
                                    }
                                hora=cursor1.getString(0).substring(pos,cursor1.getString(0).length());
                                Consulta = "SELECT * FROM TIPOCOMPROBANTE WHERE FECGRA>'"+ano+"-"+dia+"-"+mes+" "+hora+"'";
                            }
                            else{
                                Consulta = "SELECT * FROM TIPOCOMPROBANTE";
                            }
                        }
                        // After the delete at the top of this block, every returned comprobante
                        // type is inserted, so the update count rises only when a key repeats in
                        // the server result.
                        ResultSet rs = stmt.executeQuery(Consulta);
                        ingconteo=0;
                        actconteo=0;
                        while (rs.next())
                        {
                            values.put("CODCOMPROBANTE", rs.getString("CODCOMPROBANTE"));
                            values.put("CODUSUARIO", rs.getString("CODUSUARIO"));
                            values.put("CODEMPRESA", rs.getString("CODEMPRESA"));
                            values.put("NUMTIPOCOMPRO", rs.getString("NUMTIPOCOMPRO"));
                            values.put("DESCOMPROBANTE", rs.getString("DESCOMPROBANTE"));
                            values.put("FECGRA", rs.getString("FECGRA"));
                            String consulta2 = "select * from TIPOCOMPROBANTE where CODCOMPROBANTE=?";
                            Cursor cursor2 = db.rawQuery(consulta2, new String[]{rs.getString("CODCOMPROBANTE")});
                            if (cursor2.moveToFirst()) {
                                db.update("TIPOCOMPROBANTE", values, "CODCOMPROBANTE=?", new String[]{rs.getString("CODCOMPROBANTE")});
                                actconteo=actconteo+1;
                            }
                            else{
                                db.insert("TIPOCOMPROBANTE", null, values);
                                ingconteo=ingconteo+1;
                            }
                            cursor2.close();
                        }
                        // ingticocont therefore equals the number of distinct comprobante types
                        // the server returned.
                        ingticocont=ingconteo;
                        acticocont=actconteo;
                        cursor.close();
                        cursor1.close();
                        publishProgress();
                    }

                    disconteo=0;
                    // COBRADOR: incremental by FECGRA, updated or inserted by CODCOBRADOR.
                    if(cobradores){
                        ContentValues values = new ContentValues();
                        String consulta = "select COUNT(CODCOBRADOR) from COBRADOR";
                        Cursor cursor = db.rawQuery(consulta, null);
                        if (cursor.moveToFirst()) {
                            disconteo= cursor.getInt(0);
                        }
                        discobcont=disconteo;
                        String consulta1 = "select max(FECGRA) as ultimo from COBRADOR";
                        Cursor cursor1 = db.rawQuery(consulta1,null);
                        if (cursor1.moveToFirst()) {

                            if (cursor1.getString(0)!=null)
                            {
                                for(int i = 0;i < cursor1.getString(0).length();i++)
                                    if (cursor1.getString(0).charAt(i)=='-') {
                                        ano=cursor1.getString(0).substring(0,i);
                                        pos=i+1;
                                        break;
                                    }
                                for(int i = pos;i < cursor1.getString(0).length();i++)
                                    if (cursor1.getString(0).charAt(i)=='-') {
                                        mes=cursor1.getString(0).substring(pos,i);
                                        pos=i+1;
                                        break;
                                    }
                                for(int i = pos;i < cursor1.getString(0).length();i++)
                                    if (cursor1.getString(0).charAt(i)==' ') {
                                        dia=cursor1.getString(0).substring(pos,i);
                                        pos=i+1;
                                        break;
                                    }
                                hora=cursor1.getString(0).substring(pos,cursor1.getString(0).length());
                                // RTRIM strips trailing blanks from NUMCOBRADOR and DESCOBRADOR on
                                // the server, so the stored number can match by exact equality in
                                // TraerCobrador; the other columns arrive as sent.
                                Consulta = "SELECT CODCOBRADOR, CODUSUARIO, CODEMPRESA, RTRIM(NUMCOBRADOR) AS NUMCOBRADOR, USUARIO, RTRIM(DESCOBRADOR) AS DESCOBRADOR, FECGRA FROM COBRADOR WHERE FECGRA>'"+ano+"-"+dia+"-"+mes+" "+hora+"'";
                            }
                            else{
                                Consulta = "SELECT CODCOBRADOR, CODUSUARIO, CODEMPRESA, RTRIM(NUMCOBRADOR) AS NUMCOBRADOR, USUARIO, RTRIM(DESCOBRADOR) AS DESCOBRADOR, FECGRA FROM COBRADOR";
                            }
                        }
                        ResultSet rs = stmt.executeQuery(Consulta);
                        ingconteo=0;
                        actconteo=0;
                        while (rs.next())
                        {
                            values.put("CODCOBRADOR", rs.getString("CODCOBRADOR"));
                            values.put("CODUSUARIO", rs.getString("CODUSUARIO"));
                            values.put("CODEMPRESA", rs.getString("CODEMPRESA"));
                            values.put("NUMCOBRADOR", rs.getString("NUMCOBRADOR"));
                            values.put("USUARIO", rs.getString("USUARIO"));
                            values.put("DESCOBRADOR", rs.getString("DESCOBRADOR"));
                            values.put("FECGRA", rs.getString("FECGRA"));
                            // Local rows are matched on CODCOBRADOR, not NUMCOBRADOR, so a
                            // collector whose number changed on the server is updated in place.
                            String consulta2 = "select * from COBRADOR where CODCOBRADOR=?";
                            Cursor cursor2 = db.rawQuery(consulta2, new String[]{rs.getString("CODCOBRADOR")});
                            if (cursor2.moveToFirst()) {
                                db.update("COBRADOR", values, "CODCOBRADOR=?", new String[]{rs.getString("CODCOBRADOR")});
                                actconteo=actconteo+1;
                            }
                            else{
                                db.insert("COBRADOR", null, values);
                                ingconteo=ingconteo+1;
                            }
                            cursor2.close();
                        }
                        ingcobcont=ingconteo;
                        actcobcont=actconteo;
                        cursor.close();
                        cursor1.close();
                        publishProgress();
                    }

                    disconteo=0;
                    // CLIENTES: only clients with at least one installment that still has a
                    // positive balance on the server, updated or inserted by CODCLIENTE.
                    if(clientes){
                        ContentValues values = new ContentValues();
                        String consulta = "select COUNT(CODCLIENTE) from CLIENTES";
                        Cursor cursor = db.rawQuery(consulta, null);
                        if (cursor.moveToFirst()) {
                            disconteo= cursor.getInt(0);
                        }
                        disclicont=disconteo;
                        // The newest FECGRA comes from FACTURACOBRAR, which the accounts block may
                        // just have rewritten, not from CLIENTES. It only feeds the date pieces
                        // below.
                        String consulta1 = "select max(FECGRA) as ultimo from FACTURACOBRAR";
                        Cursor cursor1 = db.rawQuery(consulta1,null);
                        if (cursor1.moveToFirst()) {

                            if (cursor1.getString(0)!=null)
                            {
                                for(int i = 0;i < cursor1.getString(0).length();i++)
                                    if (cursor1.getString(0).charAt(i)=='-') {
                                        ano=cursor1.getString(0).substring(0,i);
                                        pos=i+1;
                                        break;
                                    }
                                for(int i = pos;i < cursor1.getString(0).length();i++)
                                    if (cursor1.getString(0).charAt(i)=='-') {
                                        mes=cursor1.getString(0).substring(pos,i);
                                        pos=i+1;
                                        break;
                                    }
                                for(int i = pos;i < cursor1.getString(0).length();i++)
                                    if (cursor1.getString(0).charAt(i)==' ') {
                                        dia=cursor1.getString(0).substring(pos,i);
                                        pos=i+1;
                                        break;
                                    }
                                hora=cursor1.getString(0).substring(pos,cursor1.getString(0).length());
                                // The date condition sits inside an SQL block comment, so the
                                // server ignores it and both branches return the same clients; the
                                // parse above only updates the shared date fields.
                                Consulta = "SELECT * FROM CLIENTES WHERE CODCLIENTE IN (SELECT DISTINCT(C.CODCLIENTE) FROM FACTURACOBRAR FC \n" +
                                        "INNER JOIN VENTAS V ON FC.CODVENTA = V.CODVENTA\n" +
                                        "INNER JOIN CLIENTES C ON V.CODCLIENTE = C.CODCLIENTE\n" +
                                        "WHERE  FC.SALDOCUOTA > 0) /*AND V.FECGRA > '"+ano+"-"+dia+"-"+mes+" "+hora+"'*/";
                            }
                            else{
                                Consulta = "SELECT * FROM CLIENTES WHERE CODCLIENTE IN (SELECT DISTINCT(C.CODCLIENTE) FROM FACTURACOBRAR FC \n" +
                                        "INNER JOIN VENTAS V ON FC.CODVENTA = V.CODVENTA\n" +
                                        "INNER JOIN CLIENTES C ON V.CODCLIENTE = C.CODCLIENTE\n" +
                                        "WHERE  FC.SALDOCUOTA > 0)";
                            }
                        }
                        // Clients the server no longer returns stay on the device, because this
                        // block never deletes.
                        ResultSet rs = stmt.executeQuery(Consulta);
                        ingconteo=0;
                        actconteo=0;
                        while (rs.next())
                        {
                            // Every column, including the GPS coordinates and ESTADOCLIENTE, is
                            // copied, so an update overwrites any local value of these with the
                            // server's.
                            values.put("CODCLIENTE", rs.getString("CODCLIENTE"));
                            values.put("CODUSUARIO", rs.getString("CODUSUARIO"));
                            values.put("CODEMPRESA", rs.getString("CODEMPRESA"));
                            values.put("CODPLANCUENTA", rs.getString("CODPLANCUENTA"));
                            values.put("CODZONA", rs.getString("CODZONA"));
                            values.put("CODCOBRADOR", rs.getString("CODCOBRADOR"));
                            values.put("CODVENDEDOR", rs.getString("CODVENDEDOR"));
                            values.put("CODTIPOCLIENTE", rs.getString("CODTIPOCLIENTE"));
                            values.put("NUMCLIENTE", rs.getString("NUMCLIENTE"));
                            values.put("NOMBRE", rs.getString("NOMBRE"));
                            values.put("APELLIDO", rs.getString("APELLIDO"));
                            values.put("NUMCEDULA", rs.getString("NUMCEDULA"));
                            values.put("RUC", rs.getString("RUC"));
                            values.put("DIRECCION", rs.getString("DIRECCION"));
                            values.put("TELEFONO", rs.getString("TELEFONO"));
                            values.put("CELULAR", rs.getString("CELULAR"));
                            values.put("FAX", rs.getString("FAX"));
                            values.put("EMAIL", rs.getString("EMAIL"));
                            values.put("WEB", rs.getString("WEB"));
                            values.put("LIMCREDITO", rs.getString("LIMCREDITO"));
                            values.put("FECHAINGRESO", rs.getString("FECHAINGRESO"));
                            values.put("FECGRA", rs.getString("FECGRA"));
                            values.put("PORCENTAJE", rs.getString("PORCENTAJE"));
                            values.put("OBSERVACION", rs.getString("OBSERVACION"));
                            values.put("DIASVENCIMIENTO", rs.getString("DIASVENCIMIENTO"));
                            values.put("CONDICIONVENTA", rs.getString("CONDICIONVENTA"));
                            values.put("DIRENVIO", rs.getString("DIRENVIO"));
                            values.put("CLIENTEEXENTO", rs.getString("CLIENTEEXENTO"));
                            values.put("INFORCONF", rs.getString("INFORCONF"));
                            values.put("GPS_LATITUD", rs.getString("GPS_LATITUD"));
                            values.put("GPS_LONGITUD", rs.getString("GPS_LONGITUD"));
                            values.put("FECGRACENSO", rs.getString("FECGRACENSO"));
                            values.put("ESTADOCLIENTE", rs.getString("ESTADOCLIENTE"));
                            values.put("IRP", rs.getString("IRP"));
                            String consulta2 = "select * from CLIENTES where CODCLIENTE=?";
                            Cursor cursor2 = db.rawQuery(consulta2, new String[]{rs.getString("CODCLIENTE")});
                            if (cursor2.moveToFirst()) {
                                db.update("CLIENTES", values, "CODCLIENTE=?", new String[]{rs.getString("CODCLIENTE")});
                                actconteo=actconteo+1;
                            }
                            else{
                                db.insert("CLIENTES", null, values);
                                ingconteo=ingconteo+1;
                            }
                            cursor2.close();
                        }
                        ingclicont=ingconteo;
                        actclicont=actconteo;
                        cursor.close();
                        cursor1.close();
                        publishProgress();
                    }

                    disconteo=0;
                    // TIPOCLIENTE: incremental by FECGRA, updated or inserted by CODTIPOCLIENTE.
                    if(tipos_cliente){
                        ContentValues values = new ContentValues();
                        String consulta = "select COUNT(CODTIPOCLIENTE) from TIPOCLIENTE";
                        Cursor cursor = db.rawQuery(consulta, null);
                        if (cursor.moveToFirst()) {
                            disconteo= cursor.getInt(0);
                        }
                        disticlicont=disconteo;
                        String consulta1 = "select max(FECGRA) as ultimo from TIPOCLIENTE";
                        Cursor cursor1 = db.rawQuery(consulta1,null);
                        if (cursor1.moveToFirst()) {

                            if (cursor1.getString(0)!=null)
                            {
                                for(int i = 0;i < cursor1.getString(0).length();i++)
                                    if (cursor1.getString(0).charAt(i)=='-') {
                                        ano=cursor1.getString(0).substring(0,i);
                                        pos=i+1;
                                        break;
                                    }
                                for(int i = pos;i < cursor1.getString(0).length();i++)
                                    if (cursor1.getString(0).charAt(i)=='-') {
                                        mes=cursor1.getString(0).substring(pos,i);
                                        pos=i+1;
                                        break;
                                    }
                                for(int i = pos;i < cursor1.getString(0).length();i++)
                                    if (cursor1.getString(0).charAt(i)==' ') {
                                        dia=cursor1.getString(0).substring(pos,i);
                                        pos=i+1;
                                        break;
                                    }
                                hora=cursor1.getString(0).substring(pos,cursor1.getString(0).length());
                                // The same year-day-month literal as in the blocks above, so only
                                // types saved on the server after the newest local one come back.
                                Consulta = "SELECT * FROM TIPOCLIENTE WHERE FECGRA>'"+ano+"-"+dia+"-"+mes+" "+hora+"'";
                            }
                            else{
                                Consulta = "SELECT * FROM TIPOCLIENTE";
                            }
                        }
                        ResultSet rs = stmt.executeQuery(Consulta);
                        ingconteo=0;
                        actconteo=0;
                        while (rs.next())
                        {
                            // RUC, DIRECCION and TELEFONO are copied along with the type columns,
                            // so the local table must have these columns or the insert fails.
                            values.put("CODTIPOCLIENTE", rs.getString("CODTIPOCLIENTE"));
                            values.put("CODUSUARIO", rs.getString("CODUSUARIO"));
                            values.put("CODEMPRESA", rs.getString("CODEMPRESA"));
                            values.put("NUMTIPOCLIENTE", rs.getString("NUMTIPOCLIENTE"));
                            values.put("DESTIPOCLIENTE", rs.getString("DESTIPOCLIENTE"));
                            values.put("FECGRA", rs.getString("FECGRA"));
                            values.put("RUC", rs.getString("RUC"));
                            values.put("DIRECCION", rs.getString("DIRECCION"));
                            values.put("TELEFONO", rs.getString("TELEFONO"));
                            String consulta2 = "select * from TIPOCLIENTE where CODTIPOCLIENTE=?";
                            Cursor cursor2 = db.rawQuery(consulta2, new String[]{rs.getString("CODTIPOCLIENTE")});
                            if (cursor2.moveToFirst()) {
                                db.update("TIPOCLIENTE", values, "CODTIPOCLIENTE=?", new String[]{rs.getString("CODTIPOCLIENTE")});
                                actconteo=actconteo+1;
                            }
                            else{
                                db.insert("TIPOCLIENTE", null, values);
                                ingconteo=ingconteo+1;
                            }
                            cursor2.close();
                        }
                        ingticlicont=ingconteo;
                        acticlicont=actconteo;
                        cursor.close();
                        cursor1.close();
                        publishProgress();
                    }

                    disconteo=0;
                    // TIPONOTIFICACION: incremental by FECGRA, updated or inserted by
                    // CODTIPONOTIFICACION.
                    if(tipos_notificacion){
                        ContentValues values = new ContentValues();
                        String consulta = "select COUNT(CODTIPONOTIFICACION) from TIPONOTIFICACION";
                        Cursor cursor = db.rawQuery(consulta, null);
                        if (cursor.moveToFirst()) {
                            disconteo= cursor.getInt(0);
                        }
                        distinotcont=disconteo;
                        String consulta1 = "select max(FECGRA) as ultimo from TIPONOTIFICACION";
                        Cursor cursor1 = db.rawQuery(consulta1,null);
                        if (cursor1.moveToFirst()) {

                            if (cursor1.getString(0)!=null)
                            {
                                for(int i = 0;i < cursor1.getString(0).length();i++)
                                    if (cursor1.getString(0).charAt(i)=='-') {
                                        ano=cursor1.getString(0).substring(0,i);
                                        pos=i+1;
                                        break;
                                    }
                                for(int i = pos;i < cursor1.getString(0).length();i++)
                                    if (cursor1.getString(0).charAt(i)=='-') {
                                        mes=cursor1.getString(0).substring(pos,i);
                                        pos=i+1;
                                        break;
                                    }
                                for(int i = pos;i < cursor1.getString(0).length();i++)
                                    if (cursor1.getString(0).charAt(i)==' ') {
                                        dia=cursor1.getString(0).substring(pos,i);
                                        pos=i+1;
                                        break;
                                    }
                                hora=cursor1.getString(0).substring(pos,cursor1.getString(0).length());
                                // Rows saved on the server after the newest local FECGRA, sent in
                                // the same year-day-month form.
                                Consulta = "SELECT * FROM TIPONOTIFICACION WHERE FECGRA>'"+ano+"-"+dia+"-"+mes+" "+hora+"'";
                            }
                            else{
                                Consulta = "SELECT * FROM TIPONOTIFICACION";
                            }
                        }
                        ResultSet rs = stmt.executeQuery(Consulta);
                        ingconteo=0;
                        actconteo=0;
                        while (rs.next())
                        {
                            values.put("CODTIPONOTIFICACION", rs.getString("CODTIPONOTIFICACION"));
                            values.put("CODUSUARIO", rs.getString("CODUSUARIO"));
                            values.put("CODEMPRESA", rs.getString("CODEMPRESA"));
                            values.put("NUMTIPONOTIFICACION", rs.getString("NUMTIPONOTIFICACION"));
                            values.put("DESTIPONOTIFICACION", rs.getString("DESTIPONOTIFICACION"));
                            values.put("FECGRA", rs.getString("FECGRA"));
                            String consulta2 = "select * from TIPONOTIFICACION where CODTIPONOTIFICACION=?";
                            Cursor cursor2 = db.rawQuery(consulta2, new String[]{rs.getString("CODTIPONOTIFICACION")});
                            if (cursor2.moveToFirst()) {
                                db.update("TIPONOTIFICACION", values, "CODTIPONOTIFICACION=?", new String[]{rs.getString("CODTIPONOTIFICACION")});
                                actconteo=actconteo+1;
                            }
                            else{
                                db.insert("TIPONOTIFICACION", null, values);
                                ingconteo=ingconteo+1;
                            }
                            cursor2.close();
                        }
                        ingtinotcont=ingconteo;
                        actinotcont=actconteo;
                        cursor.close();
                        cursor1.close();
                        publishProgress();
                    }

                    disconteo=0;
                    // BANCO: incremental by FECGRA, updated or inserted by CODBANCO.
                    if(bancos){
                        ContentValues values = new ContentValues();
                        String consulta = "select COUNT(CODBANCO) from BANCO";
                        Cursor cursor = db.rawQuery(consulta, null);
                        if (cursor.moveToFirst()) {
                            disconteo= cursor.getInt(0);
                        }
                        disbancont=disconteo;
                        String consulta1 = "select max(FECGRA) as ultimo from BANCO";
                        Cursor cursor1 = db.rawQuery(consulta1,null);
                        if (cursor1.moveToFirst()) {

                            if (cursor1.getString(0)!=null)
                            {
                                for(int i = 0;i < cursor1.getString(0).length();i++)
                                    if (cursor1.getString(0).charAt(i)=='-') {
                                        ano=cursor1.getString(0).substring(0,i);
                                        pos=i+1;
                                        break;
                                    }
                                for(int i = pos;i < cursor1.getString(0).length();i++)
                                    if (cursor1.getString(0).charAt(i)=='-') {
                                        mes=cursor1.getString(0).substring(pos,i);
                                        pos=i+1;
                                        break;
                                    }
                                for(int i = pos;i < cursor1.getString(0).length();i++)
                                    if (cursor1.getString(0).charAt(i)==' ') {
                                        dia=cursor1.getString(0).substring(pos,i);
                                        pos=i+1;
                                        break;
                                    }
                                hora=cursor1.getString(0).substring(pos,cursor1.getString(0).length());
                                // Only banks changed on the server after the newest local FECGRA
                                // come back; on an empty table the else branch fetches them all.
                                Consulta = "SELECT * FROM BANCO WHERE FECGRA>'"+ano+"-"+dia+"-"+mes+" "+hora+"'";
                            }
                            else{
                                Consulta = "SELECT * FROM BANCO";
                            }
                        }
                        ResultSet rs = stmt.executeQuery(Consulta);
                        ingconteo=0;
                        actconteo=0;
                        while (rs.next())
                        {
                            values.put("CODBANCO", rs.getString("CODBANCO"));
                            values.put("CODUSUARIO", rs.getString("CODUSUARIO"));
                            values.put("CODEMPRESA", rs.getString("CODEMPRESA"));
                            values.put("NUMBANCO", rs.getString("NUMBANCO"));
                            values.put("DESBANCO", rs.getString("DESBANCO"));
                            values.put("DIRECCION", rs.getString("DIRECCION"));
                            values.put("TELEFONO", rs.getString("TELEFONO"));
                            values.put("WEB", rs.getString("WEB"));
                            values.put("EMAIL", rs.getString("EMAIL"));
                            values.put("FECGRA", rs.getString("FECGRA"));
                            String consulta2 = "select * from BANCO where CODBANCO=?";
                            Cursor cursor2 = db.rawQuery(consulta2, new String[]{rs.getString("CODBANCO")});
                            if (cursor2.moveToFirst()) {
                                db.update("BANCO", values, "CODBANCO=?", new String[]{rs.getString("CODBANCO")});
                                actconteo=actconteo+1;
                            }
                            else{
                                db.insert("BANCO", null, values);
                                ingconteo=ingconteo+1;
                            }
                            cursor2.close();
                        }
                        ingbancont=ingconteo;
                        actbancont=actconteo;
                        cursor.close();
                        cursor1.close();
                        publishProgress();
                    }

                    disconteo=0;
                    // TIPOTARJETA: incremental by FECGRA, updated or inserted by CODTARJETA.
                    if(tarjetas){
                        ContentValues values = new ContentValues();
                        String consulta = "select COUNT(CODTARJETA) from TIPOTARJETA";
                        Cursor cursor = db.rawQuery(consulta, null);
                        if (cursor.moveToFirst()) {
                            disconteo= cursor.getInt(0);
                        }
                        distitarcont=disconteo;
                        String consulta1 = "select max(FECGRA) as ultimo from TIPOTARJETA";
                        Cursor cursor1 = db.rawQuery(consulta1,null);
                        if (cursor1.moveToFirst()) {

                            if (cursor1.getString(0)!=null)
                            {
                                for(int i = 0;i < cursor1.getString(0).length();i++)
                                    if (cursor1.getString(0).charAt(i)=='-') {
                                        ano=cursor1.getString(0).substring(0,i);
                                        pos=i+1;
                                        break;
                                    }
                                for(int i = pos;i < cursor1.getString(0).length();i++)
                                    if (cursor1.getString(0).charAt(i)=='-') {
                                        mes=cursor1.getString(0).substring(pos,i);
                                        pos=i+1;
                                        break;
                                    }
                                for(int i = pos;i < cursor1.getString(0).length();i++)
                                    if (cursor1.getString(0).charAt(i)==' ') {
                                        dia=cursor1.getString(0).substring(pos,i);
                                        pos=i+1;
                                        break;
                                    }
                                hora=cursor1.getString(0).substring(pos,cursor1.getString(0).length());
                                // Same incremental rule as the other lookup tables; the literal is
                                // built from this table's own newest FECGRA.
                                Consulta = "SELECT * FROM TIPOTARJETA WHERE FECGRA>'"+ano+"-"+dia+"-"+mes+" "+hora+"'";
                            }
                            else{
                                Consulta = "SELECT * FROM TIPOTARJETA";
                            }
                        }
                        ResultSet rs = stmt.executeQuery(Consulta);
                        ingconteo=0;
                        actconteo=0;
                        while (rs.next())
                        {
                            values.put("CODTARJETA", rs.getString("CODTARJETA"));
                            values.put("CODUSUARIO", rs.getString("CODUSUARIO"));
                            values.put("CODEMPRESA", rs.getString("CODEMPRESA"));
                            values.put("NUMTIPOTARJE", rs.getString("NUMTIPOTARJE"));
                            values.put("DESTARJETA", rs.getString("DESTARJETA"));
                            values.put("FECGRA", rs.getString("FECGRA"));
                            String consulta2 = "select * from TIPOTARJETA where CODTARJETA=?";
                            Cursor cursor2 = db.rawQuery(consulta2, new String[]{rs.getString("CODTARJETA")});
                            if (cursor2.moveToFirst()) {
                                db.update("TIPOTARJETA", values, "CODTARJETA=?", new String[]{rs.getString("CODTARJETA")});
                                actconteo=actconteo+1;
                            }
                            else{
                                db.insert("TIPOTARJETA", null, values);
                                ingconteo=ingconteo+1;
                            }
                            cursor2.close();
                        }
                        ingtitarcont=ingconteo;
                        actitarcont=actconteo;
                        cursor.close();
                        cursor1.close();
                        publishProgress();
                    }

                    // The stock box: the products, tax rates, list prices and the stock of the
                    // device's branch that ProductosActivity and ProductosDetalle read. Only the
                    // branch stock keeps counters, as LIBRADOR keeps none.
                    if(stock){
                        Descargar(db, stmt, "PRODUCTOS", "CODPRODUCTO, CODIGOBARRA, DESPRODUCTO, CODIVA, FECGRA", 1, "");
                        Descargar(db, stmt, "IVA", "CODIVA, NUMIVA, COHEFICIENTE, FECGRA", 1, "");
                        // Prices are keyed by product and price list (claves 2), so each product
                        // keeps one row per list.
                        Descargar(db, stmt, "PRECIO", "CODPRODUCTO, CODLISTA, PRECIOVENTA, FECGRA", 2, "");
                        // The filter's ? is bound to numerosucursal before the FECGRA value,
                        // matching their order in the query text. Rows are matched by CODPRODUCTO
                        // alone, so a product's stock row is overwritten rather than duplicated
                        // when it comes again. The local count and watermark cover the whole
                        // table, whatever branch stored the rows.
                        int[] conteo = Descargar(db, stmt, "PRODUCTOSUCURSAL", "CODPRODUCTO, CANTIDAD, FECGRA", 1,
                                " WHERE CODSUCURSAL = ?", numerosucursal);
                        disprosuccont=conteo[0];
                        ingprosuccont=conteo[1];
                        actprosuccont=conteo[2];
                        publishProgress();
                    }

                    disconteo=0;
                    // TIPOFORMACOBRO: incremental by FECGRA, updated or inserted by CODFORCOBRO;
                    // its counts go to the pro fields.
                    if(formadecobro){
                        ContentValues values = new ContentValues();
                        String consulta = "select COUNT(CODFORCOBRO) from TIPOFORMACOBRO";
                        Cursor cursor = db.rawQuery(consulta, null);
                        if (cursor.moveToFirst()) {
                            disconteo= cursor.getInt(0);
                        }
                        disprocont=disconteo;
                        String consulta1 = "select max(FECGRA) as ultimo from TIPOFORMACOBRO";
                        Cursor cursor1 = db.rawQuery(consulta1,null);
                        if (cursor1.moveToFirst()) {

                            if (cursor1.getString(0)!=null)
                            {
                                for(int i = 0;i < cursor1.getString(0).length();i++)
                                    if (cursor1.getString(0).charAt(i)=='-') {
                                        ano=cursor1.getString(0).substring(0,i);
                                        pos=i+1;
                                        break;
                                    }
                                for(int i = pos;i < cursor1.getString(0).length();i++)
                                    if (cursor1.getString(0).charAt(i)=='-') {
                                        mes=cursor1.getString(0).substring(pos,i);
                                        pos=i+1;
                                        break;
                                    }
                                for(int i = pos;i < cursor1.getString(0).length();i++)
                                    if (cursor1.getString(0).charAt(i)==' ') {
                                        dia=cursor1.getString(0).substring(pos,i);
                                        pos=i+1;
                                        break;
                                    }
                                hora=cursor1.getString(0).substring(pos,cursor1.getString(0).length());
                                Consulta = "SELECT * FROM TIPOFORMACOBRO WHERE  FECGRA>'"+ano+"-"+dia+"-"+mes+" "+hora+"'";
                            }
                            else{
                                Consulta = "SELECT * FROM TIPOFORMACOBRO";
                            }
                        }
                        ResultSet rs = stmt.executeQuery(Consulta);
                        ingconteo=0;
                        actconteo=0;
                        while (rs.next())
                        {
                            values.put("CODFORCOBRO", rs.getString("CODFORCOBRO"));
                            values.put("CODUSUARIO", rs.getString("CODUSUARIO"));
                            values.put("CODEMPRESA", rs.getString("CODEMPRESA"));
                            values.put("NUMFORCOBRO", rs.getString("NUMFORCOBRO"));
                            values.put("DESFORCOBRO", rs.getString("DESFORCOBRO"));
                            values.put("FECGRA", rs.getString("FECGRA"));
                            String consulta2 = "select * from TIPOFORMACOBRO where CODFORCOBRO =?";
                            Cursor cursor2 = db.rawQuery(consulta2, new String[]{rs.getString("CODFORCOBRO")});
                            if (cursor2.moveToFirst()) {
                                db.update("TIPOFORMACOBRO", values, "CODFORCOBRO=?", new String[]{rs.getString("CODFORCOBRO")});
                                actconteo=actconteo+1;
                            }
                            else{
                                db.insert("TIPOFORMACOBRO", null, values);
                                ingconteo=ingconteo+1;
                            }
                            cursor2.close();
                        }
                        ingprocont=ingconteo;
                        actprocont=actconteo;
                        cursor.close();
                        cursor1.close();
                        publishProgress();
                    }

                    disconteo=0;
                    // LIBRADOR comes with the same flag as TIPOFORMACOBRO: incremental by FECGRA,
                    // updated or inserted by CODLIBRADOR.
                    if(formadecobro){
                        ContentValues values = new ContentValues();
                        // The count fills disconteo, which is reset before the next block.
                        String consulta = "select COUNT(CODLIBRADOR) from LIBRADOR";
                        Cursor cursor = db.rawQuery(consulta, null);
                        if (cursor.moveToFirst()) {
                            disconteo= cursor.getInt(0);
                        }
                        String consulta1 = "select max(FECGRA) as ultimo from LIBRADOR";
                        Cursor cursor1 = db.rawQuery(consulta1,null);
                        if (cursor1.moveToFirst()) {

                            if (cursor1.getString(0)!=null)
                            {
                                for(int i = 0;i < cursor1.getString(0).length();i++)
                                    if (cursor1.getString(0).charAt(i)=='-') {
                                        ano=cursor1.getString(0).substring(0,i);
                                        pos=i+1;
                                        break;
                                    }
                                for(int i = pos;i < cursor1.getString(0).length();i++)
                                    if (cursor1.getString(0).charAt(i)=='-') {
                                        mes=cursor1.getString(0).substring(pos,i);
                                        pos=i+1;
                                        break;
                                    }
                                for(int i = pos;i < cursor1.getString(0).length();i++)
                                    if (cursor1.getString(0).charAt(i)==' ') {
                                        dia=cursor1.getString(0).substring(pos,i);
                                        pos=i+1;
                                        break;
                                    }
                                hora=cursor1.getString(0).substring(pos,cursor1.getString(0).length());
                                Consulta = "SELECT * FROM LIBRADOR WHERE  FECGRA>'"+ano+"-"+dia+"-"+mes+" "+hora+"'";
                            }
                            else{
                                Consulta = "SELECT * FROM LIBRADOR";
                            }
                        }
                        ResultSet rs = stmt.executeQuery(Consulta);
                        ingconteo=0;
                        actconteo=0;
                        while (rs.next())
                        {
                            values.put("CODLIBRADOR", rs.getString("CODLIBRADOR"));
                            values.put("NUMLIBRADOR", rs.getString("NUMLIBRADOR"));
                            values.put("DESLIBRADOR", rs.getString("DESLIBRADOR"));
                            values.put("TELEFONO", rs.getString("TELEFONO"));
                            values.put("CODEMPRESA", rs.getString("CODEMPRESA"));
                            values.put("FECGRA", rs.getString("FECGRA"));
                            values.put("CODUSUARIO", rs.getString("CODUSUARIO"));
                            String consulta2 = "select * from LIBRADOR where CODLIBRADOR =?";
                            Cursor cursor2 = db.rawQuery(consulta2, new String[]{rs.getString("CODLIBRADOR")});
                            if (cursor2.moveToFirst()) {
                                db.update("LIBRADOR", values, "CODLIBRADOR=?", new String[]{rs.getString("CODLIBRADOR")});
                            }
                            else{
                                db.insert("LIBRADOR", null, values);
                            }
                            cursor2.close();
                        }
                        cursor.close();
                        cursor1.close();
                        publishProgress();
                    }

                    disconteo=0;
                    // Receipt number ranges of this device's collector. codcobrador comes from
                    // local configuration through TraerCobrador and is pasted directly into the
                    // server query text below.
                    if(rangos){
                        codcobrador=TraerCobrador();
                        ContentValues values = new ContentValues();
                        String consulta = "select COUNT(CODCOBRADOR) from NUMERORECIBO";
                        Cursor cursor = db.rawQuery(consulta, null);
                        // COUNT returns one row, so this loop runs once, the same as moveToFirst
                        // elsewhere.
                        while (cursor.moveToNext()) {
                            disconteo= cursor.getInt(0);
                        }
                        disreccont=disconteo;
                        String consulta1 = "select max(FECGRA) as ultimo from NUMERORECIBO";
                        Cursor cursor1 = db.rawQuery(consulta1,null);
                        if (cursor1.moveToFirst()) {

                            if (cursor1.getString(0)!=null)
                            {
                                for(int i = 0;i < cursor1.getString(0).length();i++)
                                    if (cursor1.getString(0).charAt(i)=='-') {
                                        ano=cursor1.getString(0).substring(0,i);
                                        pos=i+1;
                                        break;
                                    }
                                for(int i = pos;i < cursor1.getString(0).length();i++)
                                    if (cursor1.getString(0).charAt(i)=='-') {
                                        mes=cursor1.getString(0).substring(pos,i);
                                        pos=i+1;
                                        break;
                                    }
                                for(int i = pos;i < cursor1.getString(0).length();i++)
                                    if (cursor1.getString(0).charAt(i)==' ') {
                                        dia=cursor1.getString(0).substring(pos,i);
                                        pos=i+1;
                                        break;
                                    }
                                hora=cursor1.getString(0).substring(pos,cursor1.getString(0).length());
                                // For each range of the collector, FECGRA is the newest FECGRA
                                // among that collector's COBRANZAS. ULTIMO is the highest numeric
                                // NUMCOMPROBANTE among those COBRANZAS that lies between RANGO1
                                // and RANGO2 and has GPS_LATITUD set, or the range's own ULTIMO
                                // through isnull. E.g. with a range of 1001 to 2000 and receipts
                                // 1050 and 1057, ULTIMO is 1057; with neither, the stored ULTIMO
                                // stays. Only types whose DESCOMPROBANTE is COBRANZA or whose
                                // NUMTIPOCOMPRO is 11 are read.
                                Consulta = "\n" +
                                        " SELECT nr.CODCOBRADOR, nr.CODCOMPROBANTE, nr.RANGO1, nr.RANGO2, (select top 1 FECGRA from COBRANZAS " +
                                        "where CODCOBRADOR = "+codcobrador+" order by FECGRA desc) as FECGRA " +
                                        "\n, isnull((select top 1 cast(numcomprobante as numeric) from COBRANZAS \n" +
                                        "where CODCOBRADOR = "+codcobrador+" and cast(NUMCOMPROBANTE as numeric) between nr.RANGO1 and nr.RANGO2 \n" +
                                        "and GPS_LATITUD is not null \n" +
                                        "order by CAST(NUMCOMPROBANTE as numeric) desc), nr.ULTIMO) as ULTIMO \n" +
                                        "FROM NUMERORECIBO nr \n" +
                                        "JOIN TIPOCOMPROBANTE tc on nr.CODCOMPROBANTE = tc.CODCOMPROBANTE \n" +
                                        "WHERE nr.CODCOBRADOR = "+codcobrador+" \n" +
                                        "AND (tc.DESCOMPROBANTE = 'COBRANZA' OR tc.NUMTIPOCOMPRO = '11') /*ND nr.FECGRA > '"+ano+"-"+dia+"-"+mes+" "+hora+"'*/\n" +
                                        "ORDER BY nr.CODCOBRADOR  ";
                            }
                            else{
                                // TraerCobrador runs again on this path and reads the same
                                // configuration, so codcobrador keeps the value it got at the top
                                // of the block.
                                codcobrador=TraerCobrador();
                                // The same query as above without the commented-out date
                                // condition, so the local watermark never changes which ranges
                                // come back.
                                Consulta = "\n" +
                                        " SELECT nr.CODCOBRADOR, nr.CODCOMPROBANTE, nr.RANGO1, nr.RANGO2, (select top 1 FECGRA from COBRANZAS " +
                                        "where CODCOBRADOR = "+codcobrador+" order by FECGRA desc) as FECGRA " +
                                        "\n, isnull((select top 1 cast(numcomprobante as numeric) from COBRANZAS \n" +
                                        "where CODCOBRADOR = "+codcobrador+" and cast(NUMCOMPROBANTE as numeric) between nr.RANGO1 and nr.RANGO2 \n" +
                                        "and GPS_LATITUD is not null \n" +
                                        "order by CAST(NUMCOMPROBANTE as numeric) desc), nr.ULTIMO) as ULTIMO \n" +
                                        "FROM NUMERORECIBO nr \n" +
                                        "JOIN TIPOCOMPROBANTE tc on nr.CODCOMPROBANTE = tc.CODCOMPROBANTE \n" +
                                        "WHERE nr.CODCOBRADOR = "+codcobrador+" \n" +
                                        "AND (tc.DESCOMPROBANTE = 'COBRANZA' OR tc.NUMTIPOCOMPRO = '11') \n" +
                                        "ORDER BY nr.CODCOBRADOR  ";
                            }
                        }
                        ResultSet rs = stmt.executeQuery(Consulta);
                        ingconteo=0;
                        actconteo=0;

                        while (rs.next())
                        {
                            values.put("CODCOBRADOR", rs.getString("CODCOBRADOR"));
                            values.put("CODCOMPROBANTE", rs.getString("CODCOMPROBANTE"));
                            values.put("RANGO1", rs.getString("RANGO1"));
                            values.put("RANGO2", rs.getString("RANGO2"));
                            values.put("ULTIMO", rs.getString("ULTIMO"));
                            values.put("FECGRA", rs.getString("FECGRA"));
                            // Ranges are keyed by collector and comprobante type, so each type
                            // keeps one range row.
                            String consulta2 = "select * from NUMERORECIBO where CODCOBRADOR=? AND CODCOMPROBANTE=?";
                            Cursor cursor2 = db.rawQuery(consulta2, new String[]{rs.getString("CODCOBRADOR"), rs.getString("CODCOMPROBANTE")});
                            if (cursor2.moveToFirst()) {
                                db.update("NUMERORECIBO", values, "CODCOBRADOR=? AND CODCOMPROBANTE=?", new String[]{rs.getString("CODCOBRADOR"), rs.getString("CODCOMPROBANTE")});

                                // The UPDATE has no WHERE, so every CONFIGURACION row gets this
                                // ULTIMO; when several ranges come back, the value of the last one
                                // read stays.
                                String consulta4 = "UPDATE CONFIGURACION SET " +
                                        "INICIOFACTURA = ?";
                                db.execSQL(consulta4, new Object[]{rs.getString("ULTIMO")});

                                actconteo=actconteo+1;
                            }
                            else{
                                db.insert("NUMERORECIBO", null, values);

                                String consulta4 = "UPDATE CONFIGURACION SET " +
                                        "INICIOFACTURA = ?";
                                db.execSQL(consulta4, new Object[]{rs.getString("ULTIMO")});

                                ingconteo=ingconteo+1;
                            }
                            cursor2.close();
                        }
                        // Only the rec counters are drawn; the configuration writes above are not
                        // counted.
                        ingreccont=ingconteo;
                        actreccont=actconteo;
                        cursor.close();
                        cursor1.close();
                        publishProgress();
                    }

                    AjerureSQLite conn2 = new AjerureSQLite(getApplicationContext());// instancia de la clase AjerureSQLite
                    SQLiteDatabase db2 = conn2.getReadableDatabase(); //instancia de la base de datos
                    String consulta = "select * from clientes";
                    Cursor cursor = db2.rawQuery(consulta,null);
                    if (cursor.moveToNext()) {
                        cursor.getString(0);
                    }
                    cursor.close();
                    db2.close();
                    // Reached only when every enabled block finished. A server failure in any
                    // block jumps to the catch, leaving the earlier blocks' writes in place and
                    // the later blocks not run.
                    mensaje = "Sincronizacion Exitosa";
                }catch (SQLException e){
                    // The exception text becomes the final message, and the counters keep the
                    // values reached before the failure.
                    mensaje = e.getMessage();
                }
                // Closed on both the success path and the caught-failure path.
                db.close();
                db1.close();
                // A failure while closing the server connection is ignored and does not change
                // mensaje.
                try {
                    conexion.close();
                } catch (SQLException e) {
                }
            }else{
                // On this path no block runs and no local handle is opened.
                mensaje = "NO SE ENCUENTRA CONEXIÓN CON EL SERVIDOR";
            }
            return null;
        }

        /**
         * Downloads one table as the blocks above do theirs: the rows on the device, then every
         * server row the first time and only those newer than the newest local FECGRA after that
         * (sent with day and month swapped, as those blocks send it), updating the row whose key
         * (the first claves columns) is known and inserting the new one. filtro ("" or a WHERE
         * with its values) narrows the server rows. Returns {on device, inserted, updated}.
         */
        int[] Descargar(SQLiteDatabase db, Statement stmt, String tabla, String columnas, int claves, String filtro,
                        String... valores) throws SQLException {
            // The column names must be separated by exactly a comma and a space, and the key
            // columns must come first, because the key is taken from the first claves names and
            // values are read by position.
            String[] campos = columnas.split(", ");
            int[] conteo = new int[3];
            // One local query gives both the row count and the newest FECGRA. An aggregate without
            // GROUP BY always yields one row, so the unchecked moveToFirst below is enough. On an
            // empty table COUNT is 0 and max is null, so the download is not narrowed.
            Cursor cursor = db.rawQuery("select COUNT(*), max(FECGRA) from " + tabla, null);
            cursor.moveToFirst();
            conteo[0] = cursor.getInt(0);
            String ultimo = cursor.getString(1);
            cursor.close();
            // The filter values are placed first because their placeholders sit in filtro, before
            // the FECGRA condition, and binding follows that order.
            ArrayList<String> parametros = new ArrayList<>(Arrays.asList(valores));
            String consulta = "SELECT " + columnas + " FROM " + tabla + filtro;
            if (ultimo != null) {
                // Splitting on '-' or space with a limit of 4 turns "YYYY-MM-DD hh:mm:ss" into
                // YYYY, MM, DD and hh:mm:ss, and the bound value becomes "YYYY-DD-MM hh:mm:ss".
                String[] fecha = ultimo.split("[- ]", 4);
                // The condition is added with WHERE when there is no filter and with AND after
                // one, e.g. "... FROM PRODUCTOSUCURSAL WHERE CODSUCURSAL = ? AND FECGRA > ?".
                consulta += (filtro.isEmpty() ? " WHERE" : " AND") + " FECGRA > ?";
                parametros.add(fecha[0] + "-" + fecha[2] + "-" + fecha[1] + " " + fecha[3]);
            }
            // The statement is prepared on the same connection the blocks use, and values are
            // bound rather than pasted into the SQL text.
            PreparedStatement ps = stmt.getConnection().prepareStatement(consulta);
            for (int i = 0; i < parametros.size(); i++) {
                ps.setString(i + 1, parametros.get(i));
            }
            ResultSet rs = ps.executeQuery();
            ContentValues values = new ContentValues();
            // Builds the local update's WHERE from the first claves names: one key gives
            // "CODPRODUCTO=?" and two give "CODPRODUCTO=? AND CODLISTA=?".
            String clave = TextUtils.join("=? AND ", Arrays.copyOf(campos, claves)) + "=?";
            while (rs.next()) {
                String[] llave = new String[claves];
                for (int i = 0; i < campos.length; i++) {
                    // Result column i+1 is stored under campos[i], so the SELECT order and the
                    // local column names line up by position.
                    values.put(campos[i], rs.getString(i + 1));
                    if (i < claves) {
                        llave[i] = rs.getString(i + 1);
                    }
                }
                // update returns the number of rows changed; 0 means the key is new, so the row is
                // inserted instead. No separate lookup query is run, unlike the blocks in
                // doInBackground.
                if (db.update(tabla, values, clave, llave) > 0) {
                    conteo[2]++;
                } else {
                    db.insert(tabla, null, values);
                    conteo[1]++;
                }
            }
            // Closing the PreparedStatement also closes its ResultSet.
            ps.close();
            return conteo;
        }

        /**
         * Runs on the main thread instead of onPostExecute when the task is cancelled. It hides
         * the spinner and shows the counters reached so far, but sets no message.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            progressBar1.setVisibility(View.GONE);

            dismo.setText("En dispositivo: "+String.valueOf(dismocont));
            ingmo.setText("Ingresados: "+String.valueOf(ingmocont));
            actmo.setText("Actualizados: "+String.valueOf(actmocont));

            disven.setText("En dispositivo: "+String.valueOf(disvencont));
            ingven.setText("Ingresados: "+String.valueOf(ingvencont));
            actven.setText("Actualizados: "+String.valueOf(actvencont));

            disemp.setText("En dispositivo: "+String.valueOf(disempcont));
            ingemp.setText("Ingresados: "+String.valueOf(ingempcont));
            actemp.setText("Actualizados: "+String.valueOf(actempcont));

            discuen.setText("En dispositivo: "+String.valueOf(discuencont));
            ingcuen.setText("Ingresados: "+String.valueOf(ingcuencont));
            actcuen.setText("Actualizados: "+String.valueOf(actcuencont));

            distico.setText("En dispositivo: "+String.valueOf(disticocont));
            ingtico.setText("Ingresados: "+String.valueOf(ingticocont));
            actico.setText("Actualizados: "+String.valueOf(acticocont));

            discob.setText("En dispositivo: "+String.valueOf(discobcont));
            ingcob.setText("Ingresados: "+String.valueOf(ingcobcont));
            actcob.setText("Actualizados: "+String.valueOf(actcobcont));

            discli.setText("En dispositivo: "+String.valueOf(disclicont));
            ingcli.setText("Ingresados: "+String.valueOf(ingclicont));
            actcli.setText("Actualizados: "+String.valueOf(actclicont));

            distinot.setText("En dispositivo: "+String.valueOf(distinotcont));
            ingtinot.setText("Ingresados: "+String.valueOf(ingtinotcont));
            actinot.setText("Actualizados: "+String.valueOf(actinotcont));

            disban.setText("En dispositivo: "+String.valueOf(disbancont));
            ingban.setText("Ingresados: "+String.valueOf(ingbancont));
            actban.setText("Actualizados: "+String.valueOf(actbancont));

            distitar.setText("En dispositivo: "+String.valueOf(distitarcont));
            ingtitar.setText("Ingresados: "+String.valueOf(ingtitarcont));
            actitar.setText("Actualizados: "+String.valueOf(actitarcont));

            disrec.setText("En dispositivo: "+String.valueOf(disreccont));
            ingrec.setText("Ingresados: "+String.valueOf(ingreccont));
            actrec.setText("Actualizados: "+String.valueOf(actreccont));
        }

        /**
         * Runs on the main thread for each publishProgress call and redraws every shown label from
         * the current counter fields, so tables not processed yet still read 0.
         */
        @Override
        protected void onProgressUpdate(Void... values) {
            dismo.setText("En dispositivo: "+String.valueOf(dismocont));
            ingmo.setText("Ingresados: "+String.valueOf(ingmocont));
            actmo.setText("Actualizados: "+String.valueOf(actmocont));

            disven.setText("En dispositivo: "+String.valueOf(disvencont));
            ingven.setText("Ingresados: "+String.valueOf(ingvencont));
            actven.setText("Actualizados: "+String.valueOf(actvencont));

            disemp.setText("En dispositivo: "+String.valueOf(disempcont));
            ingemp.setText("Ingresados: "+String.valueOf(ingempcont));
            actemp.setText("Actualizados: "+String.valueOf(actempcont));

            discuen.setText("En dispositivo: "+String.valueOf(discuencont));
            ingcuen.setText("Ingresados: "+String.valueOf(ingcuencont));
            actcuen.setText("Actualizados: "+String.valueOf(actcuencont));

            distico.setText("En dispositivo: "+String.valueOf(disticocont));
            ingtico.setText("Ingresados: "+String.valueOf(ingticocont));
            actico.setText("Actualizados: "+String.valueOf(acticocont));

            discob.setText("En dispositivo: "+String.valueOf(discobcont));
            ingcob.setText("Ingresados: "+String.valueOf(ingcobcont));
            actcob.setText("Actualizados: "+String.valueOf(actcobcont));

            discli.setText("En dispositivo: "+String.valueOf(disclicont));
            ingcli.setText("Ingresados: "+String.valueOf(ingclicont));
            actcli.setText("Actualizados: "+String.valueOf(actclicont));

            distinot.setText("En dispositivo: "+String.valueOf(distinotcont));
            ingtinot.setText("Ingresados: "+String.valueOf(ingtinotcont));
            actinot.setText("Actualizados: "+String.valueOf(actinotcont));

            disban.setText("En dispositivo: "+String.valueOf(disbancont));
            ingban.setText("Ingresados: "+String.valueOf(ingbancont));
            actban.setText("Actualizados: "+String.valueOf(actbancont));

            distitar.setText("En dispositivo: "+String.valueOf(distitarcont));
            ingtitar.setText("Ingresados: "+String.valueOf(ingtitarcont));
            actitar.setText("Actualizados: "+String.valueOf(actitarcont));

            disrec.setText("En dispositivo: "+String.valueOf(disreccont));
            ingrec.setText("Ingresados: "+String.valueOf(ingreccont));
            actrec.setText("Actualizados: "+String.valueOf(actreccont));
        }
    }

    /**
     * Releases the wake lock once the activity is destroyed, so the screen can dim and sleep
     * again.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        wakelock.release();
    }

    /**
     * Takes the lock again each time the activity comes to the foreground, after a release in
     * onSaveInstanceState.
     */
    @Override
    protected void onResume() {
        super.onResume();
        wakelock.acquire();
    }

    /**
     * Runs when the activity may be stopped, e.g. when another screen comes to the front. The lock
     * is released here, so the screen is not held on while the activity is in the background, and
     * onResume takes it again.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        wakelock.release();
    }

    /**
     * Releases the lock before finishing; nothing here cancels the Sincronizar task.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        wakelock.release();
        finish();
    }
}
