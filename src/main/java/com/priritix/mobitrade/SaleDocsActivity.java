/*
 * Lists the current user's sale documents under date and territory header rows and lets the user
 * record a delivery outcome for a tapped or QR-scanned document. getVizits rebuilds the shared
 * aList from two raw queries through the content provider: main documents first, then dependent
 * documents inserted after the row whose iddoc they reference. Each outcome handler writes
 * targstatus, targbacktype, moddate and gps to saledocs for selectedItem, calls getVizits again
 * and usually queues a StandardExchange through RunExchange. Location fixes go from
 * LocationManager into static fields on MainActivity, and the handlers read them back to stamp the
 * gps column. Scanned codes that match no listed document go to a background SOAP call, whose
 * outcome returns as broadcasts caught by the receivers registered in onResume.
 */
package com.priritix.mobitrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SaleDocsActivity extends Activity {

	/**
	 * iddoc of the last tapped, long-pressed or scanned row; every outcome handler passes it as
	 * the "iddoc = ?" selection argument, so it must be set before a dialog is shown.
	 */
	public String selectedItem = "";
	public String selectedItemGeogps = "";
	/**
	 * Customer position string of the tapped row, read as two comma-separated parts when a map is
	 * opened.
	 */
	public String selectedItemRgeogps = "";
	public String selectedSumm = "";
	/**
	 * Text of the first item in dialogs 0 and 13, rebuilt before each of those dialogs is shown.
	 */
	public String selectedDocInfo = "";
	public int selectedStat = 0;
	public String selectedNomerzakaza = "";
	/**
	 * Status code in its first character followed by message text; messageHandler strips the code
	 * before showing dialog 9 or 10.
	 */
	public String replacementInfo;
	public SaleDocsCatalogAdapter catAdapter;
	public Button exchButton;
	public Button exchButtonColor;
	/**
	 * Visit id handed to DocUtils.delVizitOnID by udalitVizit.
	 */
	public int tecVizit;
	private Button butFilterTorg;
	/**
	 * Territory name the list is limited to; empty means every territory is shown.
	 */
	private String filterTorg;
	/**
	 * Choices for dialog 8, refilled by each getVizits call with the "all" label first and then
	 * each distinct territory name.
	 */
	private ArrayList<String> filterTorgSet;
	public Cursor docCursor;
	public String terCode;
	public long	workDate;
	/**
	 * Trimmed scanner result, reused by repDelAgentListYes when the user confirms a replacement.
	 */
	public String scanRes;
	ProgressDialog progressDialog;
	Handler messageHandler;
	public boolean flFindMode = true;
	private String netadr;
	public ArrayList<String> nameOfAK;
	public ArrayList<String> codeOfAK;
	public ArrayList<SaleDocsData> aList;
	public Context cont;
	public ListView clList;

	private LocationManager locationManager;
	public boolean needUpdate = true;
	/**
	 * Fixes received since the last updateGeo; showLocation stops listening once this passes 1.
	 */
	public int gpsCounter = 0;

	SharedPreferences mSettings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.saledocs_list);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// The manager is fetched only for posEnable 0 or 2; otherwise it stays null and
		// checkEnabled reports false. updateGeo and onPause use the same condition before touching
		// it.
		if (MainActivity.posEnable == 0 || MainActivity.posEnable == 2)
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		butFilterTorg = (Button) findViewById(R.id.butFilterTorg);
		filterTorg = "";
		filterTorgSet = new ArrayList<String>();


		exchButton = (Button) findViewById(R.id.butSDocUpdBlack001);
		exchButtonColor = (Button) findViewById(R.id.butSDocUpd);

		progressDialog	= new ProgressDialog(this);
		progressDialog.setTitle(getString(R.string.zagruzkadannykh));
		progressDialog.setMessage(getString(R.string.zhdite));

		nameOfAK = new ArrayList<String>();
		codeOfAK = new ArrayList<String>();

		aList = new ArrayList<SaleDocsData>();


		clList = (ListView) findViewById(R.id.zakazyList);

		cont = this;

		netadr = new NetInfo().GetFTPAddress(cont);
		terCode = new MyPreferences().getString(cont, "territory");

		LogUtil.log("EXCODE " + terCode);

		DateBuilder dateBuilder = new DateBuilder();

		// When the saved "fltoday" value is empty or differs from today's date, createNewFilter
		// stores a fresh "workdate" before it is read below.
		String	vDate = new MyPreferences().getString(cont, "fltoday");

		if (!vDate.equals("")) {
			if (!vDate.equals(dateBuilder.getNowDateOnly())) createNewFilter();
		} else {
			createNewFilter();
		}

		workDate = new MyPreferences().getLong(cont, "workdate", 0);

		catAdapter = new SaleDocsCatalogAdapter(this, aList);
		clList.setAdapter(catAdapter);

		// A tap stores the row's ids, refreshes the location if it is stale, and blocks the action
		// when location is off and the "needposition" parameter is set. Only rows with status 1 or
		// 2 open a dialog, so header rows (status 100 or 200) do nothing beyond that.
		clList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {

				selectedItem = aList.get(position).iddoc;
				selectedItemGeogps = aList.get(position).geogps;
				selectedItemRgeogps = aList.get(position).rgeogps;

		  		if (checkEnabled()) {
		  			long tm = new DateBuilder().getNow();
		  			// A coordinate of exactly 0 or a fix older than maxDef milliseconds counts as
		  			// stale and triggers a new request.
		  			if ((MainActivity.posLatitude == 0) ||
		  				(MainActivity.posLongitude == 0) ||
		  				((tm - MainActivity.posActual) > MainActivity.maxDef))  {
		  				updateGeo();
		  			}
		  		} else {
		  			if (new MTUtils().getSystemParameterBoolean(cont, "needposition")) {
						Toast.makeText(cont, "Включите определение местоположения!", Toast.LENGTH_LONG).show();
						return;
		  			}
		  		}
				if ((aList.get(position).status == 1) ||
					(aList.get(position).status == 2)) {

		    		long dateDoc = aList.get(position).datedoc;
					if (new MTUtils().exchageGetStatus(cont)==true) {
						Toast.makeText(cont, "Идет обмен, дождитесь окончания.", Toast.LENGTH_LONG).show();
					} else {
						// Documents dated later than the current time get no dialog. Those dated
						// after getNowDate() get dialog 13, which offers only the info line and
						// the customer location. Earlier ones get the full outcome dialog 0.
						if (dateDoc <= Calendar.getInstance().getTimeInMillis() ) {
							dateDoc = aList.get(position).datedoc;
							new DateBuilder().getDate(cont);
							selectedDocInfo = aList.get(position).rname + "\n" +
									aList.get(position).raddres + "\n" +
									getString(R.string.nomer) + aList.get(position).nomberdoc +
									getString(R.string.ot) + (new DateBuilder().getReadable(aList.get(position).datedoc)) +
									getString(R.string.summa2) + new DecimalFormat("0.##").format(aList.get(position).summadoc) + getString(R.string.kratkotenge);

							if (aList.get(position).datedoc > new DateBuilder().getNowDate()){
								// Dialogs are cached by id, so each is removed first to force
								// onCreateDialog to rebuild it with the new selectedDocInfo.
								removeDialog(13);
								showDialog(13);
								} else { 
								removeDialog(0);
								showDialog(0);
							}
						}
					}
				}
		  	}
		});

		// A long press only moves selectedItem and redraws the list; returning false leaves the
		// press unconsumed.
		clList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				selectedItem = aList.get(position).iddoc;

				catAdapter.notifyDataSetChanged();
				return false;
			}
		});

		// For message 0 the leading character of replacementInfo picks the action: "0" shows the
		// yes/no dialog 9, "1" queues an exchange, "9" shows the OK-only dialog 10.
		// replacementInfo must be non-null and non-empty before such a message arrives, or
		// substring throws.
		messageHandler = new Handler(){
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 0:
						String message = (String)msg.obj;
						String statusCode = replacementInfo.substring(0,1);
						if (statusCode.equals("0")) {
							replacementInfo = replacementInfo.substring(1, replacementInfo.length());
							removeDialog(9);
							showDialog(9);
						} else if (statusCode.equals("1")) {
							new RunExchange().addQuenie(cont, "", "StandardExchange", MainActivity.terCode, 0, 0, 0, "", "");
							new RunExchange().onReceive2(cont);
						} else if (statusCode.equals("9")) {
							replacementInfo = replacementInfo.substring(1, replacementInfo.length());
							removeDialog(10);
							showDialog(10);
						}
						break;
				}
			}
		};
	}

    private boolean checkEnabled() {
    	// With no manager (posEnable not 0 or 2) location counts as disabled; otherwise either the
    	// GPS or the network provider is enough.
    	if (locationManager==null) return false;
        return locationManager
          .isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager
          .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
      }
	
	private void butVisible() {
		long cTm = Calendar.getInstance().getTimeInMillis();
		// A last exchange more than 5 minutes old (300000 ms) is reset to 0. For example, 301000
		// ms ago resets it and shows the plain button, while 200000 ms ago keeps the coloured one.
		if ((cTm - MainActivity.lastExchange) > 5*60*1000) MainActivity.lastExchange = 0;
		if (MainActivity.lastExchange == 0) {
			exchButton.setVisibility(View.VISIBLE);
			exchButtonColor.setVisibility(View.GONE);
		} else {
			exchButton.setVisibility(View.GONE);
			exchButtonColor.setVisibility(View.VISIBLE);
		}
	}

	public void updateFilter() {
		// The button shows the "all" label when no territory is chosen. The list is then rebuilt
		// and redrawn, so this must run on the main thread.
		if (filterTorg.isEmpty()) {
			butFilterTorg.setText(R.string.vse);
		} else {
			butFilterTorg.setText(filterTorg);
		}
		getVizits();
		catAdapter.notifyDataSetChanged();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		switch(id) {

			case 0:
		  		adb.setTitle(R.string.rezultatdostavki);
		  		String[] itemsDeli = { selectedDocInfo,
		  				getString(R.string.zakazdostavlen),
		  				getString(R.string.klientotkazalsya),
		  				getString(R.string.chastichnyyvozvrat2),
		  				getString(R.string.nedostavlen),
		  				getString(R.string.nichegonemenyat),
		  				"Местоположение покупателя"
		  				
		  				};
		  		adb.setItems(itemsDeli, myClickListenerSDD);
				break;
			case 1:
		  		adb.setTitle(R.string.prichinavozvrata);
		  		String[] itemsBack = { getString(R.string.magazinzakryt),
		  				getString(R.string.nezakazyvali),
		  				getString(R.string.tovarvnakladnoynesootvetstvuyet),
		  				getString(R.string.netdeneg2),
		  				getString(R.string.magazinnepomarshrutu2),
		  				getString(R.string.tekhproblemy)
						};
		  		adb.setItems(itemsBack, myClickListenerSDND);
				break;
			case 2:
		  		adb.setTitle(R.string.prichinachastichnogovozvrata);
		  		String[] itemsBackP = { getString(R.string.tovarvnakladnoynesootvetstvuyet),
		  				getString(R.string.netdeneg2),
		  				getString(R.string.nettovaranasklade2)
						};
		  		adb.setItems(itemsBackP, myClickListenerSDND2);
				break;
			case 8:
				adb.setTitle(R.string.vybortorgovogopredstavitelya);
				// The adapter wraps filterTorgSet as it is at build time; butFilterDoc_click
				// removes dialog 8 first so a rebuilt list is picked up.
				ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
						android.R.layout.select_dialog_item, filterTorgSet);
				adb.setAdapter(adapter2, myClickListenerTorg);
				break;
			case 9:
				adb.setTitle(R.string.zamenaexpeditora);
				adb.setMessage(replacementInfo);
				adb.setCancelable(false);
				adb.setIcon(android.R.drawable.ic_dialog_info);
				// Both buttons share one listener, which acts only on BUTTON_POSITIVE, so "No"
				// just closes the dialog.
				adb.setPositiveButton(getString(R.string.textYes), repDelAgentListYes);
				adb.setNegativeButton(getString(R.string.textNo), repDelAgentListYes);
				break;
			case 10:
				adb.setTitle(R.string.zamenaexpeditora);
				adb.setMessage(replacementInfo);
				adb.setCancelable(false);
				adb.setIcon(android.R.drawable.ic_dialog_info);
				adb.setNegativeButton(getString(R.string.textOk), repDelAgentListYes);
				break;
			case 11:
		  		adb.setTitle(R.string.uvedomleniye);
		  		
		  		adb.setMessage(getString(R.string.oldver1)+getString(R.string.oldver2)+getString(R.string.oldver3));
		  		// Only the positive button acts in myClickListenerB1; the negative one just
		  		// closes.
		  		adb.setPositiveButton(R.string.zagruzit, myClickListenerB1);
		  		adb.setNegativeButton(getString(R.string.textNo), myClickListenerB1);
				break;
			case 12:
		  		adb.setTitle(R.string.uvedomleniye);
		  		
		  		adb.setMessage(R.string.nichegoneneydeno);
		  		adb.setNegativeButton(getString(R.string.textOk), myClickListenerB1);
				break;
			case 13:
		  		
		  		String[] itemsDeliI = {selectedDocInfo,
		  				"Местоположение покупателя"
						};

		  		adb.setTitle(R.string.rezultatdostavki);
		  		adb.setItems(itemsDeliI, myClickListenerSDI);
				break;
			case 14:
		  		adb.setTitle("Выбор приложения");
		  		String[] itemsNa = {
		  				"Яндекс карты",
		  				"Google Maps"
		  				};
		  		adb.setItems(itemsNa, myClickListenerSDN);
				break;
		}
		return adb.create();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	}

	/**
	 * Deletes the visit by tecVizit, then rebuilds and redraws so the removed row disappears.
	 */
	public void udalitVizit() {
    	DocUtils docUtils = new DocUtils();
    	docUtils.delVizitOnID(tecVizit, this);
		getVizits();
		catAdapter.notifyDataSetChanged();
	}

	/**
	 * Rebuilds aList in two passes over the current user's stores. The first pass reads documents
	 * whose osnzakaz equals the fixed literal and emits a date header row (status 100) for each
	 * new datedoc, a territory header row (status 200) for each new territory under that date, and
	 * the document rows. The second pass reads documents whose osnzakaz differs and places each
	 * right after the row whose iddoc it names.
	 */
	public void getVizits() {

		ContentResolver cr;
		Cursor docCursor;

		aList.clear();

		filterTorgSet.clear();
		filterTorgSet.add(getString(R.string.vse));

		long timeNow = new DateBuilder().getNowDate();

		String[] argsZA = { new MTUtils().getSystemParameterStr(cont,"usercode")};

		// Row ids parallel to aList ("----" for header rows), used to place sub-orders under their parent
		ArrayList<String> idOfOsnzakaz = new ArrayList<String>();

		// Alternates 0/1 between document rows so neighbouring rows can be told apart; dependent
		// rows copy their parent's value.
		int backGr = 0;
		// Start value that no real date or territory name is expected to equal, so the first row
		// always opens both header rows.
		String lastDate = "!@#$%^&*()_+";
		String rowData = "!@#$%^&*()_+";
		int aListPos = 0;
		
		// Keeps main documents with status 10 or above or status 2, or with datedoc or moddate at
		// or after timeNow. The order by date, territory name and then retail name is what lets
		// the loop emit headers by comparing each row with the previous one.
		String	sqlStr = "SELECT SD.*, rtl.name as retailname, rtl.addres as retailaddres, rtl.position as retailposition, ter.name as tername FROM saledocs AS SD " +
				"left outer join retails as rtl ON SD.retail = rtl.sid " +
				"left outer join territory as ter ON SD.territory = ter.sid " +
				"WHERE (SD.status >= 10 OR SD.status = 2 OR SD.datedoc >= " + timeNow + " OR SD.moddate >= " + timeNow + ") AND SD.osnzakaz = '" +
				 "00000000-0000-0000-0000-000000000000" + "' AND SD.store in (SELECT sid FROM stores WHERE user = ? ) ORDER BY SD.datedoc, ter.name, rtl.namelc";
	
				Uri uri = MainActivity.URIrawquery;
				cr = getContentResolver();
				docCursor = cr.query(uri, null, sqlStr, argsZA, null);
				if (docCursor.moveToFirst()) {
					int iRet = docCursor.getColumnIndex("nomberdoc");
					int iDtd = docCursor.getColumnIndex("datedoc");
					int iIdd = docCursor.getColumnIndex("iddoc");
					int iOrd = docCursor.getColumnIndex("orderdoc");
					int iTrt = docCursor.getColumnIndex("territory");
					int iTrn = docCursor.getColumnIndex("tername");
					int iRel = docCursor.getColumnIndex("retailname");
					int iReo = docCursor.getColumnIndex("retailaddres");
					int iSto = docCursor.getColumnIndex("store");
					int iPri = docCursor.getColumnIndex("price");
					int iCon = docCursor.getColumnIndex("cons");
					int iSum = docCursor.getColumnIndex("summadoc");
					int iOsn = docCursor.getColumnIndex("osnzakaz");
					int iTst = docCursor.getColumnIndex("targstatus");
					int iSts = docCursor.getColumnIndex("status");
					int iTrs = docCursor.getColumnIndex("result");
					int iTrb = docCursor.getColumnIndex("backtype");
					int iTtb = docCursor.getColumnIndex("targbacktype");
					int iGeo = docCursor.getColumnIndex("gps");
					int iRGeo = docCursor.getColumnIndex("retailposition");

					do {
						String torgov = docCursor.getString(iTrn);
						// Every territory name is collected before the filter is applied, so
						// dialog 8 can offer territories that are currently hidden.
						if (!filterTorgSet.contains(torgov)) filterTorgSet.add(torgov);
						if (filterTorg.isEmpty() || filterTorg.equals(torgov)) {
							// A new date adds a header row and records its index in aListPos.
							// rowData is reset so that territory headers start again under each
							// date.
							if (!lastDate.equals(docCursor.getString(iDtd))){
								lastDate = docCursor.getString(iDtd);
								aList.add(new SaleDocsData(0, "",
										docCursor.getLong(iDtd), "", "", "", "", "", "",
										"", "", "", Double.parseDouble("0"), 0, 0, 100, "", 0, 0, "", "", 0, 0, 0, 0, 0, 0));
								idOfOsnzakaz.add("----");
								aListPos = aList.size()-1;
								rowData = "!@#$%^&*()_+";
							}
							if (!rowData.equals(docCursor.getString(iTrn))) {
								rowData = docCursor.getString(iTrn);

								String territoryCode = docCursor.getString(iTrt);
								String territoryName = docCursor.getString(iTrn);

								aList.add(new SaleDocsData(0, "",
										0, "", "", territoryCode, territoryName, "", "",
										"", "", "", Double.parseDouble("0"), 0, 0, 200, "", 0, 0, "", "", 0, 0, 0, 0, 0, 0));
								idOfOsnzakaz.add("----");
							}
							LogUtil.log("StatusI " + String.valueOf(docCursor.getInt(iSts)) + 
									" targStatus " + String.valueOf(docCursor.getInt(iTst)) + " " + 
									docCursor.getString(iRel));
							aList.add(new SaleDocsData(backGr, docCursor.getString(iRet),
									docCursor.getLong(iDtd), docCursor.getString(iIdd),
									docCursor.getString(iOrd), docCursor.getString(iTrt),
									docCursor.getString(iTrn), docCursor.getString(iRel),
									docCursor.getString(iReo), docCursor.getString(iSto),
									docCursor.getString(iPri), docCursor.getString(iOsn),
									docCursor.getDouble(iSum), docCursor.getInt(iCon),
									docCursor.getInt(iTst), docCursor.getInt(iSts),
									docCursor.getString(iTrs), docCursor.getInt(iTrb), 
									docCursor.getInt(iTtb),
									docCursor.getString(iGeo), docCursor.getString(iRGeo), 0, 0, 0, 0, 0, 0));
							idOfOsnzakaz.add(docCursor.getString(iIdd));
							backGr = 1 - backGr;
							// The current date header counts its documents. ttlalldoc counts all
							// of them, ttldeldoc those with status 1, and ttlbackdoc those with
							// status 3 or with status 2 and a nonzero backtype. For example,
							// statuses 1, 3, 2/backtype 11 and 2/backtype 0 give 4, 1 and 2.
							SaleDocsData uAl = aList.get(aListPos);
								uAl.ttlalldoc += 1;
								if (docCursor.getInt(iSts) == 1) uAl.ttldeldoc++;
								if (docCursor.getInt(iSts) == 3) uAl.ttlbackdoc++;
								if (docCursor.getInt(iSts) == 2) {
									if (docCursor.getInt(iTrb) != 0) {
										uAl.ttlbackdoc++;
									}
								}
								aList.set(aListPos, uAl);
						}
					} while (docCursor.moveToNext());
				}
				docCursor.close();
				
				// Dependent documents are kept only when their status is 2 or their datedoc is at
				// or after timeNow.
				sqlStr = "SELECT SD.*, rtl.name as retailname, rtl.addres as retailaddres, rtl.position as retailposition, ter.name as tername FROM saledocs AS SD " +
									"left outer join retails as rtl ON SD.retail = rtl.sid "
									+ "left outer join territory as ter ON SD.territory = ter.sid "
									+ "WHERE (SD.status = 2 OR SD.datedoc >= "
									+ timeNow
									+ ") AND SD.osnzakaz <> '"
									+ "00000000-0000-0000-0000-000000000000"
									+ "' AND SD.store in (SELECT sid FROM stores WHERE user = ? ) "
									+ "ORDER BY SD.datedoc, ter.name, rtl.namelc";
				uri = MainActivity.URIrawquery;
				cr = getContentResolver();
				docCursor = cr.query(uri, null, sqlStr, argsZA, null);
				if (docCursor.moveToFirst()) {
					int iRet = docCursor.getColumnIndex("nomberdoc");
					int iDtd = docCursor.getColumnIndex("datedoc");
					int iIdd = docCursor.getColumnIndex("iddoc");
					int iOrd = docCursor.getColumnIndex("orderdoc");
					int iTrt = docCursor.getColumnIndex("territory");
					int iTrn = docCursor.getColumnIndex("tername");
					int iRel = docCursor.getColumnIndex("retailname");
					int iReo = docCursor.getColumnIndex("retailaddres");
					int iSto = docCursor.getColumnIndex("store");
					int iPri = docCursor.getColumnIndex("price");
					int iCon = docCursor.getColumnIndex("cons");
					int iSum = docCursor.getColumnIndex("summadoc");
					int iOsn = docCursor.getColumnIndex("osnzakaz");
					int iTst = docCursor.getColumnIndex("targstatus");
					int iTrs = docCursor.getColumnIndex("result");
					int iSts = docCursor.getColumnIndex("status");
					int iTrb = docCursor.getColumnIndex("backtype");
					int iTtb = docCursor.getColumnIndex("targbacktype");
					int iGeo = docCursor.getColumnIndex("gps");
					int iRGeo = docCursor.getColumnIndex("retailposition");

					do {
						// The territory filter applies here too, so a dependent document can be
						// hidden together with its parent.
						if (filterTorg.isEmpty() || filterTorg.equals(docCursor.getString(iTrn))) {

							int aLlp = idOfOsnzakaz.size();
							String osnZakaz = docCursor.getString(iOsn);
							String parentId = "";
							int parentBackGr = 0;
							// aLlp starts at the list size. If the parent iddoc is found at index
							// i, the row goes to i + 1 with the parent's background. For a parent
							// at index 5, child A goes to 6 and a later child B also goes to 6,
							// pushing A to 7. With no parent found, the row is appended with an
							// empty parent id and background 0.
							for (int i = 0; i < aLlp; i++) {
								if (idOfOsnzakaz.get(i).equals(osnZakaz)) {
									parentBackGr = aList.get(i).backgr;
									parentId = osnZakaz;
									aLlp = i + 1;
									break;
								}
							}
							aList.add(aLlp, new SaleDocsData(parentBackGr, docCursor
									.getString(iRet), docCursor
									.getLong(iDtd), docCursor
									.getString(iIdd), docCursor
									.getString(iOrd), docCursor
									.getString(iTrt), docCursor
									.getString(iTrn), docCursor
									.getString(iRel), docCursor
									.getString(iReo), docCursor
									.getString(iSto), docCursor
									.getString(iPri), parentId, docCursor
									.getDouble(iSum), docCursor
									.getInt(iCon), docCursor
									.getInt(iTst), docCursor
									.getInt(iSts), docCursor
									.getString(iTrs), docCursor
									.getInt(iTrb), docCursor
									.getInt(iTtb), docCursor
									.getString(iGeo),
									docCursor.getString(iRGeo), 0, 0, 0, 0, 0, 0));
							// Inserting at the same index keeps idOfOsnzakaz parallel to aList for
							// the following searches.
							idOfOsnzakaz.add(aLlp, docCursor.getString(iIdd));
						}
					} while (docCursor.moveToNext());
				}
				docCursor.close();

	}

	public void butCloseZakaz_Click(View v) {
		finish();
	}

	/**
	 * Starts an external QR scanner by intent action with request code 5. When no app handles that
	 * action, startActivityForResult throws and a toast is shown instead.
	 */
	public void butScan_click(View v) {
		int ver = new SystemUtils().getPackageVersionCode(this);
		int vsr = new MyPreferences().getInt(cont, "swverinsrv");

		try {
			Intent intent = new Intent("la.droid.qr.scan");
			intent.putExtra("la.droid.qr.complete",true);
			startActivityForResult(intent, 5);
		} catch (Exception e) {
			Toast.makeText(cont, R.string.notqrdroid, Toast.LENGTH_LONG).show();
		}
	}

	public void butFilterDoc_click(View v) {
		removeDialog(8);
    	showDialog(8);
	}


	DialogInterface.OnClickListener myClickListenerB1 = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    // The positive button opens the download address in whatever app handles
                    // ACTION_VIEW.
                    Uri address = Uri.parse("https://vendor.example/ver3/app.apk");
                    Intent openlink = new Intent(Intent.ACTION_VIEW, address);
                    startActivity(openlink);
                }
        }
    };


	private void findDocPer(String sn) {
		// Only codes exactly 19 characters long are sent to the server, with fromDoc "0". Any
		// other length is ignored without feedback.
		if (sn.length() == 19) {
			RepDevAgent(sn, "1", "0");
		}
	}

	
	/**
	 * Converts the code into a document number and date and looks for a listed row with both
	 * equal. A row with status 1 or 2, targstatus below 100 and a date no later than now opens
	 * dialog 0. When no row matches, the code is sent to the server with fromDoc "1". A match that
	 * fails those checks does nothing, and an empty number skips everything.
	 */
	private void findDoc(String sn) {
		LogUtil.log("QRDroid " + sn + " " + sn.length());

		sn = sn.trim();

		boolean	fl = false;
		String nomerDoc = "";
		String dateDoc = "";
		long dt;

		String[] data = new ConvertNumber().ConvertBarCodeToNumber(sn, cont);
		nomerDoc = data[0];
		dateDoc = data[1];
		dt = new DateBuilder().stringToLong(dateDoc);

		LogUtil.log("fd " + nomerDoc);
		LogUtil.log("fd " + dateDoc);

		if (nomerDoc.length() > 0) {

			for (int i=0; i<aList.size(); i++) {
				if (nomerDoc.equals(aList.get(i).nomberdoc) && (dt == aList.get(i).datedoc)) {
					fl = true;
					LogUtil.log("fd fnd " + nomerDoc);
					selectedItem = aList.get(i).iddoc;

					if ( (aList.get(i).status == 1) ||
							(aList.get(i).status == 2) ) {

						if ((aList.get(i).targstatus < 100) && (aList.get(i).datedoc <= Calendar.getInstance().getTimeInMillis())) {
							selectedDocInfo = aList.get(i).rname + "\n" +
								aList.get(i).raddres + "\n" +
								getString(R.string.documentnomer) + aList.get(i).nomberdoc + 
								getString(R.string.data) + (new DateBuilder().getReadable(aList.get(i).datedoc)) + 
								getString(R.string.summa) + new DecimalFormat("0.##").format(aList.get(i).summadoc) + getString(R.string.kratkotenge);
							removeDialog(0);
							showDialog(0);
							break;
						}
					}
				}
			}
			if (!fl) {
				RepDevAgent(scanRes, "1", "1");
			}
		}
	}

	public void fl_Click(View v) {
  		// Requests dialog 3 and then rebuilds the list with the current filter.
  		showDialog(3);
  		updateFilter();
	}

	/**
	 * Handles dialog 13: position 0 (the info line) moves to the full outcome dialog 0, and
	 * position 1 opens the customer location.
	 */
	DialogInterface.OnClickListener myClickListenerSDI = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {

			Intent myIntentZ = new Intent("com.priritix.mobitrade.QUENIED_CHANGED2");

			long tm = new DateBuilder().getNow();
			String lati = "0.0,0.0";
			if ((MainActivity.posLatitude > 0) && (MainActivity.posLongitude > 0) && ((tm - MainActivity.posActual) <= MainActivity.maxDef)) {
				lati = String.valueOf(MainActivity.posLatitude) + "," + String.valueOf(MainActivity.posLongitude);
			}

			Intent intent;
			switch (which) {
				case 0:
					removeDialog(0);
					showDialog(0);
					break;
				case 1:

					// A position shorter than 7 characters or containing "0.0,0.0" is treated as
					// unknown and nothing opens.
					if (selectedItemRgeogps.length() >= 7) {
						if (!selectedItemRgeogps.contains("0.0,0.0")) {

							// The "mapprovider" parameter picks the map app: 1 and 2 open one of
							// them directly, and any other value asks through dialog 14.
							int mpr = new MTUtils().getSystemParameterInt(cont, "mapprovider");

							switch (mpr) {
								case 1:
									// The Yandex link takes the two stored parts in swapped order
									// and is built only when there are exactly two parts.
									String[] rgeo = selectedItemRgeogps.split(",");
									if (rgeo.length==2) {
										String url = "https://yandex.ru/maps/?ll="+rgeo[1].trim()+","+rgeo[0].trim()+"&pt="+rgeo[1].trim()+","+rgeo[0].trim()+"&z=18&l=map";
										intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
										startActivity(intent);
									}
									break;
								case 2:
									intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.kz/maps/place/"+selectedItemRgeogps));
									startActivity(intent);
									break;
								default:
									removeDialog(14);
									showDialog(14);
							}
						}
					}
					break;
			}	
		}
	};
			
	/**
	 * Handles dialog 0. Positions 1, 4 and 5 set targstatus to 1, 2 and 0 with targbacktype 0.
	 * Positions 2 and 3 open the reason dialogs 1 and 2, and 6 opens the customer location.
	 */
	DialogInterface.OnClickListener myClickListenerSDD = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			
			Intent myIntentZ = new Intent("com.priritix.mobitrade.QUENIED_CHANGED2");
			
			long tm = new DateBuilder().getNow();
			// The position is stamped only when both coordinates are positive and the fix is
			// within maxDef of now; otherwise "0.0,0.0" is stored.
			String lati = "0.0,0.0";
			if ((MainActivity.posLatitude > 0) && (MainActivity.posLongitude > 0) && ((tm - MainActivity.posActual) <= MainActivity.maxDef)) {
				lati = String.valueOf(MainActivity.posLatitude) + "," + String.valueOf(MainActivity.posLongitude);
			}
			
			Uri uri;
			ContentValues values;
			Intent intent;
			String[] selectionArgs = { null };
			switch (which) {
			case 0:
				removeDialog(0);
				showDialog(0);
				break;
			case 1:
				uri = Uri.parse("content://com.provider.mobitrade/saledocs");
				values = new ContentValues();
				values.put("targstatus", 1);
				values.put("moddate", new DateBuilder().getNow());
				values.put("targbacktype", 0);
				values.put("gps", lati);

				selectionArgs[0] = selectedItem;
				// The row is updated before getVizits so the rebuilt list shows the new state.
				cont.getContentResolver().update(uri, values, "iddoc = ?", selectionArgs);

				getVizits();
				catAdapter.notifyDataSetChanged();

		  		// When the installed version is older than the server's, the update dialog 11
		  		// replaces the exchange request, so nothing is queued for this outcome.
		  		if (checkSwUpd() == true) {
		  			removeDialog(11);
					showDialog(11);
		  		} else {
		  			new RunExchange().addQuenie(cont, "", "StandardExchange", MainActivity.terCode, 0, 0, 0, "", "");
		  			new RunExchange().onReceive2(cont);
		  		}

		  		break;
		  	case 2:
				removeDialog(1);
				showDialog(1);
				break;
		  		
		  	case 3:
				removeDialog(2);
				showDialog(2);
				break;
				
		  	case 4:
				uri = Uri.parse("content://com.provider.mobitrade/saledocs");
				values = new ContentValues();
				values.put("targstatus", 2);
				values.put("gps", lati);

				values.put("targbacktype", 0);
				values.put("moddate", new DateBuilder().getNow());
				selectionArgs[0] = selectedItem;

				cont.getContentResolver().update(uri, values, "iddoc = ?", selectionArgs);
				getVizits();
				catAdapter.notifyDataSetChanged();

		  		if (checkSwUpd() == true) {
		  			removeDialog(11);
					showDialog(11);
		  		} else {
		  			new RunExchange().addQuenie(cont, "", "StandardExchange", MainActivity.terCode, 0, 0, 0, "", "");
		  			new RunExchange().onReceive2(cont);
		  		}
		  		break;
		  	case 5:
				uri = Uri.parse("content://com.provider.mobitrade/saledocs");
				values = new ContentValues();
				// Resets targstatus to 0 and, unlike positions 1 and 4, does not queue an
				// exchange.
				values.put("targstatus", 0);
				values.put("gps", lati);
				values.put("targbacktype", 0);
				values.put("moddate", new DateBuilder().getNow());
				selectionArgs[0] = selectedItem;
				cont.getContentResolver().update(uri, values, "iddoc = ?", selectionArgs);
				getVizits();
				catAdapter.notifyDataSetChanged();
		  		break;

		  	case 6:
				if (selectedItemRgeogps.length() >= 7) {
					if (!selectedItemRgeogps.contains("0.0,0.0")) {

						int mpr = new MTUtils().getSystemParameterInt(cont, "mapprovider");

						switch (mpr) {
							case 1:
								String[] rgeo = selectedItemRgeogps.split(",");
								if (rgeo.length==2) {
									String url = "https://yandex.ru/maps/?ll="+rgeo[1].trim()+","+rgeo[0].trim()+"&pt="+rgeo[1].trim()+","+rgeo[0].trim()+"&z=18&l=map";
									intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
									startActivity(intent);
								}
								break;
							case 2:
								intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.kz/maps/place/"+selectedItemRgeogps));
								startActivity(intent);
								break;
							default:
								removeDialog(14);
								showDialog(14);
						}
					}
				}

				break;
		  			
			} 
		}
	};
	
	/**
	 * Handles the return-reason dialog 1. The reason position plus 10 becomes targbacktype with
	 * targstatus 3, so position 3 stores 13. An exchange is always queued, without the version
	 * check.
	 */
	DialogInterface.OnClickListener myClickListenerSDND = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			long tm = new DateBuilder().getNow();
			String lati = "0.0,0.0";
			if ((MainActivity.posLatitude > 0) && (MainActivity.posLongitude > 0) && ((tm - MainActivity.posActual) <= MainActivity.maxDef)) {
				lati = String.valueOf(MainActivity.posLatitude) + "," + String.valueOf(MainActivity.posLongitude);
			}

			Uri uri = Uri.parse("content://com.provider.mobitrade/saledocs");
			ContentValues values = new ContentValues();
			values.put("targstatus", 3);
			values.put("targbacktype", which + 10);
			values.put("moddate", new DateBuilder().getNow());
			values.put("gps", lati);

			String[] selectionArgs = { selectedItem };
			cont.getContentResolver().update(uri, values,
					"iddoc = ?", selectionArgs);

			getVizits();
			catAdapter.notifyDataSetChanged();

			new RunExchange().addQuenie(cont, "", "StandardExchange", MainActivity.terCode, 0, 0, 0, "", "");
			Intent myIntentZ = new Intent("com.priritix.mobitrade.QUENIED_CHANGED2");
			new RunExchange().onReceive2(cont);
		}
	};
	
	/**
	 * Handles dialog 14; both choices apply the same unknown-position checks as the other map
	 * actions.
	 */
	DialogInterface.OnClickListener myClickListenerSDN = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			Intent intent;
			
			switch (which) {
			case 0:

				if (selectedItemRgeogps.length() >= 7) {
					if (!selectedItemRgeogps.contains("0.0,0.0")) {
						String[] rgeo = selectedItemRgeogps.split(",");
					    if (rgeo.length==2) {
					    	String url = "https://yandex.ru/maps/?ll="+rgeo[1].trim()+","+rgeo[0].trim()+"&pt="+rgeo[1].trim()+","+rgeo[0].trim()+"&z=18&l=map";
				            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				            startActivity(intent);
					    }
					}
				}
				break;
			case 1:
				if (selectedItemRgeogps.length() >= 7) {
					if (!selectedItemRgeogps.contains("0.0,0.0")) {
				        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.kz/maps/place/"+selectedItemRgeogps));
				        startActivity(intent);
					}
				}
				break;

			} 
		}
	};
	
	/**
	 * Handles the partial-return dialog 2. Each of the three positions stores targstatus 3 and
	 * targbacktype of the position plus 20 (0→20, 1→21, 2→22), then rebuilds the list and queues
	 * an exchange.
	 */
	DialogInterface.OnClickListener myClickListenerSDND2 = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			long tm = new DateBuilder().getNow();
			String lati = "0.0,0.0";
			if ((MainActivity.posLatitude > 0) && (MainActivity.posLongitude > 0) && ((tm - MainActivity.posActual) <= MainActivity.maxDef)) {
				lati = String.valueOf(MainActivity.posLatitude) + "," + String.valueOf(MainActivity.posLongitude);
			}

			Uri uri;
			ContentValues values;
			String[] selectionArgs = { null };
			switch (which) {
			case 0:
				uri = Uri.parse("content://com.provider.mobitrade/saledocs");
				values = new ContentValues();

				values.put("targstatus", 3);

				values.put("targbacktype", which + 20);
				values.put("moddate", new DateBuilder().getNow());

				values.put("gps", lati);

				selectionArgs[0] = selectedItem;

				cont.getContentResolver().update(uri, values,
						"iddoc = ?", selectionArgs);
				getVizits();

				catAdapter.notifyDataSetChanged();

				new RunExchange().addQuenie(cont, "", "StandardExchange", MainActivity.terCode, 0, 0, 0, "", "");

				new RunExchange().onReceive2(cont);
				break;
			case 1:
				uri = Uri.parse("content://com.provider.mobitrade/saledocs");
				values = new ContentValues();
				values.put("targstatus", 3);
				
				values.put("targbacktype", which + 20);
				values.put("moddate", new DateBuilder().getNow());
				values.put("gps", lati);
				
				selectionArgs[0] = selectedItem;

				cont.getContentResolver().update(uri, values,
						"iddoc = ?", selectionArgs);

				getVizits();
				catAdapter.notifyDataSetChanged();
				
				new RunExchange().addQuenie(cont, "", "StandardExchange", MainActivity.terCode, 0, 0, 0, "", "");
				new RunExchange().onReceive2(cont);
				
				break;
			case 2:
				uri = Uri.parse("content://com.provider.mobitrade/saledocs");
				values = new ContentValues();
				values.put("targstatus", 3);
				
				values.put("targbacktype", which + 20);
				values.put("moddate", new DateBuilder().getNow());
				values.put("gps", lati);
				
				selectionArgs[0] = selectedItem;

				cont.getContentResolver().update(uri, values,
						"iddoc = ?", selectionArgs);

				getVizits();
				catAdapter.notifyDataSetChanged();
				
				new RunExchange().addQuenie(cont, "", "StandardExchange", MainActivity.terCode, 0, 0, 0, "", "");
				new RunExchange().onReceive2(cont);
				
				break;
			} 
		}
	};
	
	DialogInterface.OnClickListener myClickListenerTorg = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// The "all" label maps back to the empty filter, and any other entry is used as the
			// territory name.
			String s = filterTorgSet.get(which);
			if (s.equals(getString(R.string.vse))) {
				filterTorg = "";
			} else {
				filterTorg = s;
			}
			updateFilter();
		}
	};
	
	DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
	    @Override
	    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) { 
	    	
	    	// Builds a yyyyMMdd string with the 0-based month plus 1, each part padded to two
	    	// digits; monthOfYear 2 gives "03" and day 5 gives "05". The list is then rebuilt.
	    	Calendar sel = Calendar.getInstance();
	    	sel.set(year, monthOfYear, dayOfMonth, 0, 0);
	    	
	    	String sd = "" + sel.get(Calendar.YEAR);
	        int curMonth = sel.get(Calendar.MONTH) + 1;
	    	if (curMonth < 10) {
	    		sd = sd + "0" + String.valueOf(curMonth);
	    	} else {
	    		sd = sd + Integer.toString(curMonth);
	    	}
	    	int curDay = sel.get(Calendar.DATE);
	    	if (curDay < 10) {
	    		sd = sd + "0" + Integer.toString(curDay);
	    	} else {
	    		sd = sd + Integer.toString(curDay);
	    	}
	     	updateFilter();
		};
	};
	
	DatePickerDialog.OnDateSetListener myCallBackDeliv = new DatePickerDialog.OnDateSetListener() {
	    @Override
	    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) { 
	    	
	    	// Same date formatting as myCallBack, followed by a list refresh.
	    	Calendar sel = Calendar.getInstance();
	    	sel.set(year, monthOfYear, dayOfMonth, 0, 0);
	    	
	    	String sd = "" + sel.get(Calendar.YEAR);
	        int curMonth = sel.get(Calendar.MONTH) + 1;
	    	if (curMonth < 10) {
	    		sd = sd + "0" + Integer.toString(curMonth);
	    	} else {
	    		sd = sd + Integer.toString(curMonth);
	    	}
	    	int curDay = sel.get(Calendar.DATE);
	    	if (curDay < 10) {
	    		sd = sd + "0" + Integer.toString(curDay);
	    	} else {
	    		sd = sd + Integer.toString(curDay);
	    	}
	     	updateFilter();
		};
	};
	
	DialogInterface.OnClickListener repDelAgentListYes = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case Dialog.BUTTON_POSITIVE:
				// Confirms the replacement from dialog 9, sending the scanned code again with
				// fromDoc taken from the third element of the converted code.
				String[] data = new ConvertNumber().ConvertBarCodeToNumber(scanRes, cont);
				
				RepDevAgent(scanRes, "0", data[2]);
		    }
		}
	};	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // A null intent, for example when the scan is cancelled, is ignored.
	    if (data==null) {return;}
	    if (requestCode == 5) {
	      // The first character of the result picks the handler. A missing result is ignored,
	      // and an empty one matches neither handler.
	      scanRes =  data.getStringExtra("la.droid.qr.result");
	      if (scanRes==null) {return;}
	      scanRes = scanRes.trim();
			// A leading "0" looks for a listed document, and a leading "1" goes straight to the
			// server.
			if (scanRes.startsWith("0")) {
				findDoc(scanRes);
			} else if (scanRes.startsWith("1")) {
				findDocPer(scanRes);
			}
	    }
	}

	private boolean checkSwUpd() {
		int ver = new SystemUtils().getPackageVersionCode(this);
		int vsr = new MyPreferences().getInt(cont, "swverinsrv");
  		// True when the installed version code is lower than the saved server version; for
  		// example, 41 against 42 gives true.
  		if (ver < vsr) {
  			return true;
  		} else {
  			return false;
  		}
	}

	public void butSDocUpd_click(View v) {
		// Queues a standard exchange on demand, using MainActivity's territory code.
		new RunExchange().addQuenie(cont, "", "StandardExchange", MainActivity.terCode, 0, 0, 0, "", "");
		new RunExchange().onReceive2(cont);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The plain update button shows while no exchange runs and the coloured one while it does;
		// the receiver below keeps this current.
		if (new MTUtils().exchageGetStatus(cont)==false) {
			exchButton.setVisibility(View.VISIBLE);
			exchButtonColor.setVisibility(View.GONE);
		} else {
			exchButton.setVisibility(View.GONE);
			exchButtonColor.setVisibility(View.VISIBLE);
		}

		IntentFilter intentFilter = new IntentFilter(new IntentFilter("com.priritix.mobitrade.EXSTATUS_CHANGED"));
		// On each exchange-status broadcast the buttons are switched and the list is rebuilt, so
		// rows reflect data just synced. Both receivers are registered here and unregistered in
		// onPause, so they are active only while the screen is in front.
		rec = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String Base = intent.getStringExtra("EXCHMODE");
				if (new MTUtils().exchageGetStatus(cont)==false) {
					exchButton.setVisibility(View.VISIBLE);
					exchButtonColor.setVisibility(View.GONE);
				} else {
					exchButton.setVisibility(View.GONE);
					exchButtonColor.setVisibility(View.VISIBLE);
				}
				updateFilter();
            }
        };
		registerReceiver(rec, intentFilter);
		
		IntentFilter intentFilter2 = new IntentFilter(new IntentFilter("com.priritix.mobitrade.TOAST_UPDATED"));
		  // RepDevAgent's worker thread reports through this broadcast, so its toasts appear on
		  // the main thread where receivers run.
		  toastReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                String Toasts = intent.getStringExtra("message");
				Toast.makeText(cont, Toasts, Toast.LENGTH_LONG).show();
            }
        };
		registerReceiver(toastReceiver, intentFilter2);
		
		// Restarts location listening, because onPause removed it and showLocation stops it after
		// two fixes.
		updateGeo();
		updateFilter();
	}
	
	public void updateGeo() {
		boolean result = false;
	     // Listening starts only for posEnable 0 or 2. From API 23 on, at least one of fine or
	     // coarse location must also be granted.
	     if ((MainActivity.posEnable == 0) || (MainActivity.posEnable == 2)) {
	    	result = true;
	 		if (Build.VERSION.SDK_INT >= 23) {
	 			if  (ContextCompat.checkSelfPermission(cont, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
	 				 ContextCompat.checkSelfPermission(cont, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {
	 				result = false;
	 			}
	 		}
	     }
	    if (result) { 
        	gpsCounter = 0;
            // Both providers feed one listener, at most every 10 seconds or 10 metres. Resetting
            // gpsCounter gives this round two more fixes.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10*1000, 10, locationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10*1000, 10, locationListener);
	    }

	}
	private BroadcastReceiver rec;
	
	private BroadcastReceiver toastReceiver;

	@Override
	protected void onPause() {
		super.onPause();
		
		unregisterReceiver(rec);
		unregisterReceiver(toastReceiver);

	     // Uses the same condition as updateGeo, so updates are removed only when they could have
	     // been requested and locationManager is non-null.
	     boolean result = false;
	     if ((MainActivity.posEnable == 0) || (MainActivity.posEnable == 2)) {
	    	result = true;
	 		if (Build.VERSION.SDK_INT >= 23) {
	 			if  (ContextCompat.checkSelfPermission(cont, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
	 				 ContextCompat.checkSelfPermission(cont, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {
	 				result = false;
	 			}
	 		}
	    }
	    
	    if (result) { 
	    	locationManager.removeUpdates(locationListener);
	    }
 	}

	private LocationListener locationListener = new LocationListener() {
	    public void onLocationChanged(Location location) {
	    	showLocation(location);
	    }

	    public void onProviderDisabled(String provider) {}

	    public void onProviderEnabled(String provider) {}

	    public void onStatusChanged(String provider, int status, Bundle extras) {
	    	// Either provider's status goes to posStatus, which is later passed to dataToNMEA0183.
	    	if (provider.equals(LocationManager.GPS_PROVIDER)) {
	    		MainActivity.posStatus = status;
	    	} else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
	    		MainActivity.posStatus = status;
	    	}
	    	}
	};

	private void showLocation(Location location) {
	    if (location == null)
	      return;
	    // GPS and network fixes are stored alike. posActual is set to now, which is what the
	    // freshness checks against maxDef compare to.
	    if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
	    	MainActivity.posType = "S";
	    	MainActivity.posLatitude = location.getLatitude();
	    	MainActivity.posLongitude = location.getLongitude();
	    	MainActivity.posSpeed = location.getSpeed();
	    	MainActivity.posTime = location.getTime();
			MainActivity.position = (new ConvertNumber()).dataToNMEA0183(location, MainActivity.posStatus);
			MainActivity.posActual = (new DateBuilder()).getNow();
	    } else if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
	    	MainActivity.posType = "S";
	    	MainActivity.posLatitude = location.getLatitude();
	    	MainActivity.posLongitude = location.getLongitude();
	    	MainActivity.posSpeed = location.getSpeed();
	    	MainActivity.posTime = location.getTime();
			MainActivity.position = (new ConvertNumber()).dataToNMEA0183(location, MainActivity.posStatus);
			MainActivity.posActual = (new DateBuilder()).getNow();
	    }
		
		// The counter also rises for fixes from other providers. On the second fix listening stops
		// until updateGeo runs again.
		gpsCounter++;
		
	    if (gpsCounter > 1) {
  	        boolean resultL = true;
			if (Build.VERSION.SDK_INT >= 23) { 
				if  (ContextCompat.checkSelfPermission(cont, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
					 ContextCompat.checkSelfPermission(cont, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {
					resultL = false;
				}
			}
			if (resultL) {
			  	locationManager.removeUpdates(locationListener);
			}
	    } 
	}


	private void createNewFilter() {
		DateBuilder dtb = new DateBuilder();
		
		// Stores DateBuilder.getDate as "workdate"; onCreate reads it right after.
		new MyPreferences().setLong(cont, "workdate", dtb.getDate(cont));
	}
		
	private boolean checkParameters(Context cnt) {
		// A blank "inetserver0" setting or no network connection stops the server call before any
		// request is built.
		if (new MyPreferences().getString(cnt, "inetserver0").trim().length() == 0) return false;
		NetInfo netInfo = new NetInfo();
		if (!netInfo.isOnline(cnt)) return false;
		return true;
	}

	/**
	 * Runs the "replagent" SOAP call on a new thread, because network calls cannot run on the main
	 * thread, and reports back only through broadcasts. sFind is converted into a number and date,
	 * and fromDoc is sent as "onsales".
	 */
	private void RepDevAgent(final String sFind, final String what, final String fromDoc) {
		
		
		Thread downloadThread = new Thread(new Runnable() {
			public void run() {

				boolean val = checkParameters(cont);
				// On a failed precheck it broadcasts INFO_UPDATED with an empty status and sends
				// nothing.
				if (!val) {
					Intent intentZ = new Intent("com.priritix.mobitrade.INFO_UPDATED");
					intentZ.putExtra("infostatus", "");
					cont.sendBroadcast(intentZ);
					return;
				}
		
				
				String testname = "replagent";
				String agentNum = "";
				String agentDate = "";
				
				String[] data = new ConvertNumber().ConvertBarCodeToNumber(sFind, cont);
				agentNum = data[0];
				agentDate = data[1];
		
				
				String[] wsAddress = new NetInfo().getWSAddress(cont);
				String METHOD_NAME = testname;
				String NAMESPACE = wsAddress[0];
				
				String SOAP_ACTION = NAMESPACE + "#mobit:" + testname;
				// Basic-auth transport built from elements 3 to 5 of the web-service address; the
				// SOAP action joins the namespace in element 0 with "#mobit:" and the method name.
				HttpTransportSE ht = new ExService.HttpTransportBasicAuthSE(wsAddress[3], wsAddress[4], wsAddress[5]);
				ht.debug = true;
		
				SoapObject request = new SoapObject("http://mt.vendor.example",
						METHOD_NAME);
				PropertyInfo pi = null;
				
				pi = new PropertyInfo();
				pi.setName("swid");
				// The device id travels as "swid". All other fields go as one JSON string in
				// "data".
				pi.setValue(MainActivity.devID);
				request.addProperty(pi);
		
				JSONObject jsonObject = new JSONObject();
				
				
				// If building the JSON fails partway, the fields already added are still sent.
				try {
					jsonObject.put("num", agentNum);
					jsonObject.put("date", agentDate);
					jsonObject.put("onsales", fromDoc);
					
					String usrId = new MTUtils().getSystemParameterStr(cont, "usercode");
					ContentResolver cr;
					Cursor cursor;
					String sq = "SELECT sid FROM stores WHERE user = ?";
					Uri uri = MainActivity.URIrawquery;
					cr = cont.getContentResolver();
					String[] argsZ = {usrId};
					cursor = cr.query(uri, null, sq, argsZ, null);
					String res = "";
					// Only the first store found for the user goes into "new"; with no store it is
					// an empty string.
					if (cursor.moveToFirst()) {
						res = cursor.getString(cursor.getColumnIndex("sid"));
					}
					cursor.close();
					
					jsonObject.put("new", res);
		
				} catch (Exception e) {
		
				}

				pi = new PropertyInfo();
				pi.setName("data");
				pi.setValue(jsonObject.toString());
				request.addProperty(pi);
		
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				envelope.implicitTypes = true;
				envelope.setOutputSoapObject(request);
		
				try {
					ht.call(SOAP_ACTION, envelope);
					String response = envelope.getResponse().toString();
		
					// The reply must be JSON with a "replagent" object. A missing object or
					// missing status leaves the screen unchanged.
					jsonObject = new JSONObject(response);
		
				if (!jsonObject.isNull("replagent")) {
					jsonObject = jsonObject.getJSONObject("replagent");
				
					if (!jsonObject.isNull("status")) {
						// Status "0" shows the completion toast, queues an exchange with the
						// terCode read in onCreate and broadcasts QUENIED_CHANGED2. Any other
						// status shows the server's "comment" as a toast.
						if (jsonObject.getString("status").equals("0")) {
							final Intent toastIntent = new Intent(
									"com.priritix.mobitrade.TOAST_UPDATED");
							toastIntent.putExtra("message",
									getString(R.string.zamenazavershena));
							cont.sendBroadcast(toastIntent);
							new RunExchange().addQuenie(cont, "", "StandardExchange", terCode, 0, 0, 0, "", "");
							Intent myIntentZ = new Intent("com.priritix.mobitrade.QUENIED_CHANGED2");
							sendBroadcast(myIntentZ);
						} else {
							Intent intent1 = new Intent("com.priritix.mobitrade.TOAST_UPDATED");
							intent1.putExtra("message", jsonObject.getString("comment"));
							cont.sendBroadcast(intent1);
						}
					}
				}
		
				} catch (Exception e) {
					// Transport and parsing failures are only printed; the user gets no message.
					e.printStackTrace();
				}
			}
		});
		downloadThread.start();
	}

}
