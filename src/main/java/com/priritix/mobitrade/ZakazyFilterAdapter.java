/*
 * Binds per-day order counts from ZakazyFilterData to list rows. getView inflates a new row on
 * each call, picks the highlighted layout for background 2, colours Sunday rows red and fills one
 * text field per counter.
 */
package com.priritix.mobitrade;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class ZakazyFilterAdapter extends BaseAdapter {
	Context cont;
	LayoutInflater lInflater;
	ArrayList<ZakazyFilterData> objects;

	ZakazyFilterAdapter(Context context, ArrayList<ZakazyFilterData> objects) {
		cont = context;
		this.objects = objects;
		lInflater = (LayoutInflater) cont
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	// кол-во элементов
	@Override
	public int getCount() {
		return objects.size();
	}

	// элемент по позиции
	@Override
	public Object getItem(int position) {
		return objects.get(position);
	}

	// id по позиции
	@Override
	public long getItemId(int position) {
		// Ids are list positions, so they shift when the list changes.
		return position;
	}

	// пункт списка
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		ZakazyFilterData p = (ZakazyFilterData) getItem(position);

		// Backgrounds 0 and 1 share the normal layout; any value other than 0, 1 or 2 leaves view
		// as convertView.
		switch (p.background) {
		case 0:
			view = lInflater.inflate(R.layout.zakazy_filter_item, parent,
					false);
			break;

		case 1:
			view = lInflater.inflate(R.layout.zakazy_filter_item, parent,
					false);
			break;

		case 2:
			view = lInflater.inflate(R.layout.zakazy_filter_item_selected,
					parent, false);
			break;
		}

		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		// p.date is in seconds, so it is multiplied by 1000 to get the milliseconds Calendar
		// expects.
		calendar.setTimeInMillis(p.date * 1000);
		// DAY_OF_WEEK 1 is Calendar.SUNDAY in the device's default time zone; only the date and
		// total fields turn red.
		if (calendar.get(Calendar.DAY_OF_WEEK) == 1) {
			((TextView) view.findViewById(R.id.tvFilterDate)).setTextColor(Color
					.RED);
			((TextView) view.findViewById(R.id.tvTotal)).setTextColor(Color.RED);
		}

		((TextView) view.findViewById(R.id.tvFilterDate))
				.setText(new DateBuilder().getReadable(p.date));
		((TextView) view.findViewById(R.id.tvTotal))
				.setText(String.valueOf(p.doctotal));
		((TextView) view.findViewById(R.id.tvAccepted))
				.setText(String.valueOf(p.docaccepted));
		((TextView) view.findViewById(R.id.tvToDelivery))
				.setText(String.valueOf(p.doctodeliv));
		((TextView) view.findViewById(R.id.tvDeliv))
				.setText(String.valueOf(p.docdelived));
		((TextView) view.findViewById(R.id.tvNotDeliv))
				.setText(String.valueOf(p.docreturn));
		((TextView) view.findViewById(R.id.tvToSend))
				.setText(String.valueOf(p.doctosend));
		((TextView) view.findViewById(R.id.tvDraft))
				.setText(String.valueOf(p.docdraft));

		return view;
	}
}
