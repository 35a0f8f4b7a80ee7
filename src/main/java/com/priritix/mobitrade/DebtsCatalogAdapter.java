/*
 * Feeds a list of DebtsListData items to an Android list view, choosing one of four row layouts by
 * each item's mode. Mode 0 shows a document line with number, date, days since the document date,
 * starting and current debt, and an optional note; mode 1 shows the retail name, mode 2 the debt
 * sum and mode 3 the territory name. The list is held by reference, so changes to it show after
 * the hosting view refreshes. Every getView call for a known mode inflates a fresh view instead of
 * reusing convertView.
 */
package com.priritix.mobitrade;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class DebtsCatalogAdapter extends BaseAdapter {

    Context cont;
    LayoutInflater lInflater;
    ArrayList<DebtsListData> objects;

    DebtsCatalogAdapter(Context context, ArrayList<DebtsListData> data) {
        cont = context;
        objects = data;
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
        // The position serves as the id, so ids follow list order rather than the items.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        DebtsListData p = (DebtsListData) getItem(position);

        if(p.mode==0) {
            Calendar calendar = Calendar.getInstance();
            // docdate is an int of epoch seconds; multiplying by 1000L widens to long first,
            // because an int product would overflow for present-day values.
            long dt = p.docdate * 1000L;

            calendar.setTimeInMillis(dt);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            LogUtil.log("js T " + String.valueOf(dt));
            LogUtil.log("js T " + String.valueOf(calendar));

            String dateToShow = new DateBuilder().getReadable(calendar);

            int days = 0;

            Calendar calendar1 = Calendar.getInstance();
            Calendar today = Calendar.getInstance(TimeZone.getDefault());

            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);

            // Both calendars sit at local midnight, so dividing the millisecond difference down
            // gives whole days elapsed. A document dated two days before today gives 172800000 ms,
            // which is 2; a future date gives a negative count. The hours are rounded to days, so a
            // daylight-saving hour between the two midnights does not cost a day.
            long seconds = today.getTimeInMillis() - calendar.getTimeInMillis();
            seconds /= 1000; // seconds
            seconds /= 60; // minutes
            seconds /= 60; // hours
            days = (int) Math.round(seconds / 24.0); // days

            view = lInflater.inflate(R.layout.debts_item, parent, false);

            ((TextView) view.findViewById(R.id.textNomDoc)).setText(cont.getString(R.string.nomer2) + p.docnum + cont.getString(R.string.data2) + dateToShow);
            ((TextView) view.findViewById(R.id.textDataDoc1)).setText(days + "");
            ((TextView) view.findViewById(R.id.textBDebt1)).setText(Long.toString(p.begdebt));
            ((TextView) view.findViewById(R.id.textDebt)).setText(Long.toString(p.debt));
            // An empty note hides the note view entirely instead of showing blank text.
            if(p.note.equals(""))
                ((TextView) view.findViewById(R.id.textNote)).setVisibility(View.GONE);
            else {
                ((TextView) view.findViewById(R.id.textNote)).setText(p.note);
            }
        }
        else
            if(p.mode==1) {

                view = lInflater.inflate(R.layout.debts_itemh, parent, false);

                ((TextView) view.findViewById(R.id.tvDbtRetailName)).setText(p.retailname);
            }
            else
                if(p.mode==2) {

                    view = lInflater.inflate(R.layout.debts_itemi, parent, false);

                    ((TextView) view.findViewById(R.id.tvDbtSumm)).setText(Long.toString(p.debt));
                }

        else
            if(p.mode==3) {
                // The final else binds to the mode 2 test, so modes 0 to 3 form one chain of
                // alternatives.
                view = lInflater.inflate(R.layout.debts_itemt, parent, false);


                ((TextView) view.findViewById(R.id.tvDbtRetailName)).setText(p.tername);
            }
        // For a mode outside 0 to 3 no branch runs, and the convertView passed in is returned as
        // it is.
        return view;
    }
}
