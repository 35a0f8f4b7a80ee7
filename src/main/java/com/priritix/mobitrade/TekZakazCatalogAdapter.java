/*
 * Turns TekZakazData rows into list views for an order screen, picking a layout by goodstype. Type
 * 0 is a goods line, type 1 a group heading indented by level, type 2 a header with no text set,
 * type 3 a name-only row, type 4 a line with discount, and any other value a fallback layout.
 * Static MainActivity settings choose the text-size layout and whether article code and barcode
 * follow the name. Each call inflates a new view rather than filling convertView.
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

public class TekZakazCatalogAdapter extends BaseAdapter {
    Context cont;
    LayoutInflater lInflater;
    ArrayList<TekZakazData> objects;

    /**
     * Keeps a reference to the caller's list, so changes to it appear once the adapter is
     * notified.
     */
    TekZakazCatalogAdapter(Context context,
                           ArrayList<TekZakazData> tekzakazlist) {
        cont = context;
        objects = tekzakazlist;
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
        // The position is used as the id, so ids shift when rows are inserted or removed.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        TekZakazData p = (TekZakazData) getItem(position);

        switch (p.goodstype) {
            case 0:
                // textSizeInOrder 1 and 2 pick the _m and _s2 layouts; 0 and any other value use
                // the default one.
                if (MainActivity.textSizeInOrder == 0)
                    view = lInflater.inflate(R.layout.tek_zakaz_item, parent, false);
                else if (MainActivity.textSizeInOrder == 1)
                    view = lInflater.inflate(R.layout.tek_zakaz_item_m, parent, false);
                else if (MainActivity.textSizeInOrder == 2)
                    view = lInflater.inflate(R.layout.tek_zakaz_item_s2, parent, false);
                else
                    view = lInflater.inflate(R.layout.tek_zakaz_item, parent, false);
                // An editable row ordered beyond stock, for example stock 3 and order 5, replaces
                // the size-based layout with the _r one; read-only rows never switch.
                if (p.goodsostatok < p.goodszakaz && p.ronly == false)
                    view = lInflater.inflate(R.layout.tek_zakaz_item_r, parent, false);
                String grName = p.goodsname;
                String tt;

                // With one flag on, that code follows the name on a new line in brackets; with
                // both on, it shows as "[artikul / barcode]". A null code prints as empty, so "[]"
                // can appear.
                if (MainActivity.showArt && !(MainActivity.showBar)) {
                    tt = (p.artikul != null) ? p.artikul : "";
                    grName = grName + "\n[" + tt + "]";
                } else if (!(MainActivity.showArt) && MainActivity.showBar) {
                    tt = (p.barcode != null) ? p.barcode : "";
                    grName = grName + "\n[" + tt + "]";

                } else if (MainActivity.showArt && MainActivity.showBar) {
                    tt = (p.artikul != null) ? p.artikul : "";
                    String tt2 = (p.barcode != null) ? p.barcode : "";
                    grName = grName + "\n[" + tt + " / " + tt2 + "]";
                }

                TextView txt = ((TextView) view.findViewById(R.id.textgName));
                txt.setText(grName);
                if (p.selected) {
                    TextView txt2 = ((TextView) view.findViewById(R.id.textgName));
                    txt2.setTextColor(Color.GREEN);
                }
                // Stock and reserve share one field as stock(reserve), so 10 and 2.5 give
                // "10(2.5)".
                String gOstatok = new DecimalFormat("0.###").format(p.goodsostatok);
                String gReserv = new DecimalFormat("0.###").format(p.goodsreserv);
                // Whole numbers show without ".0", for example 12.0 shows as "12"; a fractional
                // value keeps its fraction, for example 12.5 shows as "12.5".
                gOstatok = gOstatok + "(" + gReserv + ")";
                ((TextView) view.findViewById(R.id.textgOstatok)).setText(gOstatok);


                // Money values keep at most two decimals and quantities at most three, with
                // trailing zeros dropped.
                String gPrice = new DecimalFormat("0.##").format(p.goodscena);
                ((TextView) view.findViewById(R.id.textgPrice)).setText(gPrice);
                String gZakaz = new DecimalFormat("0.###").format(p.goodszakaz);
                ((TextView) view.findViewById(R.id.textgZakaz)).setText(gZakaz);
                String gSumma = new DecimalFormat("0.##").format(p.goodssumma);
                ((TextView) view.findViewById(R.id.textgSumma)).setText(gSumma);
                break;

            case 1:
                // Levels 1 to 3 get their own group layouts; level 0 or deeper than 3 uses the
                // generic one.
                if (p.uroven == 1)
                    view = lInflater.inflate(R.layout.tek_zakaz__item_g1, parent, false);
                else if (p.uroven == 2)
                    view = lInflater.inflate(R.layout.tek_zakaz__item_g2, parent, false);
                else if (p.uroven == 3)
                    view = lInflater.inflate(R.layout.tek_zakaz__item_g3, parent, false);
                else
                    view = lInflater.inflate(R.layout.tek_zakaz__item_g, parent, false);
                TextView txtg = ((TextView) view.findViewById(R.id.textgName));
                String tt3 = "";
                // Adds two spaces for each level past the first, then [-] for an open group
                // (gropen 1) or [+] otherwise. Level 3 open gives four spaces, "[-] " and the
                // name.
                for (int i = 1; i < p.uroven; i++)
                    tt3 += "  ";

                if (p.gropen == 1)
                    tt3 += "[-]";
                else
                    tt3 += "[+]";
                // At level 0 the marker sits directly against the name.
                if (p.uroven > 0) tt3 += " ";
                txtg.setText(tt3 + p.goodsname);
                break;
            case 2:
                view = lInflater.inflate(R.layout.price_item_h, parent, false);
                break;
            case 3:
                view = lInflater.inflate(R.layout.price_item_go, parent, false);
                TextView txt2 = ((TextView) view.findViewById(R.id.textgName));
                txt2.setText(p.goodsname);
                break;
            case 4:
                view = lInflater.inflate(R.layout.tek_zakaz_item_v, parent, false);
                // When order exceeds stock on an editable row, the warning layout shows the stock
                // after the ostastokw string in place of the discount.
                if (p.goodsostatok < p.goodszakaz && p.ronly == false) {
                    view = lInflater.inflate(R.layout.tek_zakaz_item_vr, parent, false);
                    String gOstatok2 = new DecimalFormat("0.###").format(p.goodsostatok);
                    ((TextView) view.findViewById(R.id.textgOstatok)).setText(cont.getString(R.string.ostastokw) + gOstatok2);
                } else {
                    String gDiscount = new DecimalFormat("0.##").format(p.goodsdiscount);
                    ((TextView) view.findViewById(R.id.textgDisc)).setText(gDiscount);
                }
                ((TextView) view.findViewById(R.id.textgName)).setText(p.goodsname);
                String gZakaz2 = new DecimalFormat("0.###").format(p.goodszakaz);
                ((TextView) view.findViewById(R.id.textgZakaz)).setText(gZakaz2);
                String gSumma2 = new DecimalFormat("0.##").format(p.goodssumma);
                ((TextView) view.findViewById(R.id.textgSumma)).setText(gSumma2);

                break;
            default:
                view = lInflater.inflate(R.layout.price_item_g, parent, false);
                break;

        }

        return view;
    }

}
