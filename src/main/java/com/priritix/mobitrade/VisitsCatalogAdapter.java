/*
 * Renders VisitsData rows as list views, choosing a layout by the planned value. Value 3 shows
 * only the retail name. Value 2 uses its own layout, and every other value uses the default one;
 * both add entry and exit times formatted by DateBuilder.getReadableTime. Row ids are list
 * positions, and each call inflates a new view rather than filling convertView.
 */
package com.priritix.mobitrade;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class VisitsCatalogAdapter extends BaseAdapter {
    Context cont;
    LayoutInflater lInflater;
    ArrayList<VisitsData> objects;

    VisitsCatalogAdapter(Context context,
                         ArrayList<VisitsData> visitsdatas) {
        cont = context;
        objects = visitsdatas;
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
        View view;
        VisitsData p = (VisitsData) getItem(position);
        // For planned 3, datein and dateout are not read, so their values do not matter for that
        // row.
        if (p.planned == 3) {
            view = lInflater.inflate(R.layout.visits_item_planned, parent, false);
            ((TextView) view.findViewById(R.id.textRName)).setText(p.retailname);
        } else if (p.planned == 2) {
            view = lInflater.inflate(R.layout.visits_item_unplanned, parent, false);
            ((TextView) view.findViewById(R.id.textRName)).setText(p.retailname);
            ((TextView) view.findViewById(R.id.datein)).setText(new DateBuilder().getReadableTime(p.datein));
            ((TextView) view.findViewById(R.id.dateout)).setText(new DateBuilder().getReadableTime(p.dateout));
        } else {
            // Values other than 2 and 3, such as 0 or 1, share this default layout.
            view = lInflater.inflate(R.layout.visits_item, parent, false);
            ((TextView) view.findViewById(R.id.textRName)).setText(p.retailname);
            ((TextView) view.findViewById(R.id.datein)).setText(new DateBuilder().getReadableTime(p.datein));
            ((TextView) view.findViewById(R.id.dateout)).setText(new DateBuilder().getReadableTime(p.dateout));
        }
        return view;
    }

}
