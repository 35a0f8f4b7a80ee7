/*
 * Runs the app's main screen. On creation it upgrades the local database through a raw-query
 * content provider, completes the device identifiers and seeds default rows. It then shows or
 * hides menu tiles according to the stored user mode and the number of license days left. Each
 * menu button first checks six runtime permissions and then opens another screen, while the sync
 * button queues a data exchange and starts it. While the screen is resumed, receivers registered
 * in onResume update the progress bar, the sync button, the status text and a message stack, and
 * onPause unregisters them in step. Location fixes and several settings live in public static
 * fields that other code reads, with cont, terCode and fmode shared the same way.
 */
package com.priritix.mobitrade;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;

public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";
    public static final boolean APP_SETTINGS_DEBUG = true;
    private static final String READ_PHONE_STATE_PERMISSION = "android.permission.READ_PHONE_STATE";
    private static final String WRITE_EXTERNAL_STORAGE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";
    private static final String READ_CONTACTS_PERMISSION = "android.permission.READ_CONTACTS";
    private static final String ACCESS_COARSE_LOCATION_PERMISSION = "android.permission.ACCESS_COARSE_LOCATION";
    private static final String ACCESS_FINE_LOCATION_PERMISSION = "android.permission.ACCESS_FINE_LOCATION";
    private static final String CAMERA_PERMISSION = "android.permission.CAMERA";
    /**
     * Both request codes are 10001, so results for either one arrive in the same branch of
     * onRequestPermissionsResult and onActivityResult.
     */
    private static final int REQUEST_READ_PHONE_STATE = 10001;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 10001;

    /**
     * Broadcast actions handled by the receivers in onResume: ACTION_LOAD carries CURRVAL, MAXVAL
     * and EXCHMODE, PROGRESS_BAR carries progress and max, INFO_UPDATED carries infostatus, and
     * LOG_UPDATED and TOAST_UPDATED carry message.
     */
    public static final String ACTION_LOAD = "com.priritix.mobitrade.ACTION_LOAD";
    public static final String PARAM_PINTENT = "pendingIntent";
    public static final String EXSTATUS_CHANGED = "com.priritix.mobitrade.EXSTATUS_CHANGED";
    public static final String QUENIED_CHANGED = "com.priritix.mobitrade.QUENIED_CHANGED2";
    public static final String PROGRESS_BAR = "com.priritix.mobitrade.PROGRESS_BAR";
    public static final String MESSAGES_UPDATED = "com.priritix.mobitrade.MESSAGES_UPDATED";
    public static final String INFO_UPDATED = "com.priritix.mobitrade.INFO_UPDATED";
    public static final String LOG_UPDATED = "com.priritix.mobitrade.LOG_UPDATED";
    public static final String TOAST_UPDATED = "com.priritix.mobitrade.TOAST_UPDATED";
    public static final String LICENSE_UPDATED = "com.priritix.mobitrade.LICENSE_UPDATED";
    public static final String SAVED_DOCUMENT = "com.priritix.mobitrade.SAVED_DOCUMENT";
    public static final String FOLDERONSD = "mobitrade";
    public static final String NAMESPACE = "http://mt.vendor.example";
    /**
     * Used as activity result codes: onActivityResult treats STATUS_STOP as the end of an exchange
     * and STATUS_STARTUPDATE as a request to install, and any code of at least twice
     * STATUS_STARTUPDATE as a progress maximum.
     */
    public static final int STATUS_START = 100000;
    public static final int STATUS_STARTUPDATE = 150000;
    public static final int STATUS_STOP = 200000;
    public static int textSizeInOrder = 0;
    public static int longOperPrices = 0;
    public static int longOperStocks = 0;
    public static int longOperGoods = 0;
    public static int longOperRetails = 0;
    /**
     * Set outside this class to close the screen; onResume clears it and calls finish once.
     */
    public static boolean needFinish;
    /**
     * When still empty at the end of onCreate, filled from the GCMToken preference.
     */
    public static String GCMToken = "";

    /**
     * Loaded from stored system parameters in onCreate and completed by getID; if MAC, IMEI and
     * Android ID are all empty, the activity closes.
     */
    public static String SSID;
    public static String MACWIFI;
    public static String IMEI;
    public static String androidId;
    public static String devID;
    /**
     * Code of the chosen territory, set by the territory dialog or by checkPref and passed with
     * each StandardExchange request.
     */
    public static String terCode = "";//Регион
    /**
     * Static context assigned in onCreate; helpers and receivers use it instead of this.
     */
    public static Context cont;
    /**
     * Provider URI whose selection string is run as a raw SQL statement; used here for schema
     * changes, deletes and ad-hoc selects.
     */
    public static final Uri URIrawquery = Uri.parse("content://com.provider.mobitrade/rawquery");

    /**
     * Copy of the gpsok preference read in onCreate; the values 0 and 2 turn on location tracking
     * for this run.
     */
    public static int posEnable;
    public static boolean showArt;
    public static boolean showBar;
    public static boolean showBadIIN;
    public static boolean enabledGPS = false;
    /**
     * Shared location state filled by showLocation; posStatus comes from onStatusChanged, and
     * posActual is the time of receipt from DateBuilder.getNow.
     */
    public static long lastExchange = 0L;
    public static String position = "";
    public static String posType = "X";
    public static double posLatitude = 0.0;
    public static double posLongitude = 0.0;
    public static long posTime = 0L;
    public static double posSpeed = 0.0;
    public static int posStatus = 0;
    public static long posActual = 0L;
    public static long maxDef = 180L;
    
	/**
	 * Each of the seven receivers assigned in onResume is unregistered in onPause along with
	 * downloadReceiver; the two lists must stay in step, because unregistering a receiver that is
	 * not registered throws.
	 */
	private BroadcastReceiver statusReceiver;
	private BroadcastReceiver licenseUpdateReceiver;
	private BroadcastReceiver licenseUpdateReceiver2;
	private BroadcastReceiver progressBarReceiver;
	private BroadcastReceiver infoReceiver;
	private BroadcastReceiver logReceiver;
	private BroadcastReceiver toastReceiver;
    private BroadcastReceiver exchangeStatusReceiver;
	private BroadcastReceiver mRegistrationBroadcastReceiver;

    /**
     * Parallel lists filled by updateTerritory: index i of each list describes the same territory
     * row, and dialog 0 hands the clicked index to myClickListener.
     */
    public ArrayList<String> nameRMTP;
    public ArrayList<String> codeRMTP;
    public ArrayList<Integer> modeRMTP;
    /**
     * Becomes true once a territory is picked or restored by checkPref; the order and price
     * buttons do nothing until then, and the debts button needs it except in mode 4.
     */
    public boolean selectedRMTP = false;
    public ArrayList<String> logObmena;
    public boolean reqStocks = false;
    public boolean reqStocksAuto = false;
	public String packFile = "";
	     
    ProgressDialog pd;
    ProgressDialog pd1;
    ProgressBar pb;
    
    /**
     * Queue of log messages driven by logReceiver: new text is appended and each timer tick
     * removes the oldest entry.
     */
    public static ArrayList<String> sayStack;

    private MyCountDownTimer mCountDownTimer;
	private TextView mInformationTextView;
	private ProgressBar mRegistrationProgressBar;

    private long mId;
    DownloadManager downloadManager;

    public String fd;
    public String inputFileName;
    public String outputFileName;
    public String outputFileNameF;
    public String outputFileNameZip;
    
    public TextView tvIDApp;
    public Button btSync;
    public Button btSyncText;
    public Button btSyncColor;
    public Button btNastroiki;
    public TextView tvAlert; 
    public TextView tvActSt;
    public int cnRM = 0;
    public int cnTov = 0;
    public int cnKln = 0;
    public int cnSkl = 0;
    public int cnPL = 0;
    public int cnCN = 0;
    public int cnOst = 0;
    public int cnDeb = 0;
    public int cnSK = 0;
    public TextView tvcnRM;
    public TextView tvcnTov;
    public TextView tvcnKln;
    public TextView tvcnSkl;
    public TextView tvcnPL;
    public TextView tvcnCN;
    public TextView tvcnOst;
    public TextView tvcnDeb;
    public TextView tvcnSK;
    public TextView tvFZS;
    public Button btDolgi;
    public Button btZakaz;
    public Button btOtchety;
    public Button btVisits1;
    public Button btRMTP;
    public String personasReq = "";
    public ArrayList<String> personasList;
    public ArrayList<String> personasListCode;

    public boolean needUpdateIerarh = false;
    public ArrayList<String> sFileList;
    /**
     * Counts fixes received since the last onResume; showLocation stops updates at the second.
     */
    public int gpsCounter = 0;
    public ArrayList<String> userListFromXml;

    public boolean needExchange = false;
    public boolean updateMode = false;

	public boolean oldSoftware = false;
	public boolean chasObnovleniyeOstatkov = false;
    public int pdmax = 0;
    public boolean idetObmen = false;
    String plper = "";
    final String DOWNLOAD_FILE = "http://vendor.example/v5/MobiTRADE.apk";
    public static int fmode;
    public static int apiVersion;
    public static boolean initComplete;
    public static boolean initArchive;
    /**
     * Set in onStart and returned by instance().
     */
    private static MainActivity inst;


    /**
     * Timer whose ticks broadcast "minus" on LOG_UPDATED, so logReceiver drops one queued message
     * per interval; finishing does nothing.
     */
    public class MyCountDownTimer extends CountDownTimer {
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        	Intent intent = new Intent(LOG_UPDATED);
            intent.putExtra("message", "minus");
            sendBroadcast(intent);
        }

        @Override
        public void onFinish() {
        }
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        cont = this;

        //Проверяем версию БД!
        int tmpver = new MyPreferences().getInt(cont, "dbver", 0);
        // Schema versions below 5000 are rebuilt. Each entry from getDBStricture names a table in
        // slot 0, which is dropped, and when it has a second slot that slot holds the body of the
        // create statement. An entry with a single element only drops its table. Rows in the
        // rebuilt tables are lost, and the version is stored afterwards so the rebuild runs once.
        if (tmpver < 5000) {
            ArrayList<String[]> ers = new MTUtils().getDBStricture();
            for (int ss = 0; ss < ers.size(); ss++) {
                cont.getContentResolver().query(URIrawquery, null,  "DROP TABLE IF EXISTS " + ers.get(ss)[0], null, null);
                if (ers.get(ss).length >= 2) {
                    cont.getContentResolver().query(URIrawquery, null, "create table " + ers.get(ss)[1] + ";", null, null);
                }
            }
            new MyPreferences().setInt(cont, "dbver", 5000);
        }

        getPackageManager();
        // On API levels above Lollipop, a request is made only when at least one of the six
        // permissions is missing; requestPermission asks for the whole set, and the answer arrives
        // in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP ){
            if (!(isPermissionGranted(READ_PHONE_STATE_PERMISSION) && isPermissionGranted(WRITE_EXTERNAL_STORAGE_PERMISSION) && isPermissionGranted(READ_CONTACTS_PERMISSION) && isPermissionGranted(ACCESS_COARSE_LOCATION_PERMISSION) && isPermissionGranted(ACCESS_FINE_LOCATION_PERMISSION) && isPermissionGranted(CAMERA_PERMISSION))) {
                requestPermission(READ_PHONE_STATE_PERMISSION, REQUEST_READ_PHONE_STATE);
            }
        }

        tvIDApp = (TextView) findViewById(R.id.tvIDApp);

        // Adds the "visit" column to older databases that lack it
        try {	getContentResolver().query(URIrawquery, null, "SELECT visit FROM vizits", null, null).close();	} catch (Exception ee) {	getContentResolver().query(URIrawquery, null, "ALTER TABLE vizits ADD COLUMN visit integer", null, null).close();	};
        // Must run after the column check above, because it selects rows whose visit is null.
        createVisitsFromOrders();

        // The stored value becomes 1 but the local copy stays 0, so this run still tracks
        // location, and onPause writes 2 when it saw 0. Trace: a first launch reads 0 and stores
        // 1, onPause stores 2, and the next launch reads 2 and keeps tracking. If the process ends
        // before onPause, the next launch reads 1 and creates no LocationManager.
        posEnable = (new MyPreferences().getInt(cont, "gpsok", 0));
        if (posEnable == 0) new MyPreferences().setInt(cont,"gpsok", 1);

        sayStack = new ArrayList<String>();
        // Runs for 36,000,000 ms with a tick every 1000 ms; logReceiver starts or restarts it
        // whenever a message is queued.
        mCountDownTimer = new MyCountDownTimer(36000000,1000);
        
        
        btSync = (Button) findViewById(R.id.butSync);
        btSyncText = (Button) findViewById(R.id.butSync1);
        btSyncColor = (Button) findViewById(R.id.butSync_Color);
        
        // Otherwise locationManager stays null: checkEnabled then returns false, and onPause and
        // onResume skip the location code by the same posEnable test.
        if (posEnable == 0 || posEnable == 2) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        
        
        // Stored identifiers are read first so that getID only fills the ones still empty; trim
        // needs getSystemParameterStr to return a non-null string.
        IMEI = (new MTUtils().getSystemParameterStr(cont, "imei")).trim();
        MACWIFI = (new MTUtils().getSystemParameterStr(cont, "mac")).trim();
        SSID = (new MTUtils().getSystemParameterStr(cont, "ssid")).trim();
        androidId = (new MTUtils().getSystemParameterStr(cont, "androidid")).trim();

        getID();

        // finish only schedules closing, so the rest of onCreate still runs after the toast.
        if (MACWIFI.length() == 0  && IMEI.length()==0 && androidId.length()==0)             {
            Toast.makeText(cont, R.string.maidentifikatorynenaydeny, Toast.LENGTH_LONG).show();
            finish();
        }
        fd = cont.getFilesDir().toString() ;

        pd = new ProgressDialog(this);
        pd1 = new ProgressDialog(this);
        
        nameRMTP = new ArrayList<String>();
        codeRMTP = new ArrayList<String>();
        modeRMTP = new ArrayList<Integer>();
        logObmena = new ArrayList<String>();

        pb = (ProgressBar) findViewById(R.id.progressBar1);
        pb.setVisibility(View.INVISIBLE);
        pb.setMax(0);
        pb.setProgress(0);

        personasList = new ArrayList<String>();
        personasListCode = new ArrayList<String>();
        btRMTP = (Button) findViewById(R.id.butRMTP1);
        btVisits1 = (Button) findViewById(R.id.butVisits1);
        tvAlert = (TextView) findViewById(R.id.tvAlert);

        // fmode decides which tiles tuneInterface shows, which territory query updateTerritory
        // runs and which reports dialog 6 lists.
        fmode = new MTUtils().getSystemParameterInt(cont,"usermode");
        apiVersion = new MTUtils().getSystemParameterInt(cont,"API");
        initComplete = new MTUtils().getSystemParameterBoolean(cont,"initialization_complete");
        initArchive = new MTUtils().getSystemParameterBoolean(cont, "initialization_archive");
        devID = new MTUtils().getSystemParameterStr(cont, "devid");
        // An empty devid marks a first launch: a fixed id and the default display flags are stored
        // once, and later launches skip this block because devid is then non-empty.
        if (devID.equals("")) {
        	devID="00000000-0000-0000-0000-000000000000";
            //Заодно установим параметры по умолчанию
            new MTUtils().setSystemParameter(cont,"devid", devID);
            new MTUtils().setSystemParameter(cont,"zakazolddeep", 0);
            new MTUtils().setSystemParameter(cont,"showbadiin", true);
            new MTUtils().setSystemParameter(cont,"showart", true);
            new MTUtils().setSystemParameter(cont,"showbar", true);
        }


        //Проверим, а есть ли лицензия?
        new LicControl().checkLicense(cont);
        // Runs after the license check and the view lookups, because it reads the Day_Of_License
        // parameter and writes to tvIDApp and btSyncText.
        tuneInterface();
        
        //Рабочие параметры приложения
        showArt = new MTUtils().getSystemParameterBoolean(cont, "showart");
        showBar = new MTUtils().getSystemParameterBoolean(cont, "showbar");
        showBadIIN = new MTUtils().getSystemParameterBoolean(cont, "showbadiin");

        // updateTerritory must fill the territory lists before checkPref looks the stored code up
        // in them.
        updateTerritory();
        checkPref();
        updateInfo(false);
        prepareTable();

        int vc = new SystemUtils().getPackageVersionCode(this);
        int vnec = new MTUtils().getSystemParameterInt(cont, "actualversion");

        // If the stored required version is higher than the installed version code, the update
        // dialog appears; removeDialog makes showDialog build it fresh.
        if (vnec > vc) {
            removeDialog(1);
            showDialog(1);
        }

        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mRegistrationProgressBar.setVisibility(View.GONE);
				SharedPreferences sharedPreferences =
					PreferenceManager.getDefaultSharedPreferences(context);
				sharedPreferences.getBoolean("sentTokenToServer", false);
            }
        };


		// checkPlayServices may show a resolution dialog or finish the activity; the registration
		// service starts only when it returns true.
		if ( checkPlayServices() ) {
			// Start IntentService to register this application with GCM.
			Intent intent = new Intent(this, RegistrationIntentService.class);
			startService(intent);
		}

        if (GCMToken.isEmpty())
            GCMToken = new MyPreferences().getString(this, "GCMToken", "");
    }

    /**
     * Reports whether the app holds the named permission now; every screen button uses it as a
     * gate.
     */
    private boolean isPermissionGranted(String pName) {
        int permissionCheck = ActivityCompat.checkSelfPermission(this, pName);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Completes the device identifiers and stores each newly found one as a system parameter, so
     * later launches read it from storage instead of the system.
     */
    private void getID() {
        if (androidId.length() == 0) {
            try {
                androidId = android.provider.Settings.Secure.getString(cont.getContentResolver(), Settings.Secure.ANDROID_ID);
                new MTUtils().setSystemParameter(cont, "androidid", androidId);
            } catch (Exception ex) {
            }
        } else {
            String ai = Settings.Secure.getString(cont.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A stored Android ID that differs from the current one only triggers a toast; the
            // stored value is kept.
            if (!androidId.equals(ai)) {
                Toast.makeText(cont, "У вас изменился Android ID.", Toast.LENGTH_LONG).show();
            }
        }

        try {
            if (IMEI.length() == 0) {
                // IMEI is read only with phone-state permission and below Android Q. If the device
                // id is null, trim throws, and the empty catch leaves IMEI empty.
                if (isPermissionGranted(READ_PHONE_STATE_PERMISSION) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)) {
                    TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
                    String deviceId = "";
                    if (ActivityCompat.checkSelfPermission(this, READ_PHONE_STATE_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
                        deviceId = telephonyManager.getDeviceId().trim();
                    }
                    if (deviceId != null && deviceId.length() > 0) {
                        IMEI = deviceId;
                        new MTUtils().setSystemParameter(cont, "imei", IMEI);
                    }
                }
            }
        } catch (Exception e) {
        }

        if (MACWIFI.length() == 0) {
            WifiManager wifi = (WifiManager) cont.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            if (info.getMacAddress() != null) {
                // Colons are removed and the letters uppercased, so a valid address is stored as
                // 12 hex digits.
                String mac = info.getMacAddress().replace(":", "").toUpperCase();
                // 02:00:00:00:00:00 is the placeholder address returned on Android 6.0+
                if (mac != null && mac.length() == 12 && !mac.equals("020000000000")) {
                    MACWIFI = mac;
                    new MTUtils().setSystemParameter(cont, "mac", mac);
                }
            }
        }
    }
    /**
     * Links each vizits row that has no visit to a vcln record with the same retail, territory and
     * day start, and creates that record when none exists. Both dates are cut to the start of
     * their day, so two rows for the same client and territory on the same day share one visit
     * record. The link is written through the documents URI and keyed by the vizits _id.
     */
    private void createVisitsFromOrders() {
        Cursor cc = getContentResolver().query(URIrawquery, null,  "SELECT _id,retail,territory,datein,dateout,dateout FROM vizits WHERE visit is null", null, null);
        if (cc.moveToFirst()) {
            do {
                String retail = cc.getString(cc.getColumnIndex("retail"));
                String territory = cc.getString(cc.getColumnIndex("territory"));
                long dateIn = new DateBuilder().getBeginOfDay(cc.getLong(cc.getColumnIndex("datein")));
                long dateOut = new DateBuilder().getBeginOfDay(cc.getLong(cc.getColumnIndex("dateout")));
                int id = cc.getInt(cc.getColumnIndex("_id"));
                //Найдем визит из журнала, если он есть...
                Uri URIVcln = Uri.parse("content://com.provider.mobitrade/vcln");
                Uri URISaleDocs = Uri.parse("content://com.provider.mobitrade/documents");
                // datein is joined into the selection as a number, while retail and territory are
                // bound as arguments.
                Cursor cVCLN = getContentResolver().query(URIVcln, null, "retail = ? AND territory = ? AND datein = " + String.valueOf(dateIn), new String[]{retail, territory}, null);
                if (cVCLN.moveToFirst()) {
                    //Нужно обновить поле Визита в заказе!
                    ContentValues newValues = new ContentValues();
                    int vcln = cVCLN.getInt(cVCLN.getColumnIndex("_id"));
                    newValues.put("visit", vcln);
                    getContentResolver().update(URISaleDocs, newValues, "_id = " + String.valueOf(id), null);

                } else {
                    //Сгенерируем новый визит!
                    ContentValues newValues = new ContentValues();
                    newValues.put("retail", retail);
                    newValues.put("territory", territory);
                    newValues.put("datein", dateIn);
                    newValues.put("dateout", dateOut);
                    // The new id comes from the last path segment of the returned URI; if that
                    // segment is not numeric, parseInt throws.
                    Uri uri = getContentResolver().insert(URIVcln, newValues);
                    int idNew = Integer.parseInt(uri.getLastPathSegment());
                    //Нужно обновить поле Визита в заказе!
                    ContentValues newValues2 = new ContentValues();
                    newValues2.put("visit", idNew);
                    getContentResolver().update(URISaleDocs, newValues2, "_id = " + String.valueOf(id), null);

                }
            } while (cc.moveToNext());
        }

        cc.close();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == REQUEST_READ_PHONE_STATE) {
            boolean pGranted = true;
            for (int i = 0 ;i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    pGranted = false;
                }
            }
            if (!pGranted) {
                Toast.makeText(this, "Не все разрешения не получены, приложение не может нормально функционировать.", Toast.LENGTH_LONG).show();
                showPermissionDialog(this);
            } else {
                getID(); tuneInterface();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }


    }
    /**
     * Instance fields are initialised before onCreate runs, so this array is ready for the first
     * request even though it is declared here.
     */
    private String[] pReq = new String[]{READ_PHONE_STATE_PERMISSION, WRITE_EXTERNAL_STORAGE_PERMISSION, READ_CONTACTS_PERMISSION, ACCESS_COARSE_LOCATION_PERMISSION, ACCESS_FINE_LOCATION_PERMISSION, CAMERA_PERMISSION};

    /**
     * Asks for every permission in pReq under requestCode; the permission argument is not used.
     */
    private void requestPermission(String permission, int requestCode) {
        ActivityCompat.requestPermissions(this, pReq, requestCode);
    }

    /**
     * The dialog cannot be cancelled, so the user must choose between settings and exit.
     */
    private void showPermissionDialog(Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final String appName = getResources().getString(R.string.app_name);

        builder.setTitle(appName);
        builder.setCancelable(false);
        builder.setMessage(appName + " для нормальной работы требует дополнительные разрешения, пожалуйста установите их.");
        builder.setPositiveButton("Настройки", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openAppSettings();
            }
        });
        builder.setNegativeButton("Выход", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Launch the Android settings for this application. From here the user can grant the required permissions.
     */
    private void openAppSettings() {
        final Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        final Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        // This request code sends the return from settings to requestApplicationConfig through
        // onActivityResult.
        startActivityForResult(intent, REQUEST_READ_PHONE_STATE);
    }
    /**
     * Closes the activity if phone-state permission is still missing after the return from
     * settings; other permissions are not checked again here.
     */
    private void requestApplicationConfig() {
        if (!isPermissionGranted(READ_PHONE_STATE_PERMISSION)) {
            finish();
        }
    }

    /**
     * Sets the sync button text from the license days and the exchange state, shows registration
     * details when needed, and hides menu tiles according to fmode. onCreate, the permission
     * result and the license and exchange receivers all call it again.
     */
    private void tuneInterface() {
        int postonIzbr = new MTUtils().getSystemParameterInt(cont,"Day_Of_License");

        if (postonIzbr == 0) btSyncText.setText("Получить лицензию");
        else {
            RunExchange re = new RunExchange();
            if (re.exchangeIsActive(cont)) btSyncText.setText("Идет обмен данными");
            else btSyncText.setText("Обмен данными");
        }

        // Example: with a user code set and Day_Of_License at 7, the text ends with "Заканчивается
        // (7 дней.)"; at 0 it reports no license. From 15 days up with a user code, the text view
        // is hidden.
        if (((new MTUtils().getSystemParameterStr(cont, "usercode").length() == 0 )|| (postonIzbr < 15))) {
            String idtt = "Регистрационная информация:";
            if  (IMEI.length() != 0 ) {
                idtt += "\r\nIMEI: " + IMEI;
            }
            if  (MACWIFI.length() != 0 ) {
                idtt += "\r\nMAC: " + MACWIFI;
            }
            if  (androidId.length() != 0 ) {
                idtt += "\r\nID: " + androidId;
            }
            idtt +=	"\r\nApp ID: " + devID;
            idtt +=	"\r\nВерсия MobiTRADE: " + new SystemUtils().getPackageVersionName(cont);
            if (postonIzbr >= 15) idtt +=	"\r\nЛицензия: Есть";
            else {
                if (postonIzbr==0) idtt +=	"\r\nЛицензия: Нет";
                else idtt +=	"\r\nЛицензия: Заканчивается (" + String.valueOf(postonIzbr) +" дней.)";
            }
            tvIDApp.setText(idtt);
        } else {
            tvIDApp.setVisibility(View.GONE);
        }

        View btnRNMTH = findViewById(R.id.rlRMTP);
        View btnZakazy = findViewById(R.id.rlZakazy);
        View btnVisits = findViewById(R.id.rlVisits);
        View btnDocs = findViewById(R.id.rlSaleDocs);
        View btnCashDocs = findViewById(R.id.rlCashDocs);
        View btnDebts = findViewById(R.id.rlDebets);
        View btnPriceList = findViewById(R.id.rlPrice);
        View btnOtchety = findViewById(R.id.rlOtchety);
        View btnOtchetyOT = findViewById(R.id.rlOtchetyOT);
        View btnMessages = findViewById(R.id.rlMessage);
        // The messages tile is hidden in every mode.
        btnMessages.setVisibility(View.GONE);

        // Modes 0 to 4 each set all nine other tiles; any other value leaves them as the layout
        // defines.
        switch (fmode) {
            case 0:
                btnRNMTH.setVisibility(View.GONE);
                btnZakazy.setVisibility(View.GONE);
                btnVisits.setVisibility(View.GONE);
                btnDocs.setVisibility(View.GONE);
                btnCashDocs.setVisibility(View.GONE);
                btnDebts.setVisibility(View.GONE);
                btnPriceList.setVisibility(View.GONE);
                btnOtchety.setVisibility(View.GONE);
                btnOtchetyOT.setVisibility(View.GONE);
                break;
            case 1:
                btnRNMTH.setVisibility(View.VISIBLE);
                btnZakazy.setVisibility(View.VISIBLE);
                btnVisits.setVisibility(View.GONE);
                btnDocs.setVisibility(View.GONE);
                btnCashDocs.setVisibility(View.GONE);
                btnDebts.setVisibility(View.GONE);
                btnPriceList.setVisibility(View.VISIBLE);
                btnOtchety.setVisibility(View.VISIBLE);
                btnOtchetyOT.setVisibility(View.GONE);
                break;

            case 2:
                btnRNMTH.setVisibility(View.GONE);
                btnZakazy.setVisibility(View.GONE);
                btnVisits.setVisibility(View.GONE);
                btnDocs.setVisibility(View.GONE);
                btnCashDocs.setVisibility(View.VISIBLE);
                btnDebts.setVisibility(View.GONE);
                btnPriceList.setVisibility(View.GONE);
                btnOtchety.setVisibility(View.VISIBLE);
                btnOtchetyOT.setVisibility(View.GONE);
                break;
            case 3:
                btnRNMTH.setVisibility(View.GONE);
                btnZakazy.setVisibility(View.GONE);
                btnVisits.setVisibility(View.GONE);
                btnDocs.setVisibility(View.VISIBLE);
                btnCashDocs.setVisibility(View.GONE);
                btnDebts.setVisibility(View.GONE);
                btnPriceList.setVisibility(View.GONE);
                btnOtchety.setVisibility(View.VISIBLE);
                btnOtchetyOT.setVisibility(View.GONE);
                break;
            case 4:
                btnRNMTH.setVisibility(View.VISIBLE);
                btnZakazy.setVisibility(View.GONE);
                btnVisits.setVisibility(View.GONE);
                btnDocs.setVisibility(View.GONE);
                btnCashDocs.setVisibility(View.GONE);
                btnDebts.setVisibility(View.VISIBLE);
                btnPriceList.setVisibility(View.GONE);
                btnOtchety.setVisibility(View.GONE);
                btnOtchetyOT.setVisibility(View.GONE);
                break;
        }

    }

    @Override
    public void onBackPressed() {
    	long tt = new DateBuilder().getNow();
    	if ((tt - backKeyTime)>2) backKeyTime = tt;
        else 
        super.onBackPressed();
    }

    public long backKeyTime = 0;
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // From here on, instance() returns this activity.
        inst = this;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void butSaleDocs_Click(View view) {
        // Same six-permission gate as the other screen buttons: if any permission is missing, only
        // a toast appears.
        if (!(isPermissionGranted(READ_PHONE_STATE_PERMISSION) && isPermissionGranted(WRITE_EXTERNAL_STORAGE_PERMISSION) && isPermissionGranted(READ_CONTACTS_PERMISSION) && isPermissionGranted(ACCESS_COARSE_LOCATION_PERMISSION) && isPermissionGranted(ACCESS_FINE_LOCATION_PERMISSION) && isPermissionGranted(CAMERA_PERMISSION))) {
            Toast.makeText(cont, "Отсутствуют необходимые разрешения для приложения!", Toast.LENGTH_LONG).show();
            return;
        }

        final Intent intent = new Intent(this, SaleDocsActivity.class);
        this.startActivity(intent);

    }

    public void butVisits_Click(View view) {
        if (!(isPermissionGranted(READ_PHONE_STATE_PERMISSION) && isPermissionGranted(WRITE_EXTERNAL_STORAGE_PERMISSION) && isPermissionGranted(READ_CONTACTS_PERMISSION) && isPermissionGranted(ACCESS_COARSE_LOCATION_PERMISSION) && isPermissionGranted(ACCESS_FINE_LOCATION_PERMISSION) && isPermissionGranted(CAMERA_PERMISSION))) {
            Toast.makeText(cont, "Отсутствуют необходимые разрешения для приложения!", Toast.LENGTH_LONG).show();
            return;
        }

        final Intent intent = new Intent(this, VisitsActivity.class);
        this.startActivity(intent);
    }

    public void butMessages_Click(View view) {
        if (!(isPermissionGranted(READ_PHONE_STATE_PERMISSION) && isPermissionGranted(WRITE_EXTERNAL_STORAGE_PERMISSION) && isPermissionGranted(READ_CONTACTS_PERMISSION) && isPermissionGranted(ACCESS_COARSE_LOCATION_PERMISSION) && isPermissionGranted(ACCESS_FINE_LOCATION_PERMISSION) && isPermissionGranted(CAMERA_PERMISSION))) {
            Toast.makeText(cont, "Отсутствуют необходимые разрешения для приложения!", Toast.LENGTH_LONG).show();
            return;
        }

        final Intent intent = new Intent(this, Messages.class);
        this.startActivity(intent);
    }

    public void butCashDocs_Click(View view) {
        if (!(isPermissionGranted(READ_PHONE_STATE_PERMISSION) && isPermissionGranted(WRITE_EXTERNAL_STORAGE_PERMISSION) && isPermissionGranted(READ_CONTACTS_PERMISSION) && isPermissionGranted(ACCESS_COARSE_LOCATION_PERMISSION) && isPermissionGranted(ACCESS_FINE_LOCATION_PERMISSION) && isPermissionGranted(CAMERA_PERMISSION))) {
            Toast.makeText(cont, "Отсутствуют необходимые разрешения для приложения!", Toast.LENGTH_LONG).show();
            return;
        }

        final Intent intent = new Intent(this, KassaActivity.class);
        this.startActivity(intent);
    }

    /**
     * Starts a standard exchange after the permission, location and license checks. With
     * Day_Of_License at 0, it only runs a background license check and resets lastExchange, and
     * the no-license toast appears only if a license date was ever stored. A licstopex preference
     * of 1 blocks the exchange.
     */
    public void btnSync_Click(View view) {
        if (!(isPermissionGranted(READ_PHONE_STATE_PERMISSION) && isPermissionGranted(WRITE_EXTERNAL_STORAGE_PERMISSION) && isPermissionGranted(READ_CONTACTS_PERMISSION) && isPermissionGranted(ACCESS_COARSE_LOCATION_PERMISSION) && isPermissionGranted(ACCESS_FINE_LOCATION_PERMISSION) && isPermissionGranted(CAMERA_PERMISSION))) {
            Toast.makeText(cont, "Отсутствуют необходимые разрешения для приложения!", Toast.LENGTH_LONG).show();
            return;
        }

        if (IMEI.length()==0 && androidId.length()==0) getID();

        // Disabled location providers block the exchange only when the needposition parameter is
        // set.
        if (!checkEnabled() && new MTUtils().getSystemParameterBoolean(cont, "needposition")) {
            Toast.makeText(cont, "Включите определение местоположения!", Toast.LENGTH_LONG).show();
        } else {
            int postonIzbr = new MTUtils().getSystemParameterInt(cont,"Day_Of_License");
            if (postonIzbr==0) {
                cl();
                if (!new MTUtils().getSystemParameterStr(cont, "date_Of_License").equals("")) {
                    Toast.makeText(cont, R.string.manetlicenzii, Toast.LENGTH_LONG).show();
                }
                lastExchange = 0;
            } else
                if (new MyPreferences().getInt(cont, "licstopex", 0) == 1) {
                    cl();
                    Toast.makeText(cont, R.string.maobmenzapreshen, Toast.LENGTH_LONG).show();
                    lastExchange = 0;
                } else {
                //запуск процедуры обмена
                RunExchange re = new RunExchange();
                //Обмен запускаем только если он не запущен!
                if (!new MTUtils().exchageGetStatus(cont)) {
                    re.addQuenie(cont, "", "StandardExchange", terCode, 0, 0, 0, "", "");
                    new MTUtils().exchageSetStatus(cont, true);
                    re.onReceive2(cont);
                } else {
                    Toast.makeText(this, getString(R.string.mainactivity_exalreadyrun), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Returns true when either the GPS or the network provider is enabled, and false when no
     * LocationManager was created.
     */
    private boolean checkEnabled() {
        if (locationManager == null) {
            return false;
        }
        boolean ss = false;
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            ss = true;
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            ss = true;
        }

        return ss;
    }

    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
        case REQUEST_READ_PHONE_STATE:
            requestApplicationConfig();
            break;
        }

        int mess = resultCode;
        if (mess == STATUS_STOP) {
            //Стоп обмена. Изменим интерфейс
            updateInfo(true);
            pd1.dismiss();
            pdmax = 0;
        } else if (mess == STATUS_STARTUPDATE) {
            installUpdate();
        }
        if ( mess >= STATUS_STARTUPDATE * 2) {
            pdmax = mess - STATUS_STARTUPDATE * 2;
        }
    }
    
    
    /**
     * Shows the stored username in white, which also resets the green status text that
     * infoReceiver writes; the refresh flag is not read.
     */
    private void updateInfo(boolean refresh) {
		tvAlert.setText(new MTUtils().getSystemParameterStr(cont, "username"));
		tvAlert.setTextColor(Color.parseColor("#ffffffff"));
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	if (new LicControl().getLicenseDay(cont) < 45) menu.setGroupVisible(R.id.groupReg, false);
    	menu.setGroupVisible(R.id.groupReg, false); //hide
    	// Each time the menu opens, the check marks are set from the stored showbar, showart and
    	// showbadiin flags.
    	menu.findItem(R.id.item111).setChecked(new MTUtils().getSystemParameterBoolean(cont, "showbar"));
    	menu.findItem(R.id.item112).setChecked(new MTUtils().getSystemParameterBoolean(cont, "showart"));
    	menu.findItem(R.id.item113).setChecked(new MTUtils().getSystemParameterBoolean(cont, "showbadiin"));
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        StringBuilder builder = new StringBuilder();
     
        builder.append("Item Menu");

        builder.append("\r\n groupId: " + String.valueOf(item.getGroupId()));  
        builder.append("\r\n itemId: " + String.valueOf(item.getItemId()));  
        builder.append("\r\n order: " + String.valueOf(item.getOrder()));  
        builder.append("\r\n title: " + item.getTitle());
     
        if ((item.getTitle()).equals("Выход"))
        {
        	finish();
        } else if ("Таблицы".equals(item.getTitle())) {
            final Intent intent = new Intent(this, DBViewer.class);
            this.startActivity(intent);
        }else if ("Регистрация по QR".equals(item.getTitle())) {
            // If no app handles the scan action, startActivityForResult throws and the catch shows
            // a toast instead.
            try {
                Intent intent = new Intent("la.droid.qr.scan");
                intent.putExtra("la.droid.qr.complete", true);
                this.startActivityForResult(intent, 1977);

            } catch (Exception e) {
                Toast.makeText(this, MainActivity.cont.getString(R.string.notqrdroid), Toast.LENGTH_LONG).show();
            }
        } else if ("Отображать артикул".equals(item.getTitle())){
                                new MTUtils().setSystemParameter(cont, "showart", !new MTUtils().getSystemParameterBoolean(cont, "showart"));
                                showArt = new MTUtils().getSystemParameterBoolean(cont, "showart");
        } else if ("Отображать штрихкод".equals(item.getTitle())){
                                new MTUtils().setSystemParameter(cont, "showbar", !new MTUtils().getSystemParameterBoolean(cont, "showbar"));
                                showBar = new MTUtils().getSystemParameterBoolean(cont, "showbar");

        } else if ("Уведомлять об отсутствии ИИН/БИН".equals(item.getTitle())){
                                new MTUtils().setSystemParameter(cont, "showbadiin", !new MTUtils().getSystemParameterBoolean(cont, "showbadiin"));
                                showBadIIN = new MTUtils().getSystemParameterBoolean(cont, "showbadiin");

        } else if ("Настройки1".equals(item.getTitle())){
            // With no admin password stored, settings open directly; otherwise the typed text is
            // checked when OK is pressed.
            if (new MyPreferences().getString(cont,"adminpwd").trim().length()==0) {
                startNastroiki();
            } else {
                final String adminpwd = new MyPreferences().getString(cont, "adminpwd").trim();

                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.maparoladmina);
                alert.setMessage(R.string.mavvediteparol);

                // Set an EditText view to get user input
                final EditText input = new EditText(this);
                alert.setView(input);

                alert.setPositiveButton(getString(R.string.textOk), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String value = input.getText().toString().trim();
                        // Two fixed inputs open the table viewer or empty the data tables. Any
                        // other input must hash with md5 to exactly the stored lowercase hex
                        // value.
                        if (value.equals("dbv")) {
                            startDBViewer();
                        } else if (value.equals("ClearDB")) {
                            clearDB();

                        } else if (adminpwd.equals(md5(value))) {
                            startNastroiki();
                        } else {
                            Toast.makeText(MainActivity.cont, R.string.maparolnekorrekten, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                alert.show();
            } 
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Opens debts only when a territory is selected, or in mode 4 even without one.
     */
    public void butDebts_Click(View view) {
        if (!(isPermissionGranted(READ_PHONE_STATE_PERMISSION) && isPermissionGranted(WRITE_EXTERNAL_STORAGE_PERMISSION) && isPermissionGranted(READ_CONTACTS_PERMISSION) && isPermissionGranted(ACCESS_COARSE_LOCATION_PERMISSION) && isPermissionGranted(ACCESS_FINE_LOCATION_PERMISSION) && isPermissionGranted(CAMERA_PERMISSION))) {
            Toast.makeText(cont, "Отсутствуют необходимые разрешения для приложения!", Toast.LENGTH_LONG).show();
            return;
        }

        if (selectedRMTP || fmode==4) {
            final Intent intent = new Intent(this, debtsActivity.class);
            this.startActivity(intent);
        }
    }

    public void butZakazy_Click(View view) {
        if (!(isPermissionGranted(READ_PHONE_STATE_PERMISSION) && isPermissionGranted(WRITE_EXTERNAL_STORAGE_PERMISSION) && isPermissionGranted(READ_CONTACTS_PERMISSION) && isPermissionGranted(ACCESS_COARSE_LOCATION_PERMISSION) && isPermissionGranted(ACCESS_FINE_LOCATION_PERMISSION) && isPermissionGranted(CAMERA_PERMISSION))) {
            Toast.makeText(cont, "Отсутствуют необходимые разрешения для приложения!", Toast.LENGTH_LONG).show();
            return;
        }

        // Does nothing until a territory is chosen; mode 3 and modes not listed also do nothing.
        if (!selectedRMTP) return;
        switch (fmode) {
            case 1:
                proveritChernoviki();
                final Intent intent1 = new Intent(this, ZakazyActivity.class);
                this.startActivity(intent1);

                break;
            case 2:
                final Intent intent2 = new Intent(this, KassaActivity.class);
                this.startActivity(intent2);
                break;
            case 3:
                break;
            case 4:
                final Intent intent5 = new Intent(this, ZakazyActivity.class);
                this.startActivity(intent5);
                break;
        }
    }

    private void proveritChernoviki() {

    }

    public void ochistkaTablicyZakazov() {

    }

    public void butPrice_Click(View view) {
        if (!(isPermissionGranted(READ_PHONE_STATE_PERMISSION) && isPermissionGranted(WRITE_EXTERNAL_STORAGE_PERMISSION) && isPermissionGranted(READ_CONTACTS_PERMISSION) && isPermissionGranted(ACCESS_COARSE_LOCATION_PERMISSION) && isPermissionGranted(ACCESS_FINE_LOCATION_PERMISSION) && isPermissionGranted(CAMERA_PERMISSION))) {
            Toast.makeText(cont, "Отсутствуют необходимые разрешения для приложения!", Toast.LENGTH_LONG).show();
            return;
        }

        if (selectedRMTP){
            final Intent intent = new Intent(this, PriceListActivity.class);
            this.startActivity(intent);
        }
    }

    public void btnOtchety_Click(View view) {
        if (!(isPermissionGranted(READ_PHONE_STATE_PERMISSION) && isPermissionGranted(WRITE_EXTERNAL_STORAGE_PERMISSION) && isPermissionGranted(READ_CONTACTS_PERMISSION) && isPermissionGranted(ACCESS_COARSE_LOCATION_PERMISSION) && isPermissionGranted(ACCESS_FINE_LOCATION_PERMISSION) && isPermissionGranted(CAMERA_PERMISSION))) {
            Toast.makeText(cont, "Отсутствуют необходимые разрешения для приложения!", Toast.LENGTH_LONG).show();
            return;
        }

        if (fmode != 0) {
            // removeDialog forces the report list to be built again for the current fmode instead
            // of reusing a cached dialog.
            removeDialog(6);
            showDialog(6);

        }
    }

    public void btnOtchetyOT_Click(View view) {
        if (!(isPermissionGranted(READ_PHONE_STATE_PERMISSION) && isPermissionGranted(WRITE_EXTERNAL_STORAGE_PERMISSION) && isPermissionGranted(READ_CONTACTS_PERMISSION) && isPermissionGranted(ACCESS_COARSE_LOCATION_PERMISSION) && isPermissionGranted(ACCESS_FINE_LOCATION_PERMISSION) && isPermissionGranted(CAMERA_PERMISSION))) {
            Toast.makeText(cont, "Отсутствуют необходимые разрешения для приложения!", Toast.LENGTH_LONG).show();
            return;
        }

        final Intent intent = new Intent(this, Reports.class);
        this.startActivity(intent);
    }

    public void butDBView(View view) {
        startDBViewer();
    }

    /**
     * Same password gate as the settings menu item, with the same two fixed inputs.
     */
    public void butNastroiki_Click(View view){
        if (new MyPreferences().getString(cont,"adminpwd").trim().length()==0) {
            startNastroiki();
        } else {
            final String adminpwd = new MyPreferences().getString(cont, "adminpwd").trim();

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.maparoladmina);
            alert.setMessage(R.string.mavvediteparol);

            // Set an EditText view to get user input
            final EditText input = new EditText(this);
            alert.setView(input);

            alert.setPositiveButton(getString(R.string.textOk), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String value = input.getText().toString().trim();
                    if (value.equals("dbv")) {
                        startDBViewer();
                    }else if (value.equals("ClearDB")) {
                        clearDB();
                    }else if (adminpwd.equals(md5(value))) {
                        startNastroiki();
                    } else {
                        Toast.makeText(MainActivity.cont, R.string.maparolnekorrekten, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            alert.show();
        }
    }

    /**
     * Deletes every row of the listed tables with raw DELETE statements and keeps their structure,
     * then closes the activity; prepareTable adds the default rows again on the next onCreate.
     */
    private void clearDB() {
        ArrayList<String> data = new ArrayList<String>();
        data.add("retails");
        data.add("debts");
        data.add("spcons");
        data.add("nomenclature");
        data.add("users");
        data.add("territory");
        data.add("stores");
        data.add("pricelist");
        data.add("specprice");
        data.add("akcii");
        data.add("vizits");
        data.add("pko");
        data.add("price");
        data.add("ostatki");
        data.add("reserv");
        data.add("zakaz");
        data.add("merch");
        data.add("plans");
        data.add("nomgroup");
        data.add("retailmar");
        data.add("specdate");
        data.add("geoinfo");
        data.add("saledocs");
        data.add("reptask");
        data.add("users");

        for (int i = 0; i < data.size(); i++) {
            String s = data.get(i);
            getContentResolver().query(URIrawquery, null, "DELETE FROM " + s, null, null);
        }
        finish();
    }

    /**
     * Both branches open the settings screen; the password check happens in the callers.
     */
    private void startNastroiki() {
        if (new MyPreferences().getString(cont,"adminpwd").isEmpty()) {
            startActivity(new Intent(this, nastroikiActivity.class));
        } else {
            startActivity(new Intent(this, nastroikiActivity.class));
        }
    }

    private void startDBViewer() {
        startActivity(new Intent(this, DBViewer.class));
    }

    /**
     * which indexes both territory lists, which updateTerritory fills in the same order as the
     * adapter of dialog 0. The code is saved in the territory preference so that checkPref can
     * restore it after a restart.
     */
    DialogInterface.OnClickListener myClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        	String s = nameRMTP.get(which);
        	btRMTP.setText(s);
        	selectedRMTP = true;
        	
        	new MyPreferences().setString(cont,"territory", codeRMTP.get(which));
        	terCode = codeRMTP.get(which);
            updateInfo(true);
        }
    };

    DialogInterface.OnClickListener myClickListenerVp = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button opens the site; the negative button just closes the dialog.
            if (which == Dialog.BUTTON_POSITIVE){
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example"));
                    MainActivity.this.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public void butRMTP_Click(View view) {
        showDialog(0);
    }

    /**
     * Saves the chosen person code, empties both person lists and closes the activity.
     */
    DialogInterface.OnClickListener myClickListener2 = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        	personasReq = personasListCode.get(which);
        	personasList.clear();
        	personasListCode.clear();
            finish();
        }
    };


    DialogInterface.OnClickListener myClickListener4 = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        }
    };


    /**
     * which is the row of the list built in dialog 6 for the same fmode, so these branches must
     * follow that order. In mode 1, row 0 is the plan report (typeReport 1) and row 1 is debts. In
     * mode 2, row 0 is debts, and in mode 3, row 0 is report type 4.
     */
    DialogInterface.OnClickListener myClickListener6 = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            if (fmode == 1) {
                if (which == 0) {
                    //Выполнение плана
                    Intent intent = new Intent(cont, Reports.class);
                    intent.putExtra("typeReport", 1);
                    startActivity(intent);

                } else if (which == 1) {
                    //Долги
                    Intent intent = new Intent(cont, debtsActivity.class);
                    startActivity(intent);

                }
            } else if (fmode == 2) {
                if (which == 0) {
                    Intent intent = new Intent(cont, debtsActivity.class);
                    startActivity(intent);

                }

            } else if (fmode == 3) {
                if (which == 0) {
                    Intent intent = new Intent(cont, Reports.class);
                    intent.putExtra("typeReport", 4);
                      startActivity(intent);
                }

            }

        }
    };

    DialogInterface.OnClickListener myClickListenerEM = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which)
        {
        // Row 0 clears reqStocks and row 1 sets it; any other row leaves it unchanged before the
        // refresh.
        if (which == 0) reqStocks = false;
        else if (which == 1) reqStocks = true;
        updateInfo(true);
         }
    };

    DialogInterface.OnClickListener myClickListenerB = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
         //Запускаем обмен данными

            new MyPreferences().setBoolean(cont,"update", true);
            // The update preference is set before the exchange service restarts.
            starEx();
        }
    };

    DialogInterface.OnClickListener myClickListenerB1 = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            //Запускаем обновление
            if (which == Dialog.BUTTON_POSITIVE) {
                Uri uri = Uri.parse("http://vendor.example/ver3/MobiTRADE.apk");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        }
    };

	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 is the default when the extra is missing; only the completion whose id equals mId
            // opens the installer, and other downloads are ignored.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
            if (mId == downloadId) {
                Toast.makeText(getApplicationContext(), R.string.mazagruzkazavershena, Toast.LENGTH_LONG).show();
                String fileUri = downloadManager.getUriForDownloadedFile(downloadId).toString();
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(Uri.parse(fileUri), "application/vnd.android.package-archive");
                startActivity(install);
            }
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        //Диалоги
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ThemeDialogCustom);
        switch (id) {
        	case 0: //.. RMTP
        		// Reloads the territory lists before the adapter wraps nameRMTP.
        		updateTerritory();
        		builder.setTitle(getString(R.string.main_territory));
        		builder.setAdapter(new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, nameRMTP),myClickListener);
            break;
            case 1: //.. Dialog Version
                builder.setTitle(R.string.matrebuetsyaobnovleniye);
                builder.setMessage(R.string.maversiyaustarela);
                builder.setCancelable(false);
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setPositiveButton(getString(R.string.textYes),myClickListenerVp);
                builder.setNegativeButton(getString(R.string.textNo),myClickListenerVp);
            break;
            case 2: //.. Dialog Personas
                builder.setTitle(R.string.maureg);
                builder.setAdapter(new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, personasList),myClickListener2);
            break;
            case 5: //.. Лог проведения обмена данными
                builder.setTitle(R.string.maresult);
                builder.setAdapter(new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, logObmena),myClickListener4);
            break;
            case 6: //.. Список отчетов
                ArrayList<String> listR = new ArrayList<String>();
                if (fmode == 1) {
                    listR.add("Выполнение плана");
                    listR.add("Долги клиентов");
                } else if (fmode == 2) {
                    listR.add("Долги клиентов");

                } else if (fmode == 3) {
                    listR.add("Предварительный расчет заработной платы");

                }
                builder.setTitle(R.string.Reports);
                builder.setAdapter(new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, listR),myClickListener6);
            break;
            default:
                break;
        }
        return builder.create();
    }
    
    /**
     * Stopping the service first makes it start again with exMode 0 and alarmMode false even if it
     * was running; idetObmen stays true until a receiver reports the end.
     */
    public void starEx() {
        Intent intent = new Intent(this, ExService.class);
        intent.putExtra("exMode", 0);
        intent.putExtra("alarmMode", false);
        idetObmen = true;
        stopService(intent);
        startService(intent);
        updateInfo(true);
    }

    /**
     * Hands a package file in the app folder on external storage to the installer by its file URI.
     */
    public void installUpdate() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(Environment.getExternalStorageDirectory() + "/mobitrade/MobiTRADE.apk");
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        startActivity(intent);
    }

    
    /**
     * Reloads the territories whose user matches the current user code, or whose sv matches it in
     * mode 4, sorted by name. The lists are cleared first so repeated calls add no duplicates;
     * with no rows they stay empty.
     */
    public void updateTerritory() {
        //Обновляем регионы
        nameRMTP.clear();
        codeRMTP.clear();
        modeRMTP.clear();
        String ss = "SELECT * FROM territory WHERE user = ? ORDER BY name";
        if (fmode == 4) ss = "SELECT * FROM territory WHERE sv = ? ORDER BY name";
        Cursor cc = cont.getContentResolver().query(URIrawquery, null, ss, new String[] {new MTUtils().getSystemParameterStr(cont,"usercode")}, null);
        if (cc.moveToFirst()) {
            int idColName = cc.getColumnIndex("name");
            int idColsid = cc.getColumnIndex("sid");
            int idColmode = cc.getColumnIndex("mode");
            do {
            	nameRMTP.add(cc.getString(idColName));
                codeRMTP.add(cc.getString(idColsid));
                modeRMTP.add(cc.getInt(idColmode));
            } while (cc.moveToNext());
        }
        cc.close();
    }
    

	@Override
  protected void onPause() {
      super.onPause();
      unregisterReceiver(statusReceiver);
      unregisterReceiver(licenseUpdateReceiver);
      unregisterReceiver(infoReceiver);
      unregisterReceiver(logReceiver);
      unregisterReceiver(toastReceiver);
      unregisterReceiver(exchangeStatusReceiver);
      unregisterReceiver(progressBarReceiver);
	  unregisterReceiver(downloadReceiver);
      // Same test that created locationManager in onCreate. Updates are removed only while a
      // location permission is held, the same condition under which onResume requested them.
      if (posEnable == 0 || posEnable == 2) {
          boolean gps_enabled = true;
          if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
              if (ContextCompat.checkSelfPermission(cont, ACCESS_FINE_LOCATION_PERMISSION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(cont, ACCESS_COARSE_LOCATION_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
                gps_enabled = false;
              }
          }
          if(gps_enabled) {
              locationManager.removeUpdates(locationListener);
          }
          // Records that this run tracked location, which keeps tracking on for the next launch;
          // see the gpsok trace in onCreate.
          if (posEnable == 0) new MyPreferences().setInt(cont,"gpsok", 2);
      }
    }

	@Override
    protected void onResume() {
		// needFinish closes the screen once; the receivers below are still registered, and onPause
		// unregisters them.
		if (needFinish) {
			needFinish = false;
			finish();
		}
		// The sync button state is set here and again each time EXSTATUS_CHANGED arrives.
		if (new MTUtils().exchageGetStatus(cont)) {
			btSync.setVisibility(View.GONE);
			btSyncColor.setVisibility(View.VISIBLE);
			btSyncText.setText("Идет обмен данными");
		} else {
			btSync.setVisibility(View.VISIBLE);
			btSyncColor.setVisibility(View.GONE);
			btSyncText.setText(new MTUtils().getSystemParameterInt(cont, "Day_Of_License") == 0 ? "Получить лицензию" : "Обмен данными");
		}

		IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		registerReceiver(downloadReceiver, intentFilter);

      // EXCHMODE selects the action. An empty value means the exchange finished, so territories,
      // mode and tiles reload, and LicenseUpdate does the same without rereading the mode.
      // BadParameters shows a toast, and install opens the installer. Any other value is progress:
      // CURRVAL out of MAXVAL, which defaults to 100.
      registerReceiver(statusReceiver = new BroadcastReceiver() {
              public void onReceive(Context context, Intent intent) {
                  int counterValue = intent.getIntExtra("CURRVAL",0);
                  int kolDoObmna = intent.getIntExtra("MAXVAL",100);
                  String kExchMode = intent.getStringExtra("EXCHMODE");

                  if ("".equals(kExchMode)) {
                      idetObmen = false;
                      updateTerritory();
                      updateInfo(true);
                      pb.setVisibility(View.INVISIBLE);
                      fmode = new MTUtils().getSystemParameterInt(cont,"usermode");
                      tuneInterface();
                  } else if ("LicenseUpdate".equals(kExchMode)) {
                      idetObmen = false;
                      updateTerritory();
                      updateInfo(true);
                      pb.setVisibility(View.INVISIBLE);
                      tuneInterface();
                  } else if ("BadParameters".equals(kExchMode)) {
                      Toast.makeText(cont, getString(R.string.mainactivity_notconnectparameter), Toast.LENGTH_LONG).show();
                      idetObmen = false;
                      updateInfo(true);
                      pb.setVisibility(View.INVISIBLE);
                  } else if ((kExchMode.equals("install"))) {
                      installUpdate();
                  } else {
                      idetObmen = true;
                      pb.setVisibility(View.VISIBLE);
                      pb.setMax(kolDoObmna);
                      pb.setProgress(counterValue);
                      pd.setSecondaryProgress(75);
                  }
              }
          }, new IntentFilter(new IntentFilter(ACTION_LOAD)));

        registerReceiver(licenseUpdateReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                //Обновляем регионы
                idetObmen = false;
                updateTerritory();
                updateInfo(true);
                tuneInterface();
            }
        }, new IntentFilter(new IntentFilter(LICENSE_UPDATED)));

        registerReceiver(progressBarReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                int pp = intent.getIntExtra("progress", 0);
                int ppm = intent.getIntExtra("max", 100);
                // A max of 0 hides the bar entirely; otherwise the bar shows progress out of max.
                if (ppm == 0) {
                    pb.setVisibility(View.GONE);
                } else {
                    pb.setVisibility(View.VISIBLE);
                    pb.setMax(ppm);
                    pb.setProgress(pp);
                }
            }
	    }, new IntentFilter(new IntentFilter(PROGRESS_BAR)));

	    registerReceiver(infoReceiver = new BroadcastReceiver() {
		    public void onReceive(Context context, Intent intent) {
			    String istat = intent.getStringExtra("infostatus");
			    // An empty status ends the exchange just as an empty EXCHMODE does. Any other text
			    // except BadParameters is shown in green in tvAlert.
			    if ("".equals(istat)) {
				    idetObmen = false;
				    updateTerritory();
				    updateInfo(true);
				    pb.setVisibility(View.INVISIBLE);
				    fmode = new MTUtils().getSystemParameterInt(cont,"usermode");
				    tuneInterface();
			    } else if (("BadParameters".equals(istat))) {
				    Toast.makeText(cont, getString(R.string.mainactivity_notconnectparameter), Toast.LENGTH_LONG).show();
				    idetObmen = false;
				    updateInfo(true);
				    pb.setVisibility(View.INVISIBLE);
			    } else {
				    tvAlert.setText(istat);
				    tvAlert.setTextColor(Color.parseColor("#ff00ff00"));
			    }
		    }
	    }, new IntentFilter(new IntentFilter(INFO_UPDATED)));

	    registerReceiver(toastReceiver = new BroadcastReceiver() {
		    public void onReceive(Context context, Intent intent) {
			    String istat = intent.getStringExtra("message");
			    Toast.makeText(cont, istat, Toast.LENGTH_LONG).show();
		    }
	    }, new IntentFilter(new IntentFilter(TOAST_UPDATED)));

        registerReceiver(logReceiver = new BroadcastReceiver() {
		    public void onReceive(Context context, Intent intent) {
                // извлекаем данные о сообщении
                String evMessage = intent.getExtras().getString("message");
                if (evMessage.trim().toLowerCase().equals("clear")) {
                    sayStack.clear();
                    mCountDownTimer.cancel();
                } else if (evMessage.trim().toLowerCase().equals("minus")) {
                    if (sayStack.size()>0) {
                        sayStack.remove(0);
                    }
                } else {
                    sayStack.add(evMessage);
                    mCountDownTimer.start();
                }
            }
	    }, new IntentFilter(new IntentFilter(LOG_UPDATED)));

	    registerReceiver(exchangeStatusReceiver = new BroadcastReceiver() {
		    public void onReceive(Context context, Intent intent) {
                //Изменился статус обмена - синхронизируем видимые элементы
                if (new MTUtils().exchageGetStatus(cont)) {
                    btSync.setVisibility(View.GONE);
                    btSyncColor.setVisibility(View.VISIBLE);
                    btSyncText.setText("Идет обмен данными");
                } else {
                    btSync.setVisibility(View.VISIBLE);
                    btSyncColor.setVisibility(View.GONE);
                    btSyncText.setText(new MTUtils().getSystemParameterInt(cont, "Day_Of_License") == 0 ? "Получить лицензию" : "Обмен данными");
                }
            }
	    }, new IntentFilter(new IntentFilter(EXSTATUS_CHANGED)));

          super.onResume();

      if (posEnable == 0 || posEnable == 2) {
          boolean gps_enabled = true;
          if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
              if (ContextCompat.checkSelfPermission(cont, ACCESS_FINE_LOCATION_PERMISSION) != PackageManager.PERMISSION_GRANTED  && ContextCompat.checkSelfPermission(cont, ACCESS_COARSE_LOCATION_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
                  gps_enabled = false;
              }
          }
          checkLocationPermission();
        // gpsCounter restarts at 0, so showLocation takes two new fixes before stopping. Each
        // provider reports no more often than every 10000 ms and every 10 metres of movement.
        if(gps_enabled) {
            gpsCounter = 0;
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, locationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, locationListener);
             }
          }

          // Territories reload before checkPref, so a territory added by an exchange can be
          // restored.
          updateTerritory();
          checkPref();
          updateInfo(true);
    }

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Returns true only when Play services are available. A problem the user can fix shows the
	 * library's dialog under request code 9000; any other problem logs and closes the activity.
	 * Both failure cases return false.
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (apiAvailability.isUserResolvableError(resultCode)) {
				apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
						.show();
			} else {
				Log.i(TAG, "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}


    /**
     * Checks fine location for the calling process or this app.
     */
    public boolean checkLocationPermission() {
          String permission = "android.permission.ACCESS_FINE_LOCATION";
          int res = checkCallingOrSelfPermission(permission);
          return (res == PackageManager.PERMISSION_GRANTED);
    }
    /**
     * Restores the stored territory from the preference. An empty value clears terCode. A
     * non-empty value is searched for in codeRMTP: a match sets terCode, the button text and
     * selectedRMTP. With no match, the button shows the staff-choice text and the stored code is
     * cleared. Needs updateTerritory to have filled the lists first.
     */
    public void checkPref() {
        String code = new MyPreferences().getString(cont, "territory");
        if (new MyPreferences().getString(cont, "territory","").equals("")) {
            terCode = "";
            new MyPreferences().setString(cont,"territory", "");
            code = "";
        }

    	if (!code.equals("")) {
            selectedRMTP = false;
            btRMTP.setText(R.string.mavyborsotrudnika);
	    	
	    	for (int i = 0; i < codeRMTP.size(); i++) {
			    if (codeRMTP.get(i).equals(code)) {
                    terCode = codeRMTP.get(i);
                    btRMTP.setText(nameRMTP.get(i));
                    selectedRMTP = true;
					Uri URI_ter = Uri.parse("content://com.provider.mobitrade/territory");
                    Cursor cTerritory = cont.getContentResolver().query(URI_ter, null, "sid = ?", new String[] {terCode}, null);
                    if (cTerritory.moveToFirst()) {
                        cTerritory.getInt(cTerritory.getColumnIndex("mode"));
                    }
                    cTerritory.close();
			    }
			}

        if (!selectedRMTP) {
            new MyPreferences().setString(cont,"territory", "");
        }
    	}
    }
      
    /**
     * Seeds default rows that other screens expect: a root nomenclature group, two client rows and
     * a price-list row, each with a fixed code. A row is inserted only when a query by its code
     * finds nothing, so repeated calls add nothing.
     */
    public void prepareTable() {
        //Поохраняем начальное значение группы
        {
            Uri uri = Uri.parse("content://com.provider.mobitrade/nomenclature");
            ContentValues ci =  null;
            Cursor cursor = cont.getContentResolver().query(uri, null, "code = ? and isgroup = 1",  new String[] {"mtgroot"}, null);
            if (!cursor.moveToFirst()) {
                ci = new ContentValues();
                ci.put("sid", "00000000-0000-0000-0000-000000000000");
                String s1 = getString(R.string.mainactivity_rootelement);
                ci.put("name", s1);
                ci.put("code", "mtgroot");
                ci.put("parent", "");
                ci.put("unit","");
                ci.put("barcode", "");
                ci.put("artikul", "");
                ci.put("isgroup", 1);
                cont.getContentResolver().insert(uri, ci);
            }
            cursor.close();
        }
        //Поохраняем начальное значение торговой точки
        {
            Uri uri = Uri.parse("content://com.provider.mobitrade/kontragent");
            ContentValues ci =  null;
            Cursor cursor = cont.getContentResolver().query(uri, null, "code = ?",  new String[] {"00000000"}, null);
            if (!cursor.moveToFirst()) {
                ci = new ContentValues();
                ci.put("sid", "00000000-0000-0000-0000-000000000000");
                ci.put("code", "00000000");
                String s1 = getString(R.string.mainactivity_ritailnotfound);
                ci.put("name", s1);
                ci.put("addres", "");
                ci.put("parent", "");
                ci.put("isgroup", 1);
                ci.put("regnom", "");
                ci.put("virtual", 0);
                cont.getContentResolver().insert(uri, ci);
            }
            cursor.close();
            cursor = cont.getContentResolver().query(uri, null, "code = ?",  new String[] {"qqqqqqqq"}, null);
            if (!cursor.moveToFirst()) {
                ci = new ContentValues();
                ci.put("sid", "ffffffff-ffff-ffff-ffff-ffffffffffff");
                ci.put("code", "qqqqqqqq");
                String s1 = getString(R.string.machastnoelico);
                ci.put("name", s1);
                ci.put("addres", "");
                ci.put("parent", "");
                ci.put("isgroup", 0);
                ci.put("regnom", "");
                ci.put("virtual", 0);
                cont.getContentResolver().insert(uri, ci);
            }
            cursor.close();
        }
        //Поохраняем начальное значение прайс листа
        {
            Uri uri = Uri.parse("content://com.provider.mobitrade/pricelist");
            ContentValues ci =  null;
            Cursor cursor = cont.getContentResolver().query(uri, null, "code = ?",  new String[] {"00000000"}, null);
            if (!cursor.moveToFirst()) {
                ci = new ContentValues();
                ci.put("sid", "00000000-0000-0000-0000-000000000000");
                ci.put("code", "00000000");
                String s1 = getString(R.string.mainactivity_pricenotselected);
                ci.put("name", s1);
                cont.getContentResolver().insert(uri, ci);
            }
            cursor.close();
        }
    }

    /**
     * Queues text on the log stack through logReceiver, which is registered only while this
     * activity is resumed.
     */
    public void sayLogRecord(String aa){
        Intent intent = new Intent(LOG_UPDATED);
        intent.putExtra("message", aa);
        sendBroadcast(intent);
    }

    private LocationManager locationManager;
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            showLocation(location);
        }

        @Override
        public void onProviderEnabled(String provider) {
            boolean gps_enabled = true;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(cont, ACCESS_FINE_LOCATION_PERMISSION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(cont, ACCESS_COARSE_LOCATION_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
                    gps_enabled = false;
                }
            }
            if (gps_enabled) {
                // Passes the provider's last known fix on right away; a null fix is ignored by
                // showLocation.
                showLocation(locationManager.getLastKnownLocation(provider));
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Both providers write the same field, so posStatus holds the last status reported by
            // either one.
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                posStatus = status;
            } else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                posStatus = status;
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Returns the digest as 32 lowercase hex characters, two per byte. The masks work on the byte
     * promoted to int: byte 0xA5 (-91) gives a high nibble of 10, shown as 'a', and a low nibble
     * of 5, shown as '5'. Returns null when MD5 is unavailable, and then no password matches.
     */
    private String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.reset();
            // getBytes uses the platform default charset, so a non-ASCII password is hashed in
            // that encoding.
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            // Create Hex String
            int l1=messageDigest.length;
            StringBuilder hexString = new StringBuilder(l1 << 1);
            for (int i=0; i<l1; i++) {
                hexString.append(Character.forDigit((messageDigest[i] & 0xf0) >> 4, 16));
                hexString.append(Character.forDigit(messageDigest[i] & 0x0f, 16));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runs the license check on a new thread and returns without waiting for it.
     */
    public void cl() {
        new Thread(new Runnable() {
            public void run() {
                new LicControl().CheckLicense(cont);
            }
        }).start();
    }

    /**
     * Deletes reservations whose zakazcode is not the _id of a vizits row with status 1 or 2.
     */
    public void updateReserv() {
        Uri uri = Uri.parse("content://com.provider.mobitrade/reserv");
        cont.getContentResolver().delete(uri, "not zakazcode in (SELECT _id FROM vizits WHERE vizits.status = 1 OR  vizits.status = 2)", null);

    }

    /**
     * Both providers fill the same fields and set posType to S; position is built by ConvertNumber
     * from the fix and the latest posStatus. A null fix returns before it is counted. Example:
     * fixes at 0 s and 10 s raise gpsCounter to 1 and then 2, and updates stop.
     */
    private void showLocation(Location location) {
        if (location == null) return;
        if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            posType = "S";
            posLatitude = location.getLatitude();
            posLongitude = location.getLongitude();
            posSpeed = location.getSpeed();
            posTime = location.getTime();
            ConvertNumber cn = new ConvertNumber();
            position = cn.dataToNMEA0183(location, posStatus);
            posActual = new DateBuilder().getNow();
        } else if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
            posType = "S";
            posLatitude = location.getLatitude();
            posLongitude = location.getLongitude();
            posSpeed = location.getSpeed();
            posTime = location.getTime();
            ConvertNumber cn = new ConvertNumber();
            position = cn.dataToNMEA0183(location, posStatus);
            posActual = new DateBuilder().getNow();
        }

        gpsCounter++;
        if (gpsCounter >= 2) {
            //После двух получений отключим слушатель
            boolean gps_enabled = true;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(cont, ACCESS_FINE_LOCATION_PERMISSION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(cont, ACCESS_COARSE_LOCATION_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
                    gps_enabled = false;
                }
            }
            if (gps_enabled) {
                locationManager.removeUpdates(locationListener);
            }
        }
    }

    /**
     * Builds a $GPRMC-style line whose time and date come from the fix but whose coordinates come
     * from the static posLatitude and posLongitude. Degrees are the integer part padded to two
     * digits for latitude and three for longitude, followed by the first two decimal digits, a
     * point and the rest. Example: 55.7558 becomes 5575.58,N and 37.6173 becomes 03761.73,E. A
     * fraction of two digits or fewer gets no point, so 55.5 becomes 555.
     */
    private String formatLocation(Location location) {
        if (location == null) return "";
        String ss = "";
        ss = "$GPRMC,"+String.format("%tH", new Date(location.getTime())) + String.format("%tM", new Date(location.getTime())) + String.format("%tS", new Date(location.getTime())) + ",";
        // A when the last reported status equals LocationProvider.AVAILABLE, otherwise V.
        if (posStatus == LocationProvider.AVAILABLE) ss += "A,"; else ss += "V,";
        String itogLat = String.valueOf(posLatitude);
        itogLat =  itogLat.replace("-","");
        itogLat =  "00" + itogLat.substring(0, itogLat.indexOf("."));
        String degrees = itogLat.substring(itogLat.length()-2, itogLat.length());
        String itog = String.valueOf(posLatitude);
        itog = itog.substring(itog.indexOf(".")+1, itog.length());
        if (itog.length()<=2) itog = degrees + itog;
        else {
            itog = degrees + itog.substring(0, 2) + "." + itog.substring(2, itog.length());
        }
        ss += itog + ",";
        if (posLatitude>=0) ss += "N,"; else ss += "S,";
        
        
        itogLat = String.valueOf(posLongitude);
        itogLat =  itogLat.replace("-","");
        itogLat =  "000" + itogLat.substring(0, itogLat.indexOf("."));
        degrees = itogLat.substring(itogLat.length()-3, itogLat.length());
        itog = String.valueOf(posLongitude);
        itog = itog.substring(itog.indexOf(".")+1, itog.length());
        if (itog.length()<=2) itog = degrees + itog;
        else {
            itog = degrees + itog.substring(0, 2) + "." + itog.substring(2, itog.length());
        }
        ss += itog + ",";
        if (posLongitude>=0) ss += "E,"; else ss += "W,";
        
        ss += "000.0,";
        ss += String.format("%td", new Date(location.getTime())) + String.format("%tm", new Date(location.getTime())) + String.format("%ty", new Date(location.getTime())) + ",,*1\n\r";
        return ss;
    }
    
	/**
	 * Returns true when any running service has the same class name as the given class.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

    /**
     * Returns the last activity to pass onStart, or null if none has.
     */
    public static MainActivity instance() {
        return inst;
    }

    /**
     * Stores a message as delivered now and unread (dateofread 0), with sender and text trimmed,
     * then broadcasts MESSAGES_UPDATED so listeners can reload.
     */
    public void addMessage(String adr, String text) {
        Uri uri = Uri.parse("content://com.provider.mobitrade/imess");
        ContentValues newValues = new ContentValues();
        newValues.put("dateofcreate", new DateBuilder().getNow());
        newValues.put("dateofdelive", new DateBuilder().getNow());
        newValues.put("dateofread", 0);

        newValues.put("sender", adr.trim());
        newValues.put("messagecontent", text.trim());
        cont.getContentResolver().insert(uri, newValues);
        Intent intent = new Intent(MESSAGES_UPDATED);
        cont.sendBroadcast(intent);
    }

}
