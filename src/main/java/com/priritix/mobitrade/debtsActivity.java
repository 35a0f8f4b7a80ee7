/*
 * Shows a debts report grouped by territory and then by retail outlet, with subtotals, and lets
 * the user start a debts update. getDataForReport rebuilds the shared dList that the adapter reads
 * and returns the grand total shown in tvObshiiDolg. It runs from onCreate and again from the
 * broadcast receiver once an exchange is no longer active. onResume registers a new receiver each
 * time and onPause unregisters it.
 */
package com.priritix.mobitrade;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class debtsActivity extends Activity {
	public ArrayList<DebtsListData> dList;
	public Context cont;
	public ListView lvDebList;
	public DebtsCatalogAdapter catAdapter;
	public View item;
	public TextView tvDbtObDolg;
	SharedPreferences mSettings;
	private BroadcastReceiver rec;
	public Button exchButton;
	public Button exchButtonColor;
	int[] colors = new int[2];

	/**
	 * Holds the retail sid of the last document row seen. It is reset for each territory, and a
	 * change in it marks the start of a new retail group.
	 */
	public String oldRetail = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.debts);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		tvDbtObDolg = (TextView) findViewById(R.id.tvObshiiDolg);
		lvDebList = (ListView) findViewById(R.id.lvDebtsList);

		cont = this;
		colors[0] = Color.parseColor("#559966CC");
		colors[1] = Color.parseColor("#55336699");
		
		exchButton = (Button) this.findViewById(R.id.butDbtUpdBlack001);
		exchButtonColor = (Button) this.findViewById(R.id.butDbtUpd001);

		dList = new ArrayList<DebtsListData>();
		catAdapter = new DebtsCatalogAdapter(this, dList);
		lvDebList.setAdapter(catAdapter);
		// dList is filled in place and the adapter holds the same list, so notifyDataSetChanged
		// must follow before the rows appear.
		Long totaldolg = getDataForReport();
		catAdapter.notifyDataSetChanged();
		tvDbtObDolg.setText(totaldolg.toString());

		lvDebList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				if (MainActivity.fmode == 2) {
					DebtsListData p = dList.get(position);
					Toast.makeText(cont,
							p.retailname + "\n\r" + p.docnum + "\n\r" + p.docdate,
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Produces a flat row list with row types 3 territory header, 1 retail header, 0 document and
	 * 2 subtotal. For a territory with retail A debts 100 and 50 and retail B debt 30, the rows
	 * are header, A, 100, 50, subtotal 150, B, 30, subtotal 30, then territory subtotal 180, and
	 * 180 is added to the returned total.
	 */
	private long getDataForReport() {
		dList.clear();
		Uri uri = Uri.parse("content://com.provider.mobitrade/territory");
		Cursor cur;
		// fmode 1 limits the report to the territory whose sid is MainActivity.terCode; any other
		// mode lists every territory.
		if (MainActivity.fmode == 1) {
			cur = getContentResolver().query(uri, null, " sid = ? ",new String[]{MainActivity.terCode}, null);
		} else {
			cur = getContentResolver().query(uri, null, null, null, null);
		}
		Long totaldolg = Long.parseLong("0");
		Long retaildolg = Long.parseLong("0");
		if (cur.moveToFirst()) {
			do {
				// The territory sum and group tracking restart for each territory, so groups never
				// run across territories.
				retaildolg = Long.parseLong("0");
				oldRetail = "";
				String ter_code = cur.getString(cur.getColumnIndex("code"));
				String ter_name = cur.getString(cur.getColumnIndex("name"));
				String ter_sid = cur.getString(cur.getColumnIndex("sid"));
				String ter_user = cur.getString(cur.getColumnIndex("user"));
				Long inc = Long.parseLong("0");
				dList.add(new DebtsListData("", "", "", 0, inc, inc, 3,
						ter_code, ter_name, ""));

				Cursor debtsCursor;
				debtsCursor = getContentResolver()
						.query(MainActivity.URIrawquery,
								null,
								"SELECT debts.retail, debts.docnum, debts.docdate, debts.begindebt, debts.debt,"
								+ " debts.user, retails.name"
								+ " FROM debts, retails"
								+ " WHERE debts.territory = ?"
								+ " AND debts.retail = retails.sid"
								+ " ORDER BY retails.name, debts.docdate",
								new String[] { ter_sid }, null);
				int retailCol = debtsCursor.getColumnIndex("retail");
				int nameCol = debtsCursor.getColumnIndex("name");
				int docnumCol = debtsCursor.getColumnIndex("docnum");
				int userCol = debtsCursor.getColumnIndex("user");
				int docdateCol = debtsCursor.getColumnIndex("docdate");
				int begindebtCol = debtsCursor.getColumnIndex("begindebt");
				int debtCol = debtsCursor.getColumnIndex("debt");
				Long retaildolg_sum = Long.parseLong("0");

				if (debtsCursor.moveToFirst()) {
					int colorIndex = 0;
					do {

						// Rows arrive sorted by retail name, so a change of retail sid closes the
						// previous group with its subtotal row, if there is one, before adding the
						// new header.
						if (!oldRetail.equals(debtsCursor.getString(retailCol))) {
							if (!oldRetail.equals("")) {
								dList.add(new DebtsListData("", "", "", 0, Long
										.getLong("0"), retaildolg_sum, 2, "",
										"", ""));
								retaildolg_sum = Long.parseLong("0");
							}
							oldRetail = debtsCursor.getString(retailCol);
							dList.add(new DebtsListData(
									debtsCursor.getString(nameCol), debtsCursor
											.getString(retailCol), "", 0, Long
											.getLong("0"), Long.getLong("0"), 1,
									"", "", ""));
							colorIndex++;
							if (colorIndex == 2)
								colorIndex = 0;
						}
						int js_docdate = debtsCursor.getInt(docdateCol);
						LogUtil.log("js T - " + js_docdate);
						String username = "";
						// Documents owned by a different user than the territory's user get a
						// label with that user's name.
						if (!ter_user.equals(debtsCursor.getString(userCol)))
							username = getString(R.string.dolg)
									+ getUsernameByCode(debtsCursor
											.getString(userCol));
						dList.add(new DebtsListData(debtsCursor.getString(nameCol),
								debtsCursor.getString(retailCol), debtsCursor
										.getString(docnumCol), js_docdate, debtsCursor
										.getLong(begindebtCol), debtsCursor
										.getLong(debtCol), 0, "", "",
								username));

						// Each debt counts toward three sums: the grand total, the territory sum
						// and the current retail sum.
						totaldolg += debtsCursor.getLong(debtCol);
						retaildolg += debtsCursor.getLong(debtCol);
						retaildolg_sum += debtsCursor.getLong(debtCol);

					} while (debtsCursor.moveToNext());

					// Closes the last retail group, which the loop never closes because it only
					// closes a group when the next retail starts.
					dList.add(new DebtsListData("", "", "", 0, Long
							.getLong("0"), retaildolg_sum, 2, "", "", ""));
				}
				debtsCursor.close();
				// The territory subtotal is added even when the territory has no debts, and then
				// shows 0.
				dList.add(new DebtsListData("", "", "", 0, Long.getLong("0"),
						retaildolg, 2, "", "", ""));
			} while (cur.moveToNext());
		}
		cur.close();

		return totaldolg;
	}

	public void butDbtBack_Click(View V) {
		finish();
	}

	public void butDbtUpd_Click(View V) {
		updateDebts(MainActivity.terCode);
	}

	/**
	 * Queues an UpdateDebts exchange for the given territory, then calls onReceive2 on a second
	 * RunExchange. The report itself is reloaded only when the status broadcast reports no active
	 * exchange.
	 */
	private void updateDebts(String tercode) {
		RunExchange exch = new RunExchange();
		exch.addQuenie(cont, "", "UpdateDebts", tercode, 0, 0, 0, "", "");

		RunExchange exchnow = new RunExchange();
		exchnow.onReceive2(cont);
	}

	/**
	 * Falls back to a label with the raw user code when no users row has that sid; a match
	 * replaces it with the stored name.
	 */
	private String getUsernameByCode(String usercode) {
		String username = getString(R.string.sotrudnikskodom) + usercode;
		Cursor cur;
		String sql = "Select name FROM users WHERE sid = ?";
		cur = getContentResolver().query(MainActivity.URIrawquery, null, sql,
				new String[] { usercode }, null);
		if (cur.moveToFirst()) {
			username = cur.getString(cur.getColumnIndex("name"));
		}
		cur.close();
		return username;

	}
	
	/**
	 * The plain button shows while no exchange runs, and the coloured one while an exchange is
	 * active.
	 */
	private void butVisible() {
		RunExchange tExch = new RunExchange();
		
		if (!tExch.exchangeIsActive(cont)) {
			exchButton.setVisibility(View.VISIBLE); 
			exchButtonColor.setVisibility(View.GONE);
		} else {
			exchButton.setVisibility(View.GONE); 		   
			exchButtonColor.setVisibility(View.VISIBLE);	        	
		}
	}
	
	@Override
	protected void onPause() { // задание действий при выключении/прерывании
								// активити
		super.onPause(); // фиксация стандартных действий
		unregisterReceiver(rec); // остановка действий по приему сообщения
	}

	@Override
	protected void onResume() { // задание действий при возобновлении активити
		rec = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				RunExchange tExch = new RunExchange();
				if (!tExch.exchangeIsActive(cont)) {
					exchButton.setVisibility(View.VISIBLE); 
					exchButtonColor.setVisibility(View.GONE);
					Long totaldolg = getDataForReport();
					catAdapter.notifyDataSetChanged();
					tvDbtObDolg.setText(totaldolg.toString());
				} else {
					exchButton.setVisibility(View.GONE); 		   
					exchButtonColor.setVisibility(View.VISIBLE);	        	
				}	
			}
		};
		registerReceiver(rec, new IntentFilter(
				"com.priritix.mobitrade.EXSTATUS_CHANGED"));
		super.onResume(); // фиксация стандартных действий
		// Called after registering, so the buttons reflect the current exchange state even before
		// any broadcast arrives.
		butVisible();
	}
}
