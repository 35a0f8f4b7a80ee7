/*
 * Supplies list rows from a list of nastroikiData entries, keeping the caller's list reference.
 * Each row shows the entry's name and its two text values in three text views.
 */
package com.priritix.mobitrade;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class nastroikiCatalogAdapter extends BaseAdapter {

    Context cont;
    LayoutInflater lInflater;
    ArrayList<nastroikiData> objects;

    nastroikiCatalogAdapter(Context context, ArrayList <nastroikiData>products)
    {
        cont=context;
        objects=products;
        lInflater=(LayoutInflater) cont.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int i) {
        return objects.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position, so it matches an entry only while the list order stays fixed.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View viev_row;

        nastroikiData dt=(nastroikiData) getItem(i);
        // A new row is inflated on each call instead of reusing the passed view, so no text
        // carries over from another entry.
        viev_row=lInflater.inflate(R.layout.nastroiki_item,viewGroup,false);

        ((TextView) viev_row.findViewById(R.id.tvNastroikiName)).setText(dt.nastroikiName);//Наименование параметра
        ((TextView) viev_row.findViewById(R.id.tvNastroikiLeft)).setText(dt.nastroikiLeft);
        ((TextView) viev_row.findViewById(R.id.tvNastroikiRight)).setText(dt.nastroikiRight);

        return viev_row;

    }

}
