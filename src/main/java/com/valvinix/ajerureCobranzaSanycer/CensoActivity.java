/*
 * Records where a client is located. Location updates start as the screen is created, and every
 * fix overwrites the lat and lon labels. A client number is resolved either by pressing Enter in
 * codcli or through ClientesActivity (request 2), and ConsultaCliente stores the matching internal
 * key in CODCLIENTE for Guardar to read. Guardar refuses to run until both a client and a fix
 * exist. It then writes the local row, tries the server update, and finishes with RESULT_OK after
 * any of its three outcome toasts. onDestroy removes the listener that locationStart registered.
 */
package com.valvinix.ajerureCobranzaSanycer;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Censo de clientes: se elige un cliente (escrito o con ClientesActivity) y se guarda la ubicacion
 * del telefono en CLIENTES.GPS_LATITUD, GPS_LONGITUD y FECGRACENSO, en la base local y, si
 * MainActivity.ConexionBD conecta, tambien en el servidor.
 */
public class CensoActivity extends AppCompatActivity {

    private EditText codcli;
    private TextView nomcli, lat, lon;
    /**
     * Internal key of the client found by ConsultaCliente, not the number typed in codcli. It is
     * null until a lookup succeeds and again after one fails, and Guardar checks for that.
     */
    public String CODCLIENTE;
    /**
     * Used in Guardar only, for ConexionBD and the CONEX flag it leaves behind.
     */
    MainActivity Main = new MainActivity();
    LocationManager locationManager;

    //cada nueva posicion se muestra en lat y lon ("..." mientras no hay ninguna)
    private final LocationListener locationListener = new LocationListener() {
        // Guardar stores exactly this text, so the saved coordinates carry whatever digits the
        // double prints, e.g. -25.2637.
        public void onLocationChanged(Location location) {
            lat.setText(location.getLatitude() + "");
            lon.setText(location.getLongitude() + "");
        }

        public void onProviderDisabled(String provider) {

        }

        public void onProviderEnabled(String provider) {

        }

        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_censo);

        nomcli = findViewById(R.id.nomcli);
        codcli = findViewById(R.id.codcli);
        lat = findViewById(R.id.lat);
        lon = findViewById(R.id.lon);

        // Returning true consumes Enter on key down, so the field does not act on it as well.
        // Every other key, and the key-up of Enter, returns false and is handled normally.
        codcli.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    ConsultaCliente(v);
                    return true;
                }
                return false;
            }
        });

        // Has to be set before locationStart runs, and onDestroy uses it again.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Toast.makeText(this, "Obteniendo Ubicación", Toast.LENGTH_SHORT).show();
        locationStart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        //2: cliente elegido en ClientesActivity
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                String dato = intent.getStringExtra("datos");
                codcli.setText(dato);
                ConsultaCliente(codcli);
            }
        }
    }

    //PARA LA UBICACION
    public void locationStart() {
        // With GPS off, the settings screen opens but the method carries on and still registers
        // whichever providers the device has.
        final boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsEnabled) {
            Intent settingsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(settingsIntent);
        }
        // Without either permission it asks for fine location under code 1000 and returns.
        // onRequestPermissionsResult calls this method again once the permission is granted, so
        // the GPS settings check can run twice.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1000);
            return;
        }
        //red y GPS, solo los que el telefono tiene
        for (String proveedor : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            // Asking for updates from a provider the device lacks throws, so only listed providers
            // are used. Zero time and zero distance deliver every update.
            if (locationManager.getAllProviders().contains(proveedor)) {
                locationManager.requestLocationUpdates(proveedor, 0, 0, locationListener);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1000) {
            // A denied or cancelled request (empty grantResults) leaves the screen without fixes,
            // and Guardar keeps stopping at its location check.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                locationStart();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops fixes from reaching the labels once the screen is gone.
        locationManager.removeUpdates(locationListener);
        super.onDestroy();
    }

    //Sin codigo abre la lista de clientes; con codigo busca el cliente
    public void ConsultaCliente(View view) {
        // With the field empty, the picker opens with coduso 2 so that it returns the chosen
        // number. onActivityResult then fills the field and calls back here with a non-empty
        // value.
        if (codcli.getText().toString().equals("")) {
            Intent ii = new Intent(this, ClientesActivity.class);
            ii.putExtra("coduso", 2);
            startActivityForResult(ii, 2);
        } else {
            AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
            SQLiteDatabase bd = admin.getWritableDatabase();
            // Only the stored NUMCLIENTE is trimmed, not the typed text, so " 100" finds nothing.
            // IFNULL turns a missing name part into an empty string, so NOMBRE ANA with no
            // APELLIDO shows "ANA ".
            Cursor cur = bd.rawQuery("SELECT IFNULL(RTRIM(NOMBRE),'') AS NOMBRE, IFNULL(RTRIM(APELLIDO),'') AS APELLIDO, CODCLIENTE " +
                    "FROM CLIENTES WHERE RTRIM(NUMCLIENTE) = ?", new String[]{codcli.getText().toString()});
            if (cur.moveToFirst()) {
                nomcli.setText(cur.getString(0) + " " + cur.getString(1));
                CODCLIENTE = cur.getString(2);
            } else {
                // Clearing both the field and CODCLIENTE on a miss makes a later Guardar stop at
                // the empty-parameter check.
                codcli.setText("");
                nomcli.setText("...");
                CODCLIENTE = null;
                Toast.makeText(this, "No existe Cliente con el codigo ingresado", Toast.LENGTH_SHORT).show();
            }
            cur.close();
            bd.close();
        }
    }

    //Guarda la ubicacion del cliente en la base local y en el servidor
    public void Guardar(View view) {
        // The text is checked as well as the key, because the field can be emptied after a
        // successful lookup.
        if (CODCLIENTE == null || codcli.getText().toString().equals("")) {
            Toast.makeText(this, "Hay parametros vacios", Toast.LENGTH_SHORT).show();
            return;
        }
        if (lat.getText().toString().equals("...") || lon.getText().toString().equals("...")) {
            Toast.makeText(this, "Todavia no se obtuvo la ubicación, espere un momento", Toast.LENGTH_SHORT).show();
            return;
        }
        String GPS_LATITUD = lat.getText().toString();
        String GPS_LONGITUD = lon.getText().toString();
        // Day-first date with a 24-hour time, taken from the phone's clock and default time zone.
        // The same string goes to both databases.
        String FECGRACENSO = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());

        //Local
        AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
        SQLiteDatabase bd = admin.getWritableDatabase();
        ContentValues registro = new ContentValues();
        registro.put("GPS_LATITUD", GPS_LATITUD);
        registro.put("GPS_LONGITUD", GPS_LONGITUD);
        registro.put("FECGRACENSO", FECGRACENSO);
        // The row is matched by internal key. If no row matches, nothing is written and no error
        // is raised.
        bd.update("CLIENTES", registro, "CODCLIENTE = ?", new String[]{CODCLIENTE});
        bd.close();

        //Servidor
        Connection con = Main.ConexionBD();
        if (Main.CONEX == 1) {
            try {
                PreparedStatement pst = con.prepareStatement("UPDATE CLIENTES SET GPS_LATITUD = ?, GPS_LONGITUD = ?, FECGRACENSO = ? WHERE CODCLIENTE = ?");
                pst.setString(1, GPS_LATITUD);
                pst.setString(2, GPS_LONGITUD);
                pst.setString(3, FECGRACENSO);
                pst.setString(4, CODCLIENTE);
                pst.execute();
                pst.close();
                con.close();
                Toast.makeText(getApplicationContext(), "GUARDADO Y ENVIADO !", Toast.LENGTH_SHORT).show();
            } catch (SQLException e) {
                // The local update is already written at this point, so a failed send leaves the
                // device holding coordinates the server lacks.
                Toast.makeText(getApplicationContext(), "GUARDADO INTERNAMENTE, NO SE PUDO ENVIAR !", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), "GUARDADO INTERNAMENTE, SIN CONEXION AL SERVIDOR !", Toast.LENGTH_SHORT).show();
        }
        // RESULT_OK is set whatever the server outcome, so the caller cannot tell from the result
        // whether the server got the update.
        setResult(RESULT_OK);
        finish();
    }
}
