/*
 * Started service that sends one collection record to the remote SQL database and marks it as sent
 * locally. onStartCommand takes the query text and the collection code from the intent, launches
 * EnviarTask and calls stopSelf right away, while the task keeps running on its own thread. The
 * task runs the query over a connection from MainActivity.ConexionBD and reads MAXCOD from the
 * result. When MAXCOD is positive, it sets ENVIADO = 1 on the matching COBRANZAS row in SQLite,
 * and the outcome is shown as a toast.
 */
package com.valvinix.ajerureCobranzaSanycer;

import android.animation.ObjectAnimator;
import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class EnviarCobranzaService extends Service {
    String mensaje_cheque = "";
    /**
     * Set in onStartCommand and read later by the background task, so a second start before the
     * first task finishes replaces it.
     */
    String codcobranza;
    public EnviarCobranzaService() {
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("servicioCobranza: ","Sevicio Creado");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //recibir datos que envía la actividad
        String sql = intent.getStringExtra("sqlCobranza");
        codcobranza = intent.getStringExtra("codCobranza");
        enviarCobranza(sql);

        stopSelf();
        // With START_NOT_STICKY, the system does not recreate the service if its process is
        // killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    public void enviarCobranza(String sql) {
        new EnviarTask().execute(sql);
    }

    private class EnviarTask extends AsyncTask<String, Void, Void> {
        String mensaje;
        String CODVENTAFINAL = "";
        private ObjectAnimator anim;
        MainActivity Main = new MainActivity();
        private ProgressBar miprogress;

        @Override
        protected Void doInBackground(String... sql) {
            try {
                Connection conexion = Main.ConexionBD();
                // Only CONEX == 1 is treated as a live connection. Any other value leaves the
                // record unsent and shows a send-later message.
                if(Main.CONEX == 1){
                    Statement st = conexion.createStatement();
                    ResultSet rs = st.executeQuery(sql[0]);
                    // If the query returns no row, mensaje keeps the text set in onPreExecute.
                    if (rs.next()) {
                        CODVENTAFINAL = rs.getString("MAXCOD");
                        // Integer.parseInt throws NumberFormatException for a null or non-numeric
                        // MAXCOD, and the SQLException handler below does not catch that.
                        if(Integer.parseInt(CODVENTAFINAL) > 0){
                            mensaje = "COBRANZA ENVIADA";

                            AjerureSQLite ajerureSQLite = new AjerureSQLite(getApplicationContext());
                            final SQLiteDatabase db = ajerureSQLite.getWritableDatabase();
                            db.execSQL("UPDATE COBRANZAS SET ENVIADO = 1 WHERE CODCOBRANZA = ?", new Object[]{codcobranza});
                            db.close();
                            ajerureSQLite.close();
                        }else{
                            mensaje = "No se ha podido Enviar ";
                        }
                    }
                    rs.close();
                    st.close();
                    conexion.close();
                }else{
                    mensaje = "Se enviara despues, No se encuentra Conexión";
                }
            } catch (SQLException se) {
                Log.e("venta: ", se.toString());
                mensaje = "No se ha podido Enviar ";
            }
            return null;
        }

        @Override

        protected void onPreExecute() {
            super.onPreExecute();
            mensaje = "Enviando Cobranza...";
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            // Runs on the main thread after doInBackground and shows whichever message the
            // background step left.
            Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_LONG).show();
            cancel(true);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

}
