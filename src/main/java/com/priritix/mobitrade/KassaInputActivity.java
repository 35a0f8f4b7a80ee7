/*
 * Keypad screen for editing one sum, identified by idpko. It shows nompko and the starting sum
 * from the intent and lets the user edit the sum as a string of up to seven characters. OK returns
 * the sum, idpko and gpsNow as the result, but only when the sum is nonzero. Cancel closes the
 * screen. A mode extra of 1 disables OK, so the screen only displays the values. On create, getPl
 * asks the location manager for a provider.
 */
package com.priritix.mobitrade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;

public class KassaInputActivity extends Activity {
	public TextView tvTextKolichestvo, tvTextCena, tvTextSumma, tvTextGName,
			tvTextOstatok;
	/**
	 * Starts as a plain decimal from summapko and may contain a point, as in "150.5". Digit keys
	 * then append after it, and the seven-character limit counts the point.
	 */
	public String kolichestvo = "0";
	final String LOG_TAG = "mobiTRADELogs";
	public double cena = 0, summa = 0, ostatok = 0, reserv = 0, svoyReserv = 0;
	public String gcode = "", gname = "", nompko = "", gpsNow;
	public int pos = 0;
	public Button btOk;
	/**
	 * rOnly holds the mode extra: 1 disables OK, and any other value enables it.
	 */
	public int idpko, rOnly = 0;

	// GPS
	private LocationManager locationManager;
	private LocationListener locationListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.input_kassa);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		gpsNow = "";
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationListener = new MyLocationListener();
		getPl();

		btOk = (Button) findViewById(R.id.but13);
		tvTextKolichestvo = (TextView) findViewById(R.id.text_iz_kolichestvo);
		tvTextCena = (TextView) findViewById(R.id.text_iz_Cena);

		tvTextGName = (TextView) findViewById(R.id.text_iz_gname);
		Intent intent = getIntent();
		rOnly = intent.getIntExtra("mode", 0);
		gname = intent.getStringExtra("retailname");
		nompko = intent.getStringExtra("nomerpko");
		idpko = intent.getIntExtra("idpko", 0);
		// Plain digits without trailing zeros: 150.0 gives "150", 150.5 gives "150.5".
		String dop = Double.toString(intent.getDoubleExtra("summapko", 0));
		kolichestvo = new BigDecimal(dop).stripTrailingZeros().toPlainString();
		tvTextGName.setText(gname);
		tvTextCena.setText(getString(R.string.nomerpko) + nompko);
		tvTextKolichestvo.setText(getString(R.string.summa3) + kolichestvo);
		if (rOnly == 1) {
			btOk.setEnabled(false);
		} else {
			btOk.setEnabled(true);
		}
	}

	/**
	 * A digit key replaces a lone "0" and appends while the string is shorter than seven
	 * characters. After any key, tvTextKolichestvo gets the bare string, without the label prefix
	 * added in onCreate.
	 */
	public void onClickNum(View v) {
		// определяем нажатую кнопку
		switch (v.getId()) {
		case R.id.but1:
			Log.d(LOG_TAG, "1 " + kolichestvo);
			if (kolichestvo.equals("0")) {
				kolichestvo = "";
			}
			if (kolichestvo.length() < 7) {
				kolichestvo += "1";
			}
			break;
		case R.id.but2:
			if (kolichestvo.equals("0")) {
				kolichestvo = "";
			}
			if (kolichestvo.length() < 7) {
				kolichestvo += "2";
			}
			break;
		case R.id.but3:
			if (kolichestvo.equals("0")) {
				kolichestvo = "";
			}
			if (kolichestvo.length() < 7) {
				kolichestvo += "3";
			}
			break;
		case R.id.but4:
			if (kolichestvo.equals("0")) {
				kolichestvo = "";
			}
			if (kolichestvo.length() < 7) {
				kolichestvo += "4";
			}
			break;
		case R.id.but5:
			if (kolichestvo.equals("0")) {
				kolichestvo = "";
			}
			if (kolichestvo.length() < 7) {
				kolichestvo += "5";
			}
			break;
		case R.id.but6:
			if (kolichestvo.equals("0")) {
				kolichestvo = "";
			}
			if (kolichestvo.length() < 7) {
				kolichestvo += "6";
			}
			break;
		case R.id.but7:
			if (kolichestvo.equals("0")) {
				kolichestvo = "";
			}
			if (kolichestvo.length() < 7) {
				kolichestvo += "7";
			}
			break;
		case R.id.but8:
			if (kolichestvo.equals("0")) {
				kolichestvo = "";
			}
			if (kolichestvo.length() < 7) {
				kolichestvo += "8";
			}
			break;
		case R.id.but9:
			if (kolichestvo.equals("0")) {
				kolichestvo = "";
			}
			if (kolichestvo.length() < 7) {
				kolichestvo += "9";
			}
			break;
		case R.id.but10:
			if (kolichestvo.equals("0")) {
				kolichestvo = "";
			}
			if (kolichestvo.length() < 7) {
				kolichestvo += "0";
			}
			break;
		case R.id.but13:// OK
			// A value that parses to zero, such as "0" after backspacing everything, shows a toast
			// and leaves the screen open with no result.
			if (Double.parseDouble(kolichestvo) == 0) {
				Toast.makeText(KassaInputActivity.this,
						R.string.summanedolzhmabytnol, Toast.LENGTH_LONG).show();
				break;
			}
			Intent intent = new Intent();
			// Returned as a double; for example, "1500" gives 1500.0.
			intent.putExtra("summapko", Double.parseDouble(kolichestvo));
			intent.putExtra("idpko", idpko);
			intent.putExtra("gps", gpsNow);
			setResult(RESULT_OK, intent);
			finish();
			break;
		// Finishes without setResult, so the caller receives the default canceled result.
		case R.id.but14:// Cancel
			finish();
			break;
		case R.id.but11:
			// Backspace also removes a decimal point if it is the last character. An emptied
			// string becomes "0".
			if (!kolichestvo.equals("0")) {
				kolichestvo = kolichestvo.substring(0, kolichestvo.length() - 1);
			}
			if (kolichestvo.length() == 0) {
				kolichestvo = "0";
			}
			break;
		}
		tvTextKolichestvo.setText(kolichestvo);
	}

	/**
	 * Every callback is empty, so none of them changes this activity's state.
	 */
	private class MyLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location loc) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	}

	/**
	 * Builds criteria for a coarse, low-power fix that needs no altitude, bearing or speed and may
	 * cost, then asks getBestProvider for a matching enabled provider.
	 */
	private void getPl() {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setSpeedRequired(false);
		criteria.setCostAllowed(true);
		locationManager.getBestProvider(criteria, true);
		LogUtil.log("GPS "+gpsNow);
	}

}
