/*
 * Shows and edits the app's licence state and its web-service connection settings, all kept in
 * MyPreferences, and sayInfo redraws every label and button from those stored values after each
 * change. To register a licence, the user scans a QR code with an external scanner app;
 * onActivityResult passes the code to callWS. callWS runs a SOAP call on a worker thread and posts
 * the reply string to handler h, which parses its "licreg.status" on the UI thread. Settings can
 * also be imported from a scanned QR JSON or exported as one. onCreate must run first, because it
 * binds the views and creates h, and every other method depends on both.
 */
package com.priritix.mobitrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class LicenseManager extends Activity {

	/**
	 * Same object as the activity; anonymous listeners and worker threads use it because `this`
	 * inside them is the inner class.
	 */
	public Context cont;

	public TextView mlCurrent;
	public TextView mlDateReActivation;
	public TextView mlOrganization;	
	
	public TextView twAppID; 
	public TextView twDevID;

	public Switch   swManualSettings;
	public Button   wsURL;
	public Button   wsPort;
	public Button   wsWebService;
	public Button   wsUsername;
	public Button   wsPassword;

	public Button   btScanReg;
	public Button   btScanSet;
	public Button   btExpSet;

	/**
	 * newPass holds the first password entry until the confirmation dialog compares against it;
	 * newPassConf is scratch text shared by every input dialog below.
	 */
	public String newPass="";
	public String newPassConf="";
	/**
	 * Created in onCreate on the main thread, so worker threads from callWS and cl can post
	 * results back to the UI; those methods need it assigned first.
	 */
	Handler h;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.license);
		setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		cont = this;

		// main
		mlCurrent      = (TextView) findViewById(R.id.mlCurrent);
		mlDateReActivation = (TextView) findViewById(R.id.mlDateReActivation);
		mlOrganization = (TextView) findViewById(R.id.mlOrganization);

		twAppID        = (TextView) findViewById(R.id.twAppID);
		twDevID        = (TextView) findViewById(R.id.twDevID);

		// setup
        swManualSettings = (Switch) findViewById(R.id.swManualSettings);
		// The flag is applied before the listener is attached, so this initial setChecked does not
		// trigger a write back to preferences.
		boolean flgmanual        = (new MyPreferences()).getBoolean(cont,  "inetsettingsmanual", false);

		swManualSettings.setChecked(flgmanual);
		swManualSettings.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				(new MyPreferences()).setBoolean(cont,  "inetsettingsmanual", checked);
				// sayInfo rereads the flag just saved and enables or disables the manual settings
				// buttons to match.
				sayInfo();
			}
		});

		wsURL          = (Button) findViewById(R.id.wsBtnURL);
		wsPort         = (Button) findViewById(R.id.wsBtnPort);
		wsWebService   = (Button) findViewById(R.id.wsBtnWebService);
		wsUsername     = (Button) findViewById(R.id.wsBtnUsername);
		wsPassword     = (Button) findViewById(R.id.wsBtnPassword);
			
		btScanReg   = (Button) findViewById(R.id.mlBtnReg);
		btScanSet   = (Button) findViewById(R.id.mlBtnSet);
		btExpSet    = (Button) findViewById(R.id.mlBtnExtSet);

        // Needs every view above bound, since it writes text and enabled state into all of them.
        sayInfo();

		// define handler
		h = new Handler() {
			@Override
			public void handleMessage(Message msg) 
			{
				JSONObject jsonGot = null;
				JSONObject licreg = null;
				switch (msg.what) 
				{
				// For a register/release reply, status 0 means success and triggers a licence
				// refresh, status 2 is ignored, and any other status shows the raw reply.
				case 0:
					String SvcError0 = (String) msg.obj;
					try {
						// An "Error" string from callWS is not JSON, so this throws JSONException,
						// which is printed, and no toast appears.
						jsonGot = new JSONObject(SvcError0);
						if (!jsonGot.isNull("licreg"))
						{
							licreg = jsonGot.getJSONObject("licreg");	
							if (!licreg.isNull("status"))
							{
								int status = Integer.parseInt(licreg.getString("status"));
								switch (status) {
								case 0:
									// getLicInfo checks the licence on the UI thread, and cl
									// repeats the check on a worker thread, then posts what 3 so
									// sayInfo redraws.
									getLicInfo(); // запросим информацию о лицензии
									cl();
									break;

								case 2:

									break;
								default:
									sa(SvcError0);
									break;
								}
							}
						}


					}catch (JSONException e) {
						e.printStackTrace();
					}
					break;

				// For a licence info reply, status 2 stores the licence id, activation date and
				// organisation, and status 1 clears them to "" and 0, which sayInfo shows as
				// dashes.
				case 2:
					String SvcError = (String) msg.obj;
					try {
						jsonGot = new JSONObject(SvcError);
						if (!jsonGot.isNull("licreg"))
						{
							licreg = jsonGot.getJSONObject("licreg");
							if (!licreg.isNull("status"))
							{
								int status = Integer.parseInt(licreg.getString("status"));
								switch (status) {
								case 2:
									String licid              = licreg.getString("licid").trim();
									// Stored as a long; sayInfo treats 0 as no activation date.
									long   licactivated       = (new DateBuilder()).stringToLong(licreg.getString("licdate"));
									String licorg             = licreg.getString("licorganization").trim();
									(new MyPreferences()).setString(cont,   "license", licid);
									(new MyPreferences()).setLong(cont,     "licactivated", licactivated);
									(new MyPreferences()).setString(cont,   "licorganization", licorg);
									// The toast shows the date as its raw long value, not the
									// readable form.
									sa(licid+"\n"+licactivated+"\n"+licorg);
									sayInfo();
									break;
								case 1:
									(new MyPreferences()).setString(cont,   "license", "");
									(new MyPreferences()).setLong(cont,     "licactivated", 0L);
									(new MyPreferences()).setString(cont,   "licorganization", "");
									sayInfo();
									break;
								default:
									sa(SvcError);
									break;
								}
							}
						}


					} catch (JSONException e) {
						e.printStackTrace();
					}

					break;
				case 3:
					sayInfo();
					break;
				}
			}
		};
	}

	public void sa(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	public void btnDBView_Click(View v){
		startActivity(new Intent(this,DBViewer.class));
	}

	/**
	 * Two chained dialogs: the first saves the trimmed entry in newPass and opens the second. The
	 * second rejects an empty or mismatched confirmation with a toast and returns before saving.
	 * Only when both entries match does it store the 32-character hex MD5 of the password under
	 * "adminpwd".
	 */
	public void btnSetPWD_Click(View v){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Password");
		alert.setMessage("Insert new password");
		// Set an EditText view to get user input	
		final EditText input = new EditText(this);
		alert.setView(input);	

		// Confirmation dialog
		final AlertDialog.Builder alert2 = new AlertDialog.Builder(this);
		alert2.setTitle("Password");
		alert2.setMessage("Re-insert new password");
		// Set an EditText view to get user input	
		final EditText input2 = new EditText(this);
		alert2.setView(input2);	

		alert2.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {		  	
				newPassConf = input2.getText().toString().trim();

				// The loop body always returns on its first pass, so this acts as a single check.
				while (newPassConf.length()==0 || !newPass.equals(newPassConf))
				{
					Toast.makeText(cont ,"Password not correct"+newPass+" "+newPassConf, Toast.LENGTH_LONG).show();
					return;
				}
				(new MyPreferences()).setString(cont, "adminpwd", md5(newPass) );
			}
		});

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				newPass = input.getText().toString().trim();
				alert2.show();
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});		
		alert.show();
	}
	/**
	 * Prefilled with the stored server address; an empty entry returns without saving, so the old
	 * value stays.
	 */
	public void btnSetURL_click(View v){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("URL");
		alert.setMessage("Insert URL");

		// Set an EditText view to get user input	
		final EditText input = new EditText(this);
		input.setText((new MyPreferences()).getString(this,  "inetserver0", "") );
		alert.setView(input);	

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				newPassConf = input.getText().toString().trim();
				if (newPassConf.length()==0){
					return;	
				}	
				(new MyPreferences()).setString(cont, "inetserver0", newPassConf );
				sayInfo();
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});		
		alert.show();


	}

	/**
	 * Same pattern as the URL dialog, for the "inetdata" service path.
	 */
	public void btnSetWS_click(View v){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("WS");
		alert.setMessage("Insert Web-service");

		// Set an EditText view to get user input	
		final EditText input = new EditText(this);
		input.setText((new MyPreferences()).getString(this,  "inetdata", "") );
		alert.setView(input);	

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				newPassConf = input.getText().toString().trim();
				if (newPassConf.length()==0){
					return;	
				}	
				(new MyPreferences()).setString(cont, "inetdata", newPassConf );
				sayInfo();
			}
		});		

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});		
		alert.show();
	}


	/**
	 * Same pattern, for "inetport"; the text is stored as entered, with no numeric check.
	 */
	public void btnSetPORT_click(View v){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("PORT");
		alert.setMessage("Insert PORT");

		// Set an EditText view to get user input	
		final EditText input = new EditText(this);
		input.setText((new MyPreferences()).getString(this,  "inetport", "") );
		alert.setView(input);	

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				newPassConf = input.getText().toString().trim();
				if (newPassConf.length()==0){
					return;	
				}	
				(new MyPreferences()).setString(cont, "inetport", newPassConf );
				sayInfo();
			}
		});		

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});		
		alert.show();
	}
	/**
	 * Same pattern, for "inetuser".
	 */
	public void btnSetUSR_click(View v){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("User");
		alert.setMessage("Insert User name");

		// Set an EditText view to get user input	
		final EditText input = new EditText(this);
		input.setText((new MyPreferences()).getString(this,  "inetuser", "") );
		alert.setView(input);	

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				newPassConf = input.getText().toString().trim();
				if (newPassConf.length()==0){
					return;	
				}	
				(new MyPreferences()).setString(cont, "inetuser", newPassConf );
				sayInfo();
			}
		});		


		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});		
		alert.show();
	}
	/**
	 * Web-service password: not prefilled, stored as entered under "inetpasswd", and shown masked
	 * by sayInfo.
	 */
	public void btnSetPWD_click(View v){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Password");
		alert.setMessage("Insert Password");

		// Set an EditText view to get user input	
		final EditText input = new EditText(this);
		alert.setView(input);	

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				newPassConf = input.getText().toString().trim();
				if (newPassConf.length()==0){
					return;	
				}	
				(new MyPreferences()).setString(cont, "inetpasswd", newPassConf );
				sayInfo();		
			}
		});		

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});		
		alert.show();
	}

	/**
	 * Hex-encodes the digest high nibble first in lowercase, so byte 0xA3 becomes "a3" and the
	 * 16-byte digest becomes 32 characters. Bytes come from the platform default charset. Returns
	 * null if MD5 is unavailable.
	 */
	private String md5(final String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.reset();
			digest.update(s.getBytes());
			byte[] hash = digest.digest();
			int len = hash.length;
			// Two hex characters per byte, so the capacity for MD5 is 16 << 1 = 32.
			StringBuilder sb = new StringBuilder(len << 1);
			for (int i = 0; i < len; i++) {
				sb.append(Character.forDigit((hash[i] & 0xf0) >> 4, 16));
				sb.append(Character.forDigit(hash[i] & 0x0f, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * One button for both directions: with a valid licence it asks to release it through dialog 0;
	 * otherwise it scans a registration code with request code 0.
	 */
	public void mlBtmReg_Click(View v){
		LicControl licCTL = new LicControl();
		if (licCTL.checkLicense(cont))
		{
			removeDialog(0);
			// removeDialog first makes showDialog call onCreateDialog again instead of reusing a
			// cached dialog.
			showDialog(0);
		}else
		{
			try {              

				// Asks an external scanner app for the code; if no app handles this action,
				// startActivityForResult throws and the catch shows a toast.
				Intent intent = new Intent("la.droid.qr.scan");
				intent.putExtra("la.droid.qr.complete",true);              
				startActivityForResult(intent, 0);
			} catch (Exception e) {
				//ошибка
				Toast.makeText(this, cont.getString(R.string.notqrdroid), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Importing settings by QR needs a valid licence; the scan result returns under request code
	 * 1.
	 */
	public void btnScanSet_click(View v){
		LicControl licCTL = new LicControl();
		if (licCTL.checkLicense(cont))
		{
			try {              
				Intent intent = new Intent("la.droid.qr.scan");
				intent.putExtra("la.droid.qr.complete",true);              
				startActivityForResult(intent, 1);
			} catch (Exception e) {
				//ошибка
				Toast.makeText(this, cont.getString(R.string.notqrdroid), Toast.LENGTH_LONG).show();
			}
		}else
		{
			Toast.makeText(cont, R.string.netlic, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Packs all five connection settings, including the password, into JSON tagged with ID
	 * "MobiTRADE", the tag the import in onActivityResult checks. This goes to the external
	 * encoder at size 150 under request code 2. If building the JSON fails, code stays "".
	 */
	public void btnExpSet_click(View v){
		LicControl licCTL = new LicControl();
		if (licCTL.checkLicense(cont))
		{		
			String code     = "";
			String URL      = (new MyPreferences()).getString(this,  "inetserver0", "");
			String PORT     = (new MyPreferences()).getString(this,  "inetport", "");
			String SERVICE  = (new MyPreferences()).getString(this,  "inetdata", "");
			String USER     = (new MyPreferences()).getString(this,  "inetuser", "");
			String PASSWD   = (new MyPreferences()).getString(this,  "inetpasswd", "");

			//json Object
			JSONObject jsonSend = new JSONObject();
			// заполняем строку отправки
			try {
				jsonSend.put("ID", "MobiTRADE");
				jsonSend.put("URL", URL);
				jsonSend.put("PORT", PORT);
				jsonSend.put("SERVICE", SERVICE);
				jsonSend.put("USER", USER);
				jsonSend.put("PASSWD", PASSWD);
				code = jsonSend.toString();
			}catch (Exception e) {
				// ошибка
				e.printStackTrace();			
			}

			try 
			{
				Intent intent = new Intent("la.droid.qr.encode");
				intent.putExtra("la.droid.qr.code",code);
				intent.putExtra("la.droid.qr.size",150);
				intent.putExtra("la.droid.qr.image",false);
				startActivityForResult(intent,2);
			} catch (Exception e) {
				//ошибка
				Toast.makeText(this, cont.getString(R.string.notqrdroid), Toast.LENGTH_LONG).show();
			}
		}else
		{
			Toast.makeText(cont, R.string.netlic, Toast.LENGTH_SHORT).show();
		}		
	}

	/**
	 * Release without a licence code; the reply arrives as what 0 in the handler.
	 */
	public void mlBtmUnReg_Click(View v){
		try {              
			callWS(0, MainActivity.MACWIFI, MainActivity.IMEI, "unregistration");	  
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends REINDEX statements as raw queries through the content provider and closes each
	 * returned cursor. The first failure skips the rest and shows the failure toast.
	 */
	public void btnDBReindex_Click(View v){
		Toast.makeText(cont, R.string.pereindexaciya, Toast.LENGTH_SHORT).show();
		try {
			getContentResolver().query(MainActivity.URIrawquery, null, "REINDEX retailsid",null, null).close();
			getContentResolver().query(MainActivity.URIrawquery, null, "REINDEX nomenclaturesid",null, null).close();
			getContentResolver().query(MainActivity.URIrawquery, null, "REINDEX zakazzc",null, null).close();
			getContentResolver().query(MainActivity.URIrawquery, null, "REINDEX spcn",null, null).close();
			getContentResolver().query(MainActivity.URIrawquery, null, "REINDEX ostind",null, null).close();
			getContentResolver().query(MainActivity.URIrawquery, null, "REINDEX prsind",null, null).close();
			getContentResolver().query(MainActivity.URIrawquery, null, "REINDEX rsvind",null, null).close();
			getContentResolver().query(MainActivity.URIrawquery, null, "REINDEX ngrind  ",null, null).close();
			getContentResolver().query(MainActivity.URIrawquery, null, "REINDEX rtmind",null, null).close();
			Toast.makeText(cont, R.string.pereindexaciya2, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(cont, R.string.pereindexaciya3, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * A null intent, as when the scanner is cancelled, returns early. Request codes: 0
	 * registration scan, 1 settings import, 2 settings export.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		if (intent == null) 
			return;
		switch (requestCode) {

		case 0:
			String regcod = intent.getExtras().getString("la.droid.qr.result");
			RegLic(regcod);

			break;
		case 1:
			String setcod = intent.getExtras().getString("la.droid.qr.result");
			try {
				JSONObject jsonGot= new JSONObject(setcod);
				// Accepts only JSON whose ID is "MobiTRADE"; each key is optional, and a missing
				// one leaves its stored setting unchanged. Non-JSON text reaches the catch and
				// shows the same toast.
				if (!jsonGot.isNull("ID") && jsonGot.getString("ID").equals("MobiTRADE")){
					if (!jsonGot.isNull("URL"))
						(new MyPreferences()).setString(cont, "inetserver0", jsonGot.getString("URL") );
					if (!jsonGot.isNull("PORT"))
						(new MyPreferences()).setString(cont, "inetport",   jsonGot.getString("PORT") );
					if (!jsonGot.isNull("SERVICE"))
						(new MyPreferences()).setString(cont, "inetdata",   jsonGot.getString("SERVICE") );
					if (!jsonGot.isNull("USER"))
						(new MyPreferences()).setString(cont, "inetuser",   jsonGot.getString("USER") );
					if (!jsonGot.isNull("PASSWD"))
						(new MyPreferences()).setString(cont, "inetpasswd", jsonGot.getString("PASSWD") );          			     
					sayInfo();
				}else
				{
					Toast.makeText(this.cont, this.cont.getString(R.string.nastrkodnekorrekten), Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				Toast.makeText(this.cont, this.cont.getString(R.string.nastrkodnekorrekten), Toast.LENGTH_LONG).show();
			}     
			break;
		case 2:
			// The encoder's result is treated as a URI and opened with ACTION_VIEW.
			Uri guri = Uri.parse(intent.getExtras().getString("la.droid.qr.result"));
			Intent gint = new Intent(Intent.ACTION_VIEW, guri);
			startActivity(gint);
			break;

		}
	}

	/**
	 * Sends the scanned code with the "registration" command; the reply arrives as what 0.
	 */
	private void RegLic(String regcod){
		try {              
			callWS(0, MainActivity.MACWIFI, MainActivity.IMEI, regcod, "registration");	  
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}

	/**
	 * Runs on the UI thread; cl performs the same check on a worker thread.
	 */
	private void getLicInfo()
	{
		LicControl licCTL = new LicControl();
		licCTL.CheckLicense(cont);	
	}

	@SuppressWarnings("deprecation")
	private void sayInfo(){
		String license            =   (new MyPreferences()).getString(this,  "license", "");
		String licorganization    =   (new MyPreferences()).getString(this,  "licorganization", "");
		long licreactivated     =   (new MyPreferences()).getLong(this,    "licactivated", 0L);


		if (license.isEmpty())
			mlCurrent.setText("-------- ---- ---- ---- ------------");
		else
			mlCurrent.setText(license);

		if (licorganization.isEmpty())
			mlOrganization.setText("---------");
		else
			mlOrganization.setText(licorganization);				

		DateBuilder dbld = new DateBuilder();
		if (licreactivated==0)
			mlDateReActivation.setText("--.--.----");
		else
			mlDateReActivation.setText(dbld.getReadable((licreactivated)));

		String URL      = (new MyPreferences()).getString(this,  "inetserver0", "");
		String PORT     = (new MyPreferences()).getString(this,  "inetport", "");
		String SERVICE  = (new MyPreferences()).getString(this,  "inetdata", "");
		String USER     = (new MyPreferences()).getString(this,  "inetuser", "");
		String PASSWD   = (new MyPreferences()).getString(this,  "inetpasswd", "");

		boolean flgmanual        = (new MyPreferences()).getBoolean(cont,  "inetsettingsmanual", false);

		// The manual flag gates the five setting buttons and the import and export buttons; the
		// registration button stays enabled.
		wsURL.setEnabled(flgmanual);
		wsPort.setEnabled(flgmanual);
		wsWebService.setEnabled(flgmanual);
		wsUsername.setEnabled(flgmanual);
		wsPassword.setEnabled(flgmanual);
		
		btScanSet.setEnabled(flgmanual);
		btExpSet.setEnabled(flgmanual);

		LicControl licCTL = new LicControl();
		// The registration button's label switches between activate and release, matching the
		// branch mlBtmReg_Click takes.
		if (!licCTL.checkLicense(cont)){
			btScanReg.setText(cont.getString(R.string.nastraktivirovatlicenziyu));
		}else{
			btScanReg.setText(cont.getString(R.string.nastrosvoboditlicanziyu));
		}; 

		if (URL.isEmpty())
			wsURL.setText("URL");
		else
			wsURL.setText(URL);

		if (PORT.isEmpty())
			wsPort.setText("PORT");
		else
			wsPort.setText(PORT);

		if (SERVICE.isEmpty())
			wsWebService.setText("Web-service");
		else
			wsWebService.setText(SERVICE);

		if (USER.isEmpty())
			wsUsername.setText("Username");
		else
			wsUsername.setText(USER);

		if (PASSWD.isEmpty())
			wsPassword.setText("Password");
		else
			wsPassword.setText("********");

		// main
		String aID = MainActivity.devID;
		// Device id shown as MAC and IMEI joined by "/".
		String dID = MainActivity.MACWIFI+"/"+MainActivity.IMEI;

		if (aID.isEmpty())
			twAppID.setText("-------- ---- ---- ---- ------------");
		else
			twAppID.setText(aID);

		twDevID.setText(dID);
	}

	/**
	 * Each call starts a new thread that sends a SOAP 1.1 request named by _com, with mac, imei
	 * and license properties. The reply's string form is posted to h with what = _flag. On any
	 * exception "Error" is posted under the same code instead, so the handler still receives a
	 * message.
	 */
	public void callWS(final int _flag, final String _MAC, final String _IMEI, final String _regcod, final String _com) throws Exception
	{			  
		Thread t1 = new Thread(new Runnable() {public void run() 
		{
			Message msgHandler;
			try {  		  	
				// The SOAP action is the namespace followed by "#mtlic:" and the command, e.g.
				// "#mtlic:registration".
				String SOAP_ACTION = "http://lic.vendor.example"+"#mtlic:"+_com;
				String METHOD_NAME = ""+_com;
				String NAMESPACE = "http://lic.vendor.example";
				String URL = "http://lic.vendor.example:24888/mtlic/ws/mtlic";

				HttpTransportSE  ht = new HttpTransportSE(URL);
				ht.debug = true;
				// use this line to encode your request
				SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

				// add property to your request in this way
				PropertyInfo pi = new PropertyInfo();
				pi.setName("mac");
				pi.setValue(_MAC);       
				request.addProperty(pi);     

				pi = new PropertyInfo();
				pi.setName("imei");
				pi.setValue(_IMEI);           
				request.addProperty(pi);

				pi = new PropertyInfo();
				pi.setName("license");
				pi.setValue(_regcod);           
				request.addProperty(pi);

				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				// ksoap2 then writes properties without xsi type attributes.
				envelope.implicitTypes = true;            
				envelope.setOutputSoapObject(request);
				try {
					ht.call(SOAP_ACTION, envelope);
					String str = envelope.getResponse().toString();

					msgHandler = h.obtainMessage(_flag, str);
					h.sendMessage(msgHandler);

				} catch (Exception e) {
					msgHandler = h.obtainMessage(_flag, "Error");
					h.sendMessage(msgHandler);
					e.printStackTrace();
				}
			} catch (Exception e) {
				msgHandler = h.obtainMessage(_flag, "Error");
				h.sendMessage(msgHandler);
				e.printStackTrace();
			}
		}
		});
		t1.start();

	}

	/**
	 * Same request as the other callWS overload but without the license property; used for
	 * release.
	 */
	public void callWS(final int _flag, final String _MAC, final String _IMEI, final String _com) throws Exception
	{			  
		Thread t1 = new Thread(new Runnable() {public void run() 
		{
			Message msgHandler;
			try {  		  	
				String SOAP_ACTION = "http://lic.vendor.example"+"#mtlic:"+_com;
				String METHOD_NAME = ""+_com;
				String NAMESPACE = "http://lic.vendor.example";
				String URL = "http://lic.vendor.example:24888/mtlic/ws/mtlic";

				HttpTransportSE  ht = new HttpTransportSE(URL);
				ht.debug = true;
				// use this line to encode your request
				SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

				// add property to your request in this way
				PropertyInfo pi = new PropertyInfo();
				pi.setName("mac");
				pi.setValue(_MAC);       
				request.addProperty(pi);     

				pi = new PropertyInfo();
				pi.setName("imei");
				pi.setValue(_IMEI);           
				request.addProperty(pi);

				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.implicitTypes = true;            
				envelope.setOutputSoapObject(request);
				try {
					ht.call(SOAP_ACTION, envelope);
					String str = envelope.getResponse().toString();

					msgHandler = h.obtainMessage(_flag, str);
					h.sendMessage(msgHandler);

				} catch (Exception e) {
					msgHandler = h.obtainMessage(_flag, "Error");
					h.sendMessage(msgHandler);
					e.printStackTrace();
				}
			} catch (Exception e) {
				msgHandler = h.obtainMessage(_flag, "Error");
				h.sendMessage(msgHandler);
				e.printStackTrace();
			}
		}
		});
		t1.start();

	}	
	/**
	 * Runs the licence check off the UI thread, then posts what 3 so the handler calls sayInfo on
	 * the UI thread.
	 */
	public void cl(){
		Thread t1 = new Thread(new Runnable() {public void run() 
		{
			LicControl licCTL = new LicControl();
			licCTL.CheckLicense(cont);
			Message msgHandler;
			msgHandler = h.obtainMessage(3, "");
			h.sendMessage(msgHandler);
		}
		});
		t1.start();	
	}

	/**
	 * Only the positive button sends the release request; the negative button reaches no case and
	 * just closes the dialog.
	 */
	DialogInterface.OnClickListener myClickListenerVp = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {			
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				try {
					callWS(0, MainActivity.MACWIFI, MainActivity.IMEI, "unregistration");

				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}        		
		}
	};	

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		switch (id) {
		case 0: 
			adb.setTitle(R.string.osvobozhdeniyelicanzii);  
			adb.setMessage(R.string.osvobozhdeniyelicenziivopros);  
			adb.setCancelable(false);
			adb.setIcon(android.R.drawable.ic_dialog_info); 
			adb.setPositiveButton(cont.getString(R.string.textYes), myClickListenerVp); 
			adb.setNegativeButton(cont.getString(R.string.textNo), myClickListenerVp); 			
			break;
		}
		return adb.create();
	}


}
