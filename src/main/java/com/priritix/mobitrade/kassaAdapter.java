/*
 * Supplies list rows from a list of kassaData records. The adapter keeps the caller's list
 * reference rather than a copy, and count, item and id all come from it by position. Each getView
 * call inflates a new row, choosing one of three layouts by the record's backgr. It then fills the
 * row with the record's text, coloured by its status, or with only the name when status is 100.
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

public class kassaAdapter extends  BaseAdapter {
    Context cont;
    LayoutInflater lInflater;
    ArrayList<kassaData> objects;

    /**
     * The inflater is fetched once here from the given context and reused by every getView call.
     */
    kassaAdapter(Context context, ArrayList <kassaData>products)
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
        // The id is just the position, so it stays tied to a row only while the list order is
        // unchanged.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        kassaData dt=(kassaData) getItem(i);
        View viev_row;
        // Values 0 and any unlisted value use kassa_item, 1 uses kassa_item_g, and both 2 and 100
        // use kassa_item_sep.
        switch (dt.backgr)
        {
            case 0: viev_row=lInflater.inflate(R.layout.kassa_item,viewGroup,false);
                break;
            case 1: viev_row=lInflater.inflate(R.layout.kassa_item_g,viewGroup,false);
                break;
            case 2: viev_row=lInflater.inflate(R.layout.kassa_item_sep,viewGroup,false);
                break;
            case 100:viev_row=lInflater.inflate(R.layout.kassa_item_sep,viewGroup,false);
                break;
            default: viev_row=lInflater.inflate(R.layout.kassa_item,viewGroup,false);
                break;
        }


        // Status 0 and 2 give white, 1 gives green and 3 gives red; any other status, such as 100,
        // keeps this white default.
        int cl=Color.WHITE;
        switch (dt.status){
            case 0: cl = Color.WHITE; break;
            case 1: cl = Color.GREEN; break;
            case 2: cl = Color.WHITE; break;
            case 3: cl = Color.RED; break;
        }
        // The branch follows status while the layout follows backgr, so a record needs both set to
        // 100 to get the separator layout with only textSName filled.
        if(dt.status==100) //Название точки
        {
            ((TextView) viev_row.findViewById(R.id.textSName)).setText(dt.retailname);
        }
        else {

            //Заполняем итем
            ((TextView) viev_row.findViewById(R.id.textRName)).setText(dt.retailname);
            ((TextView) viev_row.findViewById(R.id.textRName)).setTextColor(cl);
            ((TextView) viev_row.findViewById(R.id.textPKONom)).setText(dt.nomerpko);
            ((TextView) viev_row.findViewById(R.id.textPKONom)).setTextColor(cl);
            ((TextView) viev_row.findViewById(R.id.textPKOData)).setText(dt.datapko);
            ((TextView) viev_row.findViewById(R.id.textPKOData)).setTextColor(cl);
            // Double.toString gives 1500.0 for a sum of 1500, and switches to exponent form from
            // ten million up, for example 1.0E7.
            String su=Double.toString(dt.summapko);
            ((TextView) viev_row.findViewById(R.id.textPKOSumma)).setText(su);
            ((TextView) viev_row.findViewById(R.id.textPKOSumma)).setTextColor(cl);
            String osnovaniye = cont.getString(R.string.osnovaniye);
            // With an empty osdocnom only the base text is shown; otherwise the number and date
            // are appended between the pnnomer and rnot strings.
            if (dt.osdocnom.equals("")==false) osnovaniye =osnovaniye +cont.getString(R.string.pnnomer)+dt.osdocnom+
                                                    cont.getString(R.string.rnot)+dt.osdocdata;
            ((TextView) viev_row.findViewById(R.id.textOsnovaniye)).setText(osnovaniye);
            ((TextView) viev_row.findViewById(R.id.textOsnovaniye)).setTextColor(cl);
            ((TextView) viev_row.findViewById(R.id.textInfo)).setText(dt.tername);
            ((TextView) viev_row.findViewById(R.id.textInfo)).setTextColor(cl);
            // A result that is blank after trimming hides textSost with GONE, so it takes no
            // space; any other result is shown in yellow whatever the status.
            if (dt.result.trim().length()!=0) {
                ((TextView) viev_row.findViewById(R.id.textSost)).setText(dt.result);
                ((TextView) viev_row.findViewById(R.id.textSost)).setTextColor(Color.YELLOW);
            }
             else {((TextView) viev_row.findViewById(R.id.textSost)).setVisibility(View.GONE);}
        }

        return viev_row;
    }
}
