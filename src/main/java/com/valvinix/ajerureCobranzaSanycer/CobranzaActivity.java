/*
 * Drives the start of a collection: the operator fills collector, client, currency and
 * voucher-type codes, and each is looked up in local SQLite tables through AjerureSQLite. An empty
 * code opens a picker activity, and its result comes back through onActivityResult to be written
 * into the field and looked up again. The lookups fill shared fields (codcobE, codcliE/CODCLIENTE,
 * irpcli, codmoneda, codcomprobante) that GuardarCabecera later forwards, so they must have run
 * first. Two listeners fill lat/lon and a geocoded address. Saving checks the receipt number
 * against the collector's range, then either opens Pendiente or records a notification reason,
 * sent to the server when Main.CONEX is 1 and stored locally otherwise.
 */
package com.valvinix.ajerureCobranzaSanycer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CobranzaActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
	/**
	 * The text fields hold codes typed by the operator; each is replaced or cleared by its
	 * Consulta method after the lookup.
	 */
	private EditText codcli,codcob,moneda,codcomp;
	private TextView nomcli,ruc,direccion,dir,lat,lon,feccob,nomcob,user,telefono,nrorec;
	private TextView tipo;
	/**
	 * codmoneda and codcomprobante hold the table keys found by ConsultaMoneda and
	 * ConsultaComprobante, not the text shown to the operator.
	 */
	private String codmoneda,NroRecibo,sucursal,puntoventa,facinicio;
	/**
	 * codcobE and codcliE hold the internal keys of the collector and client, read from the lookup
	 * queries; they can differ from the numbers typed in codcob and codcli.
	 */
	public String codcobE,codcliE,rango1,rango2,irpcli,codcomprobante;
	/**
	 * Only NotificacionVenta uses this instance, for ConexionBD() and the CONEX flag.
	 */
	MainActivity Main = new MainActivity();
	LocationManager locationManager;
	/**
	 * CODCOBRADOR is the "coduser" extra from the launching intent, and it is passed on to
	 * Pendiente as "coduser".
	 */
	int conteo;public String CODCOBRADOR;
	public String CODLISTA,GPS_LONGITUD,GPS_LATITUD,CODUSUARIO,CODEMPRESA,CODNOTIFICACION,CODTIPONOTIFICACION,FECHANOTIFICACION,CODCLIENTE;
	public String codchofer, codruta,FECGRA;
	double longitudeGPS,latitudeGPS;
	Localizacion Local;
	/**
	 * Single-fix listener: it shows the coordinates and, once lat no longer reads "...", calls
	 * toggleGPSUpdates, which then takes its removeUpdates branch and stops this listener.
	 */
	private final LocationListener locationListenerGPS = new LocationListener() {
		public void onLocationChanged(Location location) {
			longitudeGPS = location.getLongitude();
			latitudeGPS = location.getLatitude();

			runOnUiThread(new Runnable() {
				public void run() {
					lon.setText(longitudeGPS+"");
					lat.setText(latitudeGPS+"");
				}
			});
			// "..." is the placeholder the rest of the class treats as "no value yet"; any real
			// coordinate makes this true.
			if(!lat.getText().toString().equals("...")){
				toggleGPSUpdates();
			}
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
		setContentView(R.layout.activity_cobranza);

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		codcob=findViewById(R.id.codcob);codcli=findViewById(R.id.codcli);
		moneda=findViewById(R.id.moneda);codcomp=findViewById(R.id.codcomp);
		dir=findViewById(R.id.dir);user=findViewById(R.id.user);
		lat=findViewById(R.id.lat);lon=findViewById(R.id.lon);
		feccob=findViewById(R.id.fecven);nomcob=findViewById(R.id.nomcob);
		nomcli=findViewById(R.id.nomcli);ruc=findViewById(R.id.ruc);
		direccion=findViewById(R.id.direccion);telefono=findViewById(R.id.telefono);
		nrorec=findViewById(R.id.nrorec);

		// Both extras must be present before the collector is pre-filled and looked up; with only
		// one of them the collector field is left for the operator.
		Bundle bundle=getIntent().getExtras();
		if(bundle.getString("coduser")!=null && bundle.getString("user")!=null){
			user.setText(bundle.getString("user"));
			CODCOBRADOR=bundle.getString("coduser");
			codcob.setText(CODCOBRADOR);
			ConsultaCobrador();
		}

		// Display date only, in day-month-year order; NotificacionVenta builds its own timestamps
		// when it saves.
		String fecha=new SimpleDateFormat("dd-MM-yyyy").format(new Date());
		// Runs while lat still holds its initial text, so if that is "..." this starts GPS updates
		// rather than stopping them.
		toggleGPSUpdates();
		// Default currency "GS" and voucher "11" are looked up at once, so codmoneda and
		// codcomprobante are set even if the operator never touches those fields.
		feccob.setText(fecha);moneda.setText("GS");ConsultaMoneda();
		// If codcli is still empty at this point, ConsultaCliente opens the client picker straight
		// away.
		codcomp.setText("11");ConsultaComprobante();ConsultaCliente();
		if(codcob.getText().toString().equals(""))codcob.requestFocus();else codcli.requestFocus();
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		// Enter re-runs the collector lookup; returning true consumes the key so it does not reach
		// the field as input.
		codcob.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				//If the keyevent is a key-down event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					ConsultaCobrador();
					return true;
				}
				return false;
			}
		});

		codcli.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				//If the keyevent is a key-down event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					ConsultaCliente();
					return true;
				}
				return false;
			}
		});

		// A tap also triggers the lookup, so tapping an empty client field opens the picker.
		codcli.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ConsultaCliente();
			}
		});

		moneda.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				//If the keyevent is a key-down event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					ConsultaMoneda();return true;
				}
				return false;
			}
		});

		codcomp.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				//If the keyevent is a key-down event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					// After the voucher lookup, focus moves to the currency field as the next
					// entry.
					ConsultaComprobante();moneda.requestFocus();return true;
				}
				return false;
			}
		});

		//Generar nro Recibo de Cobranza Referencial
		AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
		SQLiteDatabase bd = admin.getWritableDatabase();
		// The suggested receipt number is INICIOFACTURA plus one, e.g. 1500 gives "1501". If
		// CONFIGURACION has no row, nrorec keeps its layout text and NroRecibo stays null until
		// GuardarCabecera reads the field.
		Cursor cur=bd.rawQuery("SELECT INICIOFACTURA FROM CONFIGURACION",null);
		if (cur.moveToFirst()) {
			NroRecibo=String.valueOf(cur.getInt(0)+1);
			nrorec.setText(NroRecibo);
		}
	}

	@Override
	protected void onDestroy() {
		locationManager.removeUpdates(locationListenerGPS);
		if (Local != null) locationManager.removeUpdates(Local);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request codes match the pickers: 1 collector, 2 client, 3 currency, 4 voucher. Each
		// picker returns the chosen code in "datos". A cancelled picker leaves the field
		// unchanged.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				String dato = intent.getStringExtra("datos");
				codcob.setText(dato);ConsultaCobrador();
			}
		}
		if (requestCode == 2) {
			if (resultCode == RESULT_OK) {
				String dato = intent.getStringExtra("datos");
				codcli.setText(dato);ConsultaCliente();
			}
		}
		if (requestCode == 3) {
			if (resultCode == RESULT_OK) {
				String dato = intent.getStringExtra("datos");
				moneda.setText(dato);ConsultaMoneda();
			}
		}
		if (requestCode == 4) {
			if (resultCode == RESULT_OK) {
				String dato = intent.getStringExtra("datos");
				codcomp.setText(dato);ConsultaComprobante();
			}
		}
	}

	//PARA LA UBICACION
	public void toggleGPSUpdates() {
		// Two-state toggle keyed on the lat text: a real value stops updates, and the "..."
		// placeholder starts them.
		if(!lat.getText().toString().equals("...")){
			locationManager.removeUpdates(locationListenerGPS);
		} else {
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				// A grant for request 1000 reaches onRequestPermissionsResult, which calls
				// locationStart rather than coming back here.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1000);
				return;
			}
			// GPS only, at most one update every 5000 ms with no minimum distance, delivered to
			// locationListenerGPS.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					5000, 0,
					locationListenerGPS);
		}
	}

	//Propios
	public void ConsultaCobrador(){
		// An empty code opens CobradoresActivity with coduso 2 under request 1; otherwise the
		// typed text is looked up.
		if(codcob.getText().toString().equals("")){
			Intent ii=new Intent(this,CobradoresActivity.class);
			ii.putExtra("coduso", 2);
			startActivityForResult(ii, 1);
		}else {
			AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
			SQLiteDatabase bd = admin.getWritableDatabase();
			String codcobrador = codcob.getText().toString();
			// The typed text is compared with the trimmed NUMCOBRADOR, while column 0
			// (CODCOBRADOR) is what codcobE keeps for later queries such as controlRango.
			Cursor cur=bd.rawQuery("SELECT CODCOBRADOR, NUMCOBRADOR, RTRIM(DESCOBRADOR) AS DESCOBRADOR from COBRADOR where RTRIM(NUMCOBRADOR)=?", new String[]{codcobrador});
			if (cur.moveToFirst()) {
				codcobE=cur.getString(0);nomcob.setText(cur.getString(2));
				// Location tracking starts only once collector and client both resolved to names
				// (not "...") and both code fields are filled, whichever lookup finishes second.
				if(!nomcob.getText().toString().equals("...") && !nomcli.getText().toString().equals("...") && !codcli.getText().toString().equals("") && !codcob.getText().toString().equals("")){
					Toast.makeText(this, "Obteniendo Ubicación",Toast.LENGTH_SHORT).show();locationStart();
				}
			}else{codcob.setText("");nomcob.setText("...");
				Toast.makeText(this, "No existe Cobrador con el codigo ingresado",Toast.LENGTH_SHORT).show();
			}
			bd.close();
		}
	}

	public void ConsultaCliente(){
		if(codcli.getText().toString().equals("")){
			Intent ii=new Intent(this,ClientesActivity.class);
			ii.putExtra("coduso", 2);
			startActivityForResult(ii, 2);
		}else {
			AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
			SQLiteDatabase bd = admin.getWritableDatabase();
			String codcliente = codcli.getText().toString();
			// IFNULL on every text column keeps nulls out of the shown name. The same key goes
			// into CODCLIENTE and codcliE, and irpcli falls back to 0 when IRP is null.
			Cursor cur=bd.rawQuery("" +
					"   SELECT IFNULL(RTRIM(CLI.NOMBRE),'') AS NOMBRE, IFNULL(RTRIM(CLI.APELLIDO),'') AS APELLIDO, \n" +
					"IFNULL(RTRIM (CLI.RUC),'') AS RUC, \n" +
					"IFNULL(RTRIM(CLI.DIRECCION),'') AS DIRECCION, IFNULL (RTRIM(CLI.TELEFONO),'') AS TELEEFONO,\n" +
					"(CLI.CODCLIENTE) AS CODCLIENTE, IFNULL(CLI.IRP,0) AS IRP \n" +
					"from CLIENTES CLI\n" +
					"where RTRIM(CLI.NUMCLIENTE) = ?", new String[]{codcliente});
			if (cur.moveToFirst()) {
				nomcli.setText(cur.getString(0) + " " + cur.getString(1));
				CODCLIENTE=codcliE=cur.getString(5);
				irpcli=cur.getString(6);
			}else{codcli.setText("");nomcli.setText("...");CODCLIENTE=codcliE=null;
				Toast.makeText(this, "No existe Cliente con el codigo ingresado",Toast.LENGTH_SHORT).show();
			}

			String tienedolares="",tieneguaranies="";
			// Lists the distinct currencies of this client's sales that still have an installment
			// balance above zero; the loop below turns codes "9" and "7" into the tienedolares and
			// tieneguaranies flags.
			Cursor cur2=bd.rawQuery("SELECT DISTINCT V.CODMONEDA FROM VENTAS V JOIN FACTURACOBRAR FC ON V.CODVENTA = FC.CODVENTA WHERE CODCLIENTE = "+ CODCLIENTE +" AND FC.SALDOCUOTA > 0 ",null);
			while (cur2.moveToNext()){
				if(cur2.getString(0).equals("9")){tienedolares="1";}else{if(cur2.getString(0).equals("7"))tieneguaranies="1";}
			}
			cur2.close();cur.close();bd.close();
			// With both flags the operator must choose DL or GS in a dialog that cannot be
			// dismissed. With only "9" present, DL is picked without asking. Otherwise the
			// currency field is left as it was.
			if(tienedolares.equals("1") && tieneguaranies.equals("1")){
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setIcon(android.R.drawable.ic_menu_help);
				alertDialogBuilder.setCancelable(false);
				alertDialogBuilder.setMessage("Haga click en Aceptar para realizar la cobranza en Dolares \n sino, haga click en Cancelar para realizar la cobranza en Guaranies");
				alertDialogBuilder.setPositiveButton("Aceptar",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						moneda.setText("DL");
						ConsultaMoneda();
					}
				});
				alertDialogBuilder.setNegativeButton("Cancelar",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						moneda.setText("GS");
						ConsultaMoneda();
					}
				});
				alertDialogBuilder.show();

			}else if(tienedolares.equals("1") && tieneguaranies.equals("")){moneda.setText("DL");ConsultaMoneda();}

			// Hides the keyboard after the lookup so the result and any dialog are not covered.
			InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(codcli.getWindowToken(),0);
		}
	}

	public void ConsultaMoneda(){
		if(moneda.getText().toString().equals("")){
			Intent ii=new Intent(this,MonedaActivity.class);
			ii.putExtra("coduso", 2);
			startActivityForResult(ii, 3);
		}else {
			AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
			SQLiteDatabase bd = admin.getWritableDatabase();
			// Spaces are removed, and the code may match either NUMMONEDA or DESMONEDA. On success
			// the field shows the description, so running the lookup again on the shown text finds
			// the same row.
			String codmon = moneda.getText().toString().replace(" ","");
			Cursor cur=bd.rawQuery(" SELECT CODMONEDA, RTRIM(NUMMONEDA), RTRIM(DESMONEDA) FROM MONEDA WHERE (RTRIM(NUMMONEDA) = ? OR RTRIM(DESMONEDA) = ?) AND CODEMPRESA = 1", new String[]{codmon, codmon});
			if (cur.moveToFirst()) {
				moneda.setText(cur.getString(2));
				codmoneda=cur.getString(0);
			}else{moneda.setText("");
				Toast.makeText(this, "No existe Moneda con el codigo ingresado",Toast.LENGTH_SHORT).show();
			}
			bd.close();
		}
	}

	public void ConsultaComprobante(){
		if(codcomp.getText().toString().equals("")){
			Intent ii=new Intent(this,ComprobanteActivity.class);
			ii.putExtra("coduso", 2);
			startActivityForResult(ii, 4);
		}else {
			AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
			SQLiteDatabase bd = admin.getWritableDatabase();
			String codcomprob = codcomp.getText().toString();
			// Matches only the trimmed NUMTIPOCOMPRO under company 1; on success the field shows
			// that trimmed number and codcomprobante gets the table key.
			Cursor cur=bd.rawQuery(" SELECT CODCOMPROBANTE, RTRIM(NUMTIPOCOMPRO), RTRIM(DESCOMPROBANTE) FROM TIPOCOMPROBANTE WHERE RTRIM(NUMTIPOCOMPRO) = ? AND CODEMPRESA = 1", new String[]{codcomprob});
			if (cur.moveToFirst()) {
				codcomp.setText(cur.getString(1));
				codcomprobante=cur.getString(0);
			}else{codcomp.setText("");
				Toast.makeText(this, "No existe Comprobante con el codigo ingresado",Toast.LENGTH_SHORT).show();
			}
			bd.close();
		}
	}

	/**
	 * Takes a View, so it runs as a click handler. It reads the range rows for codcobE, which
	 * ConsultaCobrador must have set.
	 */
	public void controlRango(View view){
		AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
		SQLiteDatabase bd = admin.getWritableDatabase();
		Cursor cur = bd.rawQuery("SELECT RANGO1, RANGO2 FROM NUMERORECIBO WHERE CODCOBRADOR = " + codcobE, null);
		if (cur.moveToFirst()) {
			rango1 = cur.getString(0);
			rango2 = cur.getString(1);
		}
		cur.close();

		//INICIO DE RUTINA PARA VALIDAR EL NRO DE RECIBO
		String nrrecibo = null;
		// Looks for an existing collection with the same receipt number, compared as typed without
		// trimming.
		Cursor cur2 = bd.rawQuery("SELECT RTRIM(NUMCOMPROBANTE) FROM COBRANZAS WHERE NUMCOMPROBANTE = ?", new String[]{nrorec.getText().toString()});
		if (cur2.moveToFirst()) {
			nrrecibo = cur2.getString(0);
		}
		cur2.close();bd.close();
		admin.close();

		if (rango2 == null || nrorec.getText().toString().trim().equals("")) {
			Toast.makeText(this, "Hay parametros vacios", Toast.LENGTH_SHORT).show();
			return;
		}
		// Only the upper bound RANGO2 is compared, as integers. With RANGO2 "2000": "2000" shows
		// the last-number notice, "2001" shows the out-of-range toast, a stored "1999" asks for
		// confirmation, and a new "1999" saves at once.
		if (nrorec.getText().toString().trim().equals(rango2.trim())){

			//Nro Final del Rango
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setIcon(android.R.drawable.ic_menu_help);
			alertDialogBuilder.setMessage("el nro "+nrorec.getText().toString()+" es el ultimo nro del rango de comprobante");
			alertDialogBuilder.setPositiveButton("Aceptar",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					GuardarCabecera();
				}
			});alertDialogBuilder.show();

		}else{

			if (Integer.parseInt(nrorec.getText().toString().trim()) > Integer.parseInt(rango2.trim())) {
				Toast.makeText(this, "El nro de Recibo es mayor al rango permitido", Toast.LENGTH_LONG).show();
			}else{
				if (nrrecibo != null) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
					alertDialogBuilder.setMessage("EL recibo nro " + nrrecibo + " ya esta cargado en el telefono, ¿Desea Continuar?");
					alertDialogBuilder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							GuardarCabecera();
						}
					});
					alertDialogBuilder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});alertDialogBuilder.show();

				} else {
					if (Integer.parseInt(nrorec.getText().toString().trim()) < Integer.parseInt(rango2.trim())) {
						GuardarCabecera();
					}
				}
			}
		}
	}

	/**
	 * Both code fields must be non-empty. The operator then says whether the collection was made:
	 * yes goes on to Pendiente, and no records a notification reason instead.
	 */
	public void GuardarCabecera(){
		if (codcli.getText().toString().equals("") || codcob.getText().toString().equals("") ){
			Toast.makeText(this, "Hay parametros vacios", Toast.LENGTH_SHORT).show();
		} else {

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setIcon(android.R.drawable.ic_menu_help);
			alertDialogBuilder.setMessage("Pudo realizar la Cobranza ?");
			alertDialogBuilder.setPositiveButton("SI",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent ii=new Intent(CobranzaActivity.this,Pendiente.class);
					// Re-read here so a receipt number edited after the suggestion is the one
					// passed on.
					NroRecibo=nrorec.getText().toString();

					ii.putExtra("codcobE", codcobE);ii.putExtra("codcliE", codcliE);
					ii.putExtra("nomcob", nomcob.getText().toString());ii.putExtra("nomcli", nomcli.getText().toString());
					ii.putExtra("feccob", feccob.getText().toString());ii.putExtra("LAT", lat.getText().toString());
					ii.putExtra("LON", lon.getText().toString());ii.putExtra("Nrorecibo", NroRecibo);
					ii.putExtra("user", user.getText().toString());
					ii.putExtra("coduser", CODCOBRADOR);
					ii.putExtra("codcomprobante", codcomprobante);
					ii.putExtra("moneda", codmoneda);
					// "modificar" "0" plus the looked-up keys tell Pendiente this is a new
					// collection; finish() removes this screen from the back stack.
					ii.putExtra("modificar","0");
					ii.putExtra("IRPcliente",irpcli);
					startActivity(ii);
					finish();
				}
			});
			alertDialogBuilder.setNegativeButton("NO",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					NotificacionVenta();
				}
			});alertDialogBuilder.show();
		}
	}

	/**
	 * Builds a pick list of notification types and, on a choice, saves one NOTIFICACIONVENTA row.
	 */
	private void NotificacionVenta() {
		AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
		SQLiteDatabase bd = admin.getWritableDatabase();
		Cursor cur = bd.rawQuery("SELECT count(CODTIPONOTIFICACION) FROM TIPONOTIFICACION",null);
		cur.moveToFirst();
		//deberá tomar el total y utilizarla como array de carga.
		final CharSequence[] items = new CharSequence[cur.getInt(0)];
		conteo=0;
		Cursor cur2=bd.rawQuery("select RTRIM(NUMTIPONOTIFICACION), RTRIM(DESTIPONOTIFICACION) from TIPONOTIFICACION",null);
		for(;cur2.moveToNext();conteo++){
			// Each entry reads "NUM | DES"; the click handler below parses the number back out of
			// this format.
			items[conteo]= cur2.getString(0)+" | "+cur2.getString(1);
		}
		bd.close();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Seleccione el motivo:")
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Keeps the text before " |": for "3 | X", '|' sits at index 2 and
						// subSequence(0, 1) gives "3", dropping the space. Setting n to the length
						// ends the loop at the first '|'.
						for (int n = 0;n < items[which].length() ;n++ ) {
							if (items[which].charAt(n) == '|') {
								CODTIPONOTIFICACION = (String) items[which].subSequence(0, n - 1);
								n = items[which].length();
							}
						}
						AjerureSQLite admin = new AjerureSQLite(getApplicationContext());
						SQLiteDatabase bd = admin.getWritableDatabase();
						ContentValues registro = new ContentValues();

						// User and company are fixed at "1". The coordinates are taken as the
						// label text, which may still be the "..." placeholder.
						CODUSUARIO="1";CODEMPRESA="1";GPS_LATITUD=lat.getText().toString();GPS_LONGITUD=lon.getText().toString();
						// FECGRA carries date and time. ConexionBD() is called before CONEX is
						// read, and the branch below depends on the flag it leaves.
						FECGRA=new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());Main.ConexionBD();
						if(Main.CONEX==1)
						{
							//Servidor
							try {
								Connection con = Main.ConexionBD();
								Statement st = con.createStatement();
								// The new code is the server maximum plus one, e.g. MAXCOD "41"
								// gives "42", so local and server rows share a code.
								ResultSet rs = st.executeQuery("select max(CODNOTIFICACION) as MAXCOD from NOTIFICACIONVENTA");
								if (rs.next()) {
									CODNOTIFICACION=String.valueOf(rs.getInt("MAXCOD")+1);

									//Local
									registro.put("CODNOTIFICACION", CODNOTIFICACION);
									registro.put("CODTIPONOTIFICACION", CODTIPONOTIFICACION);
									registro.put("CODCOBRADOR", codcobE);
									registro.put("CODCLIENTE", CODCLIENTE);
									registro.put("CODUSUARIO", CODUSUARIO);
									registro.put("CODEMPRESA", CODEMPRESA);
									registro.put("GPS_LATITUD", GPS_LATITUD);
									registro.put("GPS_LONGITUD", GPS_LONGITUD);
									registro.put("FECGRA", FECGRA);
									registro.put("ENVIADO", "0");
									// The local row is written first with ENVIADO "0", so if the
									// server insert throws, it stays marked as not sent.
									bd.insert("NOTIFICACIONVENTA", null, registro);

									//Servidor
									FECHANOTIFICACION=new SimpleDateFormat("dd-MM-yyyy").format(new Date());
									PreparedStatement pst = Main.ConexionBD().prepareStatement("INSERT INTO NOTIFICACIONVENTA " +
											"(CODNOTIFICACION," +
											"CODTIPONOTIFICACION," +
											"CODCOBRADOR," +
											"CODCLIENTE," +
											"CODUSUARIO," +
											"CODEMPRESA," +
											"GPS_LATITUD," +
											"GPS_LONGITUD," +
											"FECGRA," +
											"FECHANOTIFICACION) " +
											"VALUES (?,?,?,?,?,?,?,?,?,?)");
									pst.setString(1, CODNOTIFICACION);
									pst.setString(2, CODTIPONOTIFICACION);
									pst.setString(3, codcobE);
									pst.setString(4, CODCLIENTE);
									pst.setString(5, CODUSUARIO);
									pst.setString(6, CODEMPRESA);
									pst.setString(7, GPS_LATITUD);
									pst.setString(8, GPS_LONGITUD);
									pst.setString(9, FECGRA);
									pst.setString(10, FECHANOTIFICACION);
									pst.execute();

									ContentValues registro2 = new ContentValues();
									registro2.put("ENVIADO", "1");
									registro2.put("FECHANOTIFICACION", FECHANOTIFICACION);
									// Only after the server insert succeeds is the local row
									// marked ENVIADO "1" and given its FECHANOTIFICACION.
									bd.update("NOTIFICACIONVENTA", registro2, "CODNOTIFICACION=" + CODNOTIFICACION, null);

									Toast.makeText(getApplicationContext(), "GUARDADO Y ENVIADO !", Toast.LENGTH_SHORT).show();
								}
							} catch (SQLException e) {
								Toast.makeText(getApplicationContext(), "NO SE PUDO ENVIAR, INTENTELO DE NUEVO !", Toast.LENGTH_SHORT).show();
							}
						} else {
							//Local
							Cursor cur3= bd.rawQuery("select max(CODNOTIFICACION) as ultimo from NOTIFICACIONVENTA",null);
							if (cur3.moveToFirst()) {
								CODNOTIFICACION = String.valueOf(cur3.getInt(0) + 1);
							}
							registro.put("CODNOTIFICACION", CODNOTIFICACION);
							registro.put("CODTIPONOTIFICACION", CODTIPONOTIFICACION);
							registro.put("CODCOBRADOR", codcobE);
							registro.put("CODCLIENTE", CODCLIENTE);
							registro.put("CODUSUARIO", CODUSUARIO);
							registro.put("CODEMPRESA", CODEMPRESA);
							registro.put("GPS_LATITUD", GPS_LATITUD);
							registro.put("GPS_LONGITUD", GPS_LONGITUD);
							registro.put("FECGRA", FECGRA);
							registro.put("ENVIADO", "0");
							bd.insert("NOTIFICACIONVENTA", null, registro);
							Toast.makeText(getApplicationContext(), "GUARDADO INTERNAMENTE, SE ENVIARA DESPUES !", Toast.LENGTH_SHORT).show();
						}
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	//para obtner la direccion de ubicacion desde la latitud y longitud obtenida
	/* Aqui empieza la Clase Localizacion */
	public class Localizacion implements LocationListener {
		CobranzaActivity cobranzaActivity;

		/**
		 * cobranzaActivity must be set through setCobranzaActivity before updates arrive, because
		 * onLocationChanged calls it.
		 */
		public CobranzaActivity getCobranzaActivity() {
			return cobranzaActivity;
		}

		public void setCobranzaActivity(CobranzaActivity cobranzaActivity) {
			this.cobranzaActivity = cobranzaActivity;
		}

		@Override
		public void onLocationChanged(Location loc) {
			// Este metodo se ejecuta cada vez que el GPS recibe nuevas coordenadas
			// debido a la deteccion de un cambio de ubicacion
			lat.setText("" + loc.getLatitude());
			lon.setText("" + loc.getLongitude());
			// Obtenemos la direccion de la calle a partir de la latitud y la longitud
			this.cobranzaActivity.setLocation(loc);
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Status changes are only logged; they do not change the screen.
			if (status == android.location.LocationProvider.OUT_OF_SERVICE) {
				Log.d("debug", "LocationProvider.OUT_OF_SERVICE");
			} else if (status == android.location.LocationProvider.TEMPORARILY_UNAVAILABLE) {
				Log.d("debug", "LocationProvider.TEMPORARILY_UNAVAILABLE");
			} else if (status == android.location.LocationProvider.AVAILABLE) {
				Log.d("debug", "LocationProvider.AVAILABLE");
			}
		}
	}/* Fin de la Clase Localizacion */

	/**
	 * A disabled GPS provider opens the location settings screen without waiting for the result,
	 * and registration still goes ahead below.
	 */
	public void locationStart() {
		LocationManager mlocManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		if (Local == null) Local = new Localizacion();
		Local.setCobranzaActivity(this);
		final boolean gpsEnabled = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!gpsEnabled) {
			Intent settingsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(settingsIntent);
		}

		// Permission is requested under code 1000, and a grant calls this method again through
		// onRequestPermissionsResult.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1000);
			return;
		}
		// The same listener takes network and GPS fixes with no time or distance limits, until
		// onDestroy removes it.
		mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, Local);
		mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, Local);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Code 1000 is used by both toggleGPSUpdates and locationStart, and a grant always leads
		// to locationStart.
		if (requestCode == 1000) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				locationStart();
			}
		}
	}

	/**
	 * Fills dir with the first address line of the first geocoder result.
	 */
	@SuppressLint("NewApi")
	public void setLocation(Location loc) {
		//Obtener la direccion de la calle a partir de la latitud y la longitud
		if (loc.getLatitude() != 0.0 && loc.getLongitude() != 0.0) {
			try {
				Geocoder geocoder = new Geocoder(this, Locale.getDefault());
				List<Address> list = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
				if (!list.isEmpty()) {
					Address DirCalle = list.get(0);
					dir.setText(DirCalle.getAddressLine(0));
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


}
