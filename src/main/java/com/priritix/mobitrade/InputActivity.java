/*
 * Keypad screen for one order line. It takes price, stock, reservation and the current amount from
 * the launching intent. The user types a whole amount of up to seven digits while the sum updates.
 * OK returns the amount with a recalculated reserv value as the activity result. The amount is
 * kept as the digit string kolichestvo and parsed whenever a sum or result is needed.
 */
package com.priritix.mobitrade;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

public class InputActivity extends Activity {
	public TextView tvTextKolichestvo, tvTextCena, tvTextSumma, tvTextGName,
			tvTextRName, tvTextOstatok;
	public String kolichestvo = "0";
	final String LOG_TAG = "mobiTRADELogs";
	/**
	 * The code treats reserv as already containing svoyReserv, the amount this line held on entry.
	 */
	public double cena = 0, summa = 0, ostatok = 0, reserv = 0, svoyReserv = 0;
	public String gcode = "", gname = "", rname = "";
	public int pos = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.input_zakaz);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		tvTextKolichestvo = (TextView) findViewById(R.id.text_iz_kolichestvo);
		tvTextCena = (TextView) findViewById(R.id.text_iz_Cena);
		tvTextSumma = (TextView) findViewById(R.id.text_iz_Summa);
		tvTextGName = (TextView) findViewById(R.id.text_iz_gname);
		tvTextRName = (TextView) findViewById(R.id.text_iz_rname);
		tvTextOstatok = (TextView) findViewById(R.id.text_iz_Ostatok);
		Intent intent = getIntent();
		pos = intent.getIntExtra("position", 0);
		gcode = intent.getStringExtra("goodcode");
		gname = intent.getStringExtra("goodname");
		rname = intent.getStringExtra("retailname");
		cena = intent.getDoubleExtra("cena", 0);
		summa = intent.getDoubleExtra("summa", 0);
		ostatok = intent.getDoubleExtra("ostatok", 0);
		reserv = intent.getDoubleExtra("reserv", 0);
		svoyReserv = intent.getDoubleExtra("kolichestvo", 0);
		String dop = Double.toString(svoyReserv);
		// Strips the trailing ".0" that Double.toString gives for a whole number; for example,
		// 12.0 becomes "12".
		kolichestvo = dop.substring(0, dop.length() - 2);
		tvTextGName.setText(gname);
		tvTextRName.setText(rname);
		tvTextCena.setText(Double.toString(cena));
		tvTextSumma.setText(Double.toString(summa));
		tvTextKolichestvo.setText(kolichestvo);
		tvTextOstatok.setText(Double.toString(ostatok - reserv + svoyReserv));
	}

	/**
	 * A digit key replaces a lone "0" and appends only while the string is shorter than seven
	 * characters. For example, "0" followed by 5 and 3 gives "53". After every key, including OK
	 * and a failed stock check, the sum and amount fields are refreshed below the switch.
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
		case R.id.but12:// OK
			// The check adds back this line's own earlier reservation, as the stock shown does.
			Double freeostatok = ostatok - reserv + svoyReserv;
			// Zero always passes, so the screen can return zero. For example, ostatok 10, reserv 4
			// and svoyReserv 2 allow up to 8; typing 9 shows the toast and keeps the screen open.
			if (Double.parseDouble(kolichestvo) > 0 && Double.parseDouble(kolichestvo) > freeostatok) {
				Toast.makeText(InputActivity.this, R.string.kolichestvoprevyshayetostatok,
						Toast.LENGTH_LONG).show();
				break;
			}
			Intent intent = new Intent();
			intent.putExtra("kolichestvo", Double.parseDouble(kolichestvo));
			intent.putExtra("position", pos);
			intent.putExtra("goodcode", gcode);
			intent.putExtra("goodname", gname);
			intent.putExtra("cena", cena);
			intent.putExtra("summa", summa);
			intent.putExtra("ostatok", ostatok);
			// Replaces this line's old share with the new amount. For example, reserv 4,
			// svoyReserv 2 and a new amount of 3 give 5.
			intent.putExtra("reserv", reserv - svoyReserv
					+ Double.parseDouble(kolichestvo));
			setResult(RESULT_OK, intent);
			finish();
			break;
		// Backspace removes the last digit. An emptied string goes back to "0", so the parse below
		// never sees an empty string.
		case R.id.but11:
			if (!kolichestvo.equals("0")) {
				kolichestvo = kolichestvo.substring(0, kolichestvo.length() - 1);
			}
			if (kolichestvo.length() == 0) {
				kolichestvo = "0";
			}
			break;
		}
		// For example, cena 2.5 with amount "4" gives 10.0.
		summa = cena * Double.parseDouble(kolichestvo);
		tvTextKolichestvo.setText(kolichestvo);
		tvTextSumma.setText(Double.toString(summa));
	}

}
