/*
 * Binds a list of ZakazyListData orders to list rows. getView first picks a layout from
 * promozakaz, then works out one text colour and one status text through a chain of checks where
 * each later check overrides the earlier ones. It applies that colour to every text field it
 * fills. The status text is written back into the item's statzakaza field, so the list objects
 * change while they are displayed.
 */
package com.priritix.mobitrade;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ZakazyCatalogAdapter extends BaseAdapter {
	Context cont;
	LayoutInflater lInflater;
	ArrayList<ZakazyListData> objects;

	ZakazyCatalogAdapter(Context context, ArrayList<ZakazyListData> products) {
		cont = context;
		objects = products;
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
		return position;
	}

	// пункт списка
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is only a fallback: a new row is inflated whenever backgr is 0 or 1, and for
		// any other backgr no branch runs and the recycled view is used as it is.
		View view = convertView;

		ZakazyListData p = (ZakazyListData) getItem(position);

		// Only promozakaz decides the layout; backgr selects the same file in both of its cases.
		if (p.promozakaz == 0 && p.backgr == 0) {
			view = lInflater.inflate(R.layout.zakazy_item, parent, false);
		} else if (p.promozakaz == 0 && p.backgr == 1) {
			view = lInflater.inflate(R.layout.zakazy_item, parent, false);
		} else if (p.promozakaz != 0 && p.backgr == 0) {
			view = lInflater.inflate(R.layout.zakazy_item_promo, parent, false);
		} else if (p.promozakaz != 0 && p.backgr == 1) {
			view = lInflater.inflate(R.layout.zakazy_item_promo, parent, false);
		}

		// Priority runs bottom-up: infozakaza beats tszakaza, which beats delivstatus, which beats
		// szakaza. For example szakaza 1 gives 0,190,0, delivstatus 1 then turns it to 0,210,0
		// with the delivered text, and a non-empty infozakaza finally makes it 250,100,250 and
		// appends the info on a new line.
		int red = -1, green = -1, blue = -1;
		switch (p.szakaza) {
		case 0: // Черновик
			red = 250;
			green = 125;
			blue = 0;
			p.statzakaza = cont.getString(R.string.chernovik);
			break;

		case 1: // Принят в систему
			red = 0;
			green = 190;
			blue = 0;
			p.statzakaza = cont.getString(R.string.zakazprintatvsistemu);
			break;

		case 2: // Обработан в системе
			red = 0;
			green = 150;
			blue = 0;
			p.statzakaza = cont.getString(R.string.zakazobrabotanvsisteme);
			break;

		case 3: // Удален в системе
			red = 200;
			green = 0;
			blue = 0;
			p.statzakaza = cont.getString(R.string.udalenvsisteme);
			break;

		case 4: // Отозван из системы
			red = 250;
			green = 125;
			blue = 0;
			p.statzakaza = cont.getString(R.string.otozvanizsistemy);
			break;

		case 5: // Ожидание подтверждения
			red = 200;
			green = 200;
			blue = 255;
			p.statzakaza = cont.getString(R.string.ozhidaniyepodtverzhdeniya);
			break;
		}

		// A delivery status replaces both the colour and the text chosen above; the delivery date
		// is appended only when delivdate is non-zero.
		switch (p.delivstatus) {
		case 1: // Доставлен
			red = 0;
			green = 210;
			blue = 0;
			p.statzakaza = "доставлена"
					+ (p.delivdate != 0 ? " " + new DateBuilder().getReadable(p.delivdate) : "");
			break;

		case 2: // Возврат по вине покупателя
			red = 255;
			green = 0;
			blue = 0;
			p.statzakaza = cont.getString(R.string.vozvratotpokutatelya);
			break;
		}

		// Unlike the blocks above, this appends to the existing status text rather than replacing
		// it.
		if (p.tszakaza == 1) {
			red = 150;
			green = 150;
			blue = 0;
			p.statzakaza += cont.getString(R.string.sleshozhodaetotpravku);
		}

		// infozakaza must not be null, since length() is called on it.
		if (p.infozakaza.length() > 0) {
			p.statzakaza = p.statzakaza + "\n" + p.infozakaza;
			red = 250;
			green = 100;
			blue = 250;
		}

		String pseudoboolean = cont.getString(R.string.textNo);
		String consig = cont.getString(R.string.nal);
		if (p.schetfaktura == 1) {
			pseudoboolean = cont.getString(R.string.textYes);
		}

		// Only cons equal to 1 shows the kons label; any other value keeps nal.
		if (p.cons == 1) {
			consig = cont.getString(R.string.kons);
		}

		TextView rname = (TextView) view.findViewById(R.id.textRName);
		rname.setText(p.retailname);
		rname.setTextColor(Color.rgb(red, green, blue));

		// Whole sums show as integers, for example 1500.0 shows as "1500"; 10.05 shows as "10.05".
		String zSum = new DecimalFormat("0.##").format(p.summazakaza);
		TextView zsum = (TextView) view.findViewById(R.id.textSumma);
		zsum.setText(zSum);
		zsum.setTextColor(Color.rgb(red, green, blue));

		// Promo layouts have no discount fields; they show textStatus instead, where checked 0
		// means not agreed and any other value means agreed.
		if (p.promozakaz == 0) {
			String zSumD = new DecimalFormat("0.##").format(p.summaskidki);
			TextView zsumD = (TextView) view.findViewById(R.id.textDsc);
			zsumD.setText(zSumD);
			zsumD.setTextColor(Color.rgb(red, green, blue));

			String zSumS = new DecimalFormat("0.##").format(p.summabezskidki);
			TextView zsumS = (TextView) view.findViewById(R.id.textSum);
			zsumS.setText(zSumS);
			zsumS.setTextColor(Color.rgb(red, green, blue));
		} else {
			String zSumS = (p.checked == 0 ? "Не согласована" : "Согласована");
			TextView zsumS = (TextView) view.findViewById(R.id.textStatus);
			zsumS.setText(zSumS);
			zsumS.setTextColor(Color.rgb(red, green, blue));
		}

		TextView zCons = (TextView) view.findViewById(R.id.textCons);
		zCons.setText(consig);
		zCons.setTextColor(Color.rgb(red, green, blue));

		TextView zdate = (TextView) view.findViewById(R.id.textDate);
		zdate.setText(new DateBuilder().getReadable(p.datazakaza));
		zdate.setTextColor(Color.rgb(red, green, blue));

		TextView zTime = (TextView) view.findViewById(R.id.messageTime);
		zTime.setText(new DateBuilder().getReadableTime(p.vremyazakaza));
		zTime.setTextColor(Color.rgb(red, green, blue));

		String sdInfo = "";
		// The realization prefix is added only when sdnom is non-null and non-empty.
		if (p.sdnom != null && !p.sdnom.isEmpty()) {
			sdInfo += "Реализация: " + p.sdnom + " ";
		}

		TextView zInfo = (TextView) view.findViewById(R.id.textInfo);
		zInfo.setText(sdInfo + p.statzakaza);
		zInfo.setTextColor(Color.rgb(red, green, blue));

		if (p.outofroute == 1) {
			((TextView) view.findViewById(R.id.tvUnrouted))
					.setVisibility(View.VISIBLE);
		} else {
			((TextView) view.findViewById(R.id.tvUnrouted))
					.setVisibility(View.GONE);
		}

		return view;
	}
}
