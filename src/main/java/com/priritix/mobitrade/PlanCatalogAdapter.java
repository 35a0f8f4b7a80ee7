/*
 * Turns each PlanData in a shared list into a row view for a ListView. It reads the same ArrayList
 * instance that the owning activity refills, so its count and items follow that list after
 * notifyDataSetChanged. Rows with a territory name become header rows, and all others become data
 * rows in one of two layouts.
 */
package com.priritix.mobitrade;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class PlanCatalogAdapter extends BaseAdapter
{
	Context cont;
	LayoutInflater lInflater;
	ArrayList<PlanData> objects;

	/**
	 * Keeps a reference to pList rather than a copy, so the caller's later clear and add calls
	 * change what this adapter shows.
	 */
	PlanCatalogAdapter(Context context, ArrayList<PlanData> pList)
	{
		cont = context;
		objects = pList;

		lInflater = (LayoutInflater) cont.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return objects.size();
	}

	public Object getItem(int position) {
		return objects.get(position);
	}

	public long getItemId(int position) {
		// Positions double as ids, so an id only stays with its row until the list is rebuilt.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view;

		PlanData p = (PlanData) getItem(position);

		// An empty tname marks a data row, and planMark picks plan_item_c for flagged rows and
		// plan_item_b for the rest. Each call inflates a new view. Double.toString prints whole
		// values with a trailing .0, so 1500 shows as 1500.0.
		if (p.tname.equals(""))
		{
			if (p.planMark) view = lInflater.inflate(R.layout.plan_item_c, parent, false);
			else view = lInflater.inflate(R.layout.plan_item_b, parent, false);

			((TextView) view.findViewById(R.id.tvPlanGrp)).setText(p.groupOfPlan);
			((TextView) view.findViewById(R.id.tvPlanSht)).setText(Double.toString(p.planKolichestvo));	// без разделителя разрядов
			((TextView) view.findViewById(R.id.tvPlanUp)).setText(Double.toString(p.planUpakovki));	// без разделителя разрядов
			((TextView) view.findViewById(R.id.tvPlanSum)).setText(Double.toString(p.planSumma));	// без разделителя разрядов
			((TextView) view.findViewById(R.id.tvPlanPlan)).setText(Double.toString(p.planPlan));	// без разделителя разрядов
			((TextView) view.findViewById(R.id.tvPlanEd)).setText(p.edPlana);
			((TextView) view.findViewById(R.id.tvPlanVyp)).setText(Double.toString(p.planVypolneniye)+"%");
			((TextView) view.findViewById(R.id.tvPlanDoPlana)).setText(Double.toString(p.planDoPlana));
			((TextView) view.findViewById(R.id.tvPlanVDen)).setText(Double.toString(p.planVDen));
		}
		else
		{
			// Header rows show only the territory name, using plan_item_r.
			view = lInflater.inflate(R.layout.plan_item_r, parent, false);
			((TextView) view.findViewById(R.id.tvPlanRazd)).setText(p.tname);
		}

		return view;
	}
}
