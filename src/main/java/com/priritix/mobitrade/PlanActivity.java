/*
 * Shows sales plan rows for one month in a list and lets the user switch months from a dialog.
 * onCreate reads the distinct period codes from the plan provider to fill that dialog, then
 * defaults to the current month and loads its rows through getPlan. The dialog listener and
 * onCreate both set the shared mes and god fields. getPlan refills the same pList instance that
 * PlanCatalogAdapter displays, so once the list is on screen each refill must be followed by
 * notifyDataSetChanged.
 */
package com.priritix.mobitrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Calendar;

public class PlanActivity extends Activity
{
	public ListView lvPlan;
	/**
	 * Display labels for the period dialog, kept index-aligned with per so that a dialog position
	 * picks the matching raw code.
	 */
	public ArrayList<String> vybPer;
	/**
	 * Raw period codes whose first four characters are the year and next two the one-based month,
	 * held in reverse of the provider's plper order.
	 */
	public ArrayList<String> per;
	public Button butPlanPer;

	public ArrayList<PlanData> pList;

	public PlanCatalogAdapter catAdapter;

	/**
	 * Zero-based month (0 to 11) and the year of the shown period; onCreate replaces these
	 * defaults with the current date.
	 */
	public int mes = 0;
	public int god = 2000;
	
	public Context cont;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plan);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		lvPlan = (ListView) findViewById(R.id.lvPlan);

		butPlanPer = (Button) findViewById(R.id.but_PlanPer);

		pList = new ArrayList<PlanData>();

		catAdapter = new PlanCatalogAdapter(this, pList);

		vybPer = new ArrayList<String>();
		per = new ArrayList<String>();

		cont = this;

		Uri allPlansPer = Uri.parse("content://com.provider.mobitrade/plan");
		// Rows come sorted by plper, and the loop below keeps each period once through
		// per.contains even when many plan rows share it.
		Cursor pl = getContentResolver().query(allPlansPer, null, null, null, "plper");
		
		int cplper = pl.getColumnIndex("plper");
		
		int month = 0;
		String year = "";
		String str = "";
		
		if (pl.moveToFirst())
		{
			do
			{
				if (!per.contains(pl.getString(cplper)))
				{
					// Characters 4 and 5 hold the one-based month, so "03" gives month 2 here, and
					// month+1 turns it back into 3 for monthToString.
					month = Integer.parseInt(pl.getString(cplper).substring(4, 6))-1;

					year = pl.getString(cplper).substring(0, 4);

					str = new DateBuilder().monthToString(month+1, true, 0, cont) + "'" + year;

					// Inserting at index 0 in both lists keeps them aligned and reverses the
					// provider order, putting the last period first.
					vybPer.add(0, str);
					per.add(0, pl.getString(cplper));
				}
			}
			while (pl.moveToNext());
		}
		
		pl.close();

		// getPlan below fills pList inside onCreate, before the list is laid out, so this first
		// load needs no notifyDataSetChanged.
		lvPlan.setAdapter(catAdapter);

		Calendar c = Calendar.getInstance();
		mes = c.get(Calendar.MONTH);
		god = c.get(Calendar.YEAR);

		setButText();

		getPlan();
	}

	private void setButText()
	{
		butPlanPer.setText(new DateBuilder().monthToString(mes+1, true, 0, cont) + "'" + Integer.toString(god));
	}

	public void planPer_click(View s)
	{
		showDialog(0);
	}

	DialogInterface.OnClickListener myClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// which is a position in the dialog's vybPer list, and per holds the raw code at the
			// same index.
			String str = per.get(which);

			god = Integer.parseInt(str.substring(0, 4));
			mes = Integer.parseInt(str.substring(4, 6)) - 1;

			setButText();

			getPlan();

			// pList was refilled in place, so the adapter, which holds the same list, only has to
			// be told that it changed.
			catAdapter.notifyDataSetChanged();
		}
	};

	private void getPlan()
	{
		pList.clear();
		
		// Builds the query argument from the year, a two-digit month and the fixed suffix 010000;
		// for mes 8 the month part is "09", and for mes 9 it is "10".
		String str = Integer.toString(god);

		if (mes < 9) str += "0";
		str += Integer.toString(mes + 1);
		str += "010000";

		Uri allPlans = Uri.parse("content://com.provider.mobitrade/plans");
		// str is the only selection argument and there is no selection text, so how it filters
		// rows is decided by the plans provider.
		Cursor allP = getContentResolver().query(allPlans, null, null, new String[] { str }, null);

		int cgr = allP.getColumnIndex("plgrp");
		int ckol = allP.getColumnIndex("plkol");
		int cum = allP.getColumnIndex("plupk");
		int csu = allP.getColumnIndex("plsum");		
		int cpl = allP.getColumnIndex("plpln");
		int cvp = allP.getColumnIndex("plvyp");
		int ced = allP.getColumnIndex("pledp");
		int cdp = allP.getColumnIndex("pldop");
		int cvd = allP.getColumnIndex("plvdn");
		int ctn = allP.getColumnIndex("tername");
		
		// grcod holds the territory name of the previous row, and itogo holds the flag of the
		// previous data row.
		String tn = "", grcod = "";
		boolean itogo = false;		

		if (allP.moveToFirst())
		{
			do
			{
				tn = allP.getString(ctn);
				// A header row carrying only the territory name is added whenever tername differs
				// from the previous row, so a territory gets a single header only if the provider
				// returns its rows next to each other.
				if (!grcod.equals(tn))
				{
					grcod = tn;
					// Прокладка с названием территории
					pList.add(new PlanData("", "", 0, 0, 0, 0, 0, 0, 0, itogo, grcod));	
				}
				
				// Rows whose plgrp equals the zero code are labelled with the itogo string and
				// flagged; PlanCatalogAdapter uses that flag to pick a different row layout.
				if (allP.getString(cgr).equals("00000000"))
				{
					itogo = true;
					pList.add(new PlanData(getString(R.string.itogo), allP.getString(ced), allP.getLong(ckol), allP.getLong(cum), allP.getLong(csu), allP.getLong(cpl), allP.getLong(cvp),
						allP.getLong(cdp), allP.getLong(cvd), itogo, ""));	
				}
				else
				{
					itogo = false;
					pList.add(new PlanData(allP.getString(cgr), allP.getString(ced), allP.getLong(ckol), allP.getLong(cum), allP.getLong(csu), allP.getLong(cpl), allP.getLong(cvp),
						allP.getLong(cdp), allP.getLong(cvd), itogo, ""));	
				}						
			}
			while (allP.moveToNext());
		}

		allP.close();
	}

	protected Dialog onCreateDialog(int id) { 
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch(id) 
		{
			case 0:           
				builder.setTitle(R.string.vyborperioda);        

				final ArrayAdapter<String> modes =       
					new ArrayAdapter<String>(this , android.R.layout.select_dialog_item, vybPer);       
		   
				// The dialog list wraps vybPer directly, and myClickListener receives the chosen
				// position.
				builder.setAdapter(modes, myClickListener);     
				dialog = builder.create();        
				break;
			default:           
				dialog = builder.create();
				break;     
		}     
	
		return dialog;
	}
}
