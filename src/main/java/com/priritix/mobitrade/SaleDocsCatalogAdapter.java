/*
 * Turns a list of SaleDocsData into list-view rows, with the row kind chosen by status. Status 100
 * builds a date header with that day's document counts, and 200 builds a territory header. Any
 * other status builds a document row, whose layout depends on osnzakaz and backgr. For a document
 * row, a label and a colour are worked out from status and backtype, then overridden in yellow
 * when a differing targstatus/targbacktype is pending. The colour is applied to the name, address,
 * number, sum and payment texts.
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

public class SaleDocsCatalogAdapter extends BaseAdapter {

    Context cont;
    LayoutInflater lInflater;
    /**
     * Held by reference, not copied, so changes the caller makes to this list appear on the next
     * getView.
     */
    ArrayList<SaleDocsData> objects;
    // конструктор
    SaleDocsCatalogAdapter(Context context, ArrayList<SaleDocsData> products) {
        cont = context;
        objects = products;
        lInflater = (LayoutInflater) cont.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        SaleDocsData p = (SaleDocsData) getItem(position);

        String resulttext="";
        String nameStatus="";
        int colorStatus= Color.BLACK;

        // Если дата заказа
        if(p.status == 100){
            view = lInflater.inflate(R.layout.saledocs_item_date, parent, false);
            ((TextView) view.findViewById(R.id.textDate)).setText(new DateBuilder().getReadable(p.datedoc));
            ((TextView) view.findViewById(R.id.saleTtlAllDocs)).setText(String.valueOf(p.ttlalldoc));
            ((TextView) view.findViewById(R.id.saleTtlBackDocs)).setText(String.valueOf(p.ttlbackdoc));
            ((TextView) view.findViewById(R.id.saleTtlDelDocs)).setText(String.valueOf(p.ttldeldoc));

        }else if(p.status == 200){
            // Status 200 marks a territory header that shows only tname.
            view = lInflater.inflate(R.layout.saledocs_item_terr, parent, false);
            ((TextView) view.findViewById(R.id.textTerritory)).setText(p.tname);
        }else{

            // If osnzakaz equals the fixed identifier, the plain layouts are used; any other value
            // selects the promo layouts. backgr 1 picks the _bg variant of each, giving four
            // layouts in all. osnzakaz must be non-null, because trim is called on it.
            if(p.osnzakaz.trim().equals("00000000-0000-0000-0000-000000000000")){
                if(p.backgr==1){
                    view = lInflater.inflate(R.layout.saledocs_item_bg, parent, false);
                }else {
                    view = lInflater.inflate(R.layout.saledocs_item, parent, false);
                }
            }else{
                if(p.backgr==1){
                    view = lInflater.inflate(R.layout.saledocs_item_promo_bg, parent, false);
                }else {
                    view = lInflater.inflate(R.layout.saledocs_item_promo, parent, false);
                }
            }

            // Replaces a null result in the list item itself, so the trim below and later calls
            // see an empty string.
            if(p.result==null)
            {
                p.result="";
            }


            // Sets the base label from the document's own state. With backtype 0, status decides
            // the colour: 1 green, 2 black, 3 red, 5 blue, and any other status below 100 keeps an
            // empty label in red. For example, status 1 with backtype 0 gives dostavleno in
            // rgb(0,150,0). Statuses of 100 or more that reach this point keep an empty label in
            // black.
            if((p.status<100)&(p.backtype==0)){
                if (p.status == 1) {
                    nameStatus = cont.getString(R.string.dostavleno);
                    colorStatus = Color.rgb(0, 150, 0);
                } else if (p.status == 2) {
                    nameStatus = cont.getString(R.string.vdostavke);
                    colorStatus = Color.BLACK;
                } else if (p.status == 3) {
                    nameStatus = cont.getString(R.string.udalen);
                    colorStatus = Color.RED;
                } else if (p.status == 5) {
                    nameStatus = cont.getString(R.string.ozhidayetpodtverzhdeniya);
                    colorStatus = Color.BLUE;
                } else {
                    colorStatus = Color.RED;
                }
            }else if(p.status<100){
                // A nonzero backtype gives a return-reason label in magenta for codes 10 to 15 and
                // 20 to 22. Any other code leaves the label empty and black.
                if (p.backtype == 10) {
                    nameStatus = cont.getString(R.string.vozvratmagazinzakryt);
                    colorStatus = Color.MAGENTA;
                } else if (p.backtype == 11) {
                    nameStatus = cont.getString(R.string.vozvratklientnezakazyval);
                    colorStatus = Color.MAGENTA;
                } else if (p.backtype == 12) {
                    nameStatus = cont.getString(R.string.vozvratnetottovar);
                    colorStatus = Color.MAGENTA;
                } else if (p.backtype == 13) {
                    nameStatus = cont.getString(R.string.vozvratnetdeneg);
                    colorStatus = Color.MAGENTA;
                } else if (p.backtype == 14) {
                    nameStatus = cont.getString(R.string.vozvratmagazinnepomarshrutu);
                    colorStatus = Color.MAGENTA;
                } else if (p.backtype == 15) {
                    nameStatus = cont.getString(R.string.vozvrattekhnicheskiyeprichiny);
                    colorStatus = Color.MAGENTA;
                } else if (p.backtype == 20) {
                    nameStatus = cont.getString(R.string.chvozvratnetottodar);
                    colorStatus = Color.MAGENTA;
                } else if (p.backtype == 21) {
                    nameStatus = cont.getString(R.string.chvozvratnetdeneg);
                    colorStatus = Color.MAGENTA;
                } else if (p.backtype == 22) {
                    nameStatus = cont.getString(R.string.chvozvratnettovaranasklade);
                    colorStatus = Color.MAGENTA;
                }
            }


            // Если требуется обмен
            if(p.targstatus != 0&&!((p.targstatus==p.status)&(p.targbacktype==p.backtype))){
                // Overrides the label in yellow when targstatus is set and the target pair differs
                // from the current pair. For example, status 2 with targstatus 1 shows
                // dostavlenoozhidaniyeobmena. Status 3 and backtype 12 with targstatus 3 and
                // targbacktype 12 match, so the magenta label stays. targstatus 3 with an unlisted
                // targbacktype also keeps the base label.
                if (p.targstatus == 1) {
                    nameStatus = cont.getString(R.string.dostavlenoozhidaniyeobmena);
                    colorStatus = Color.YELLOW;
                } else if (p.targstatus == 2) {
                    nameStatus = cont.getString(R.string.otmenadostavkiozhidaniyeobmena);
                    colorStatus = Color.YELLOW;
                } else if (p.targstatus == 3) {
                    if (p.targbacktype == 10) {
                        nameStatus = cont.getString(R.string.vozvratozhidaniyeobmenamagazinzakryt);
                        colorStatus = Color.YELLOW;
                    } else if (p.targbacktype == 11) {
                        nameStatus = cont.getString(R.string.vozvratozhidaniyeobmenaklientnezakazyvaltovar);
                        colorStatus = Color.YELLOW;
                    } else if (p.targbacktype == 12) {
                        nameStatus = cont.getString(R.string.vozvratozhidaniyeobmenanetottovar);
                        colorStatus = Color.YELLOW;
                    } else if (p.targbacktype == 13) {
                        nameStatus = cont.getString(R.string.vozvratozhidaniyeobmenanetdeneg);
                        colorStatus = Color.YELLOW;
                    } else if (p.targbacktype == 14) {
                        nameStatus = cont.getString(R.string.vozvratozhidaniyeobmenamagazinnepomarshrutu);
                        colorStatus = Color.YELLOW;
                    } else if (p.targbacktype == 15) {
                        nameStatus = cont.getString(R.string.vozvratozhidaniyeobmenatekhnicheskiyeprichiny);
                        colorStatus = Color.YELLOW;
                    } else if (p.targbacktype == 20) {
                        nameStatus = cont.getString(R.string.chvozvratozhidaniyenetottovar);
                        colorStatus = Color.YELLOW;
                    } else if (p.targbacktype == 21) {
                        nameStatus = cont.getString(R.string.chvozvratozhidaniyenetdeneg);
                        colorStatus = Color.YELLOW;
                    } else if (p.targbacktype == 22) {
                        nameStatus = cont.getString(R.string.chvozvratozhidaniyenettovara);
                        colorStatus = Color.YELLOW;
                    }
                }

            }

            // A nonblank result is trimmed and appended on its own line after the status label.
            if(p.result.trim().length()>0){
                resulttext= "\n"+p.result.trim();
            }

            // The point marker shows only when rgeogps is non-null, at least 7 characters long and
            // not exactly "0.0,0.0". For example, "51.1,71.4" shows it, while null or "0.0,0.0"
            // hides it.
            if(p.rgeogps!=null&&p.rgeogps.length() >= 7){
                if(!p.rgeogps.equals("0.0,0.0")){
                    ((TextView) view.findViewById(R.id.tvPoint)).setVisibility(View.VISIBLE);
                }else{
                    ((TextView) view.findViewById(R.id.tvPoint)).setVisibility(View.GONE);
                }
            }else{
                ((TextView) view.findViewById(R.id.tvPoint)).setVisibility(View.GONE);
            }

            ((TextView) view.findViewById(R.id.textRName)).setTextColor(colorStatus);
            ((TextView) view.findViewById(R.id.textSysStatus)).setText(cont.getString(R.string.statusv1s) + nameStatus+resulttext);
            ((TextView) view.findViewById(R.id.textSysStatus)).setTextColor(colorStatus);
            ((TextView) view.findViewById(R.id.textRName)).setText(p.rname);
            ((TextView) view.findViewById(R.id.textAddress)).setText(p.raddres);
            ((TextView) view.findViewById(R.id.textAddress)).setTextColor(colorStatus);
            ((TextView) view.findViewById(R.id.textNomDoc)).setText(p.nomberdoc);
            ((TextView) view.findViewById(R.id.textNomDoc)).setTextColor(colorStatus);
            ((TextView) view.findViewById(R.id.textSumDoc)).setText(new DecimalFormat("0.##").format(p.summadoc) + cont.getString(R.string.kratkotenge));
            ((TextView) view.findViewById(R.id.textSumDoc)).setTextColor(colorStatus);
            // The sum above is formatted with "0.##", so 10.0 shows as 10 and 3.456 as 3.46,
            // followed by kratkotenge. Here cons 1 selects kons2 as the payment text, and any
            // other value selects nal2.
            String text;
            if (p.cons == 1) {
                text = cont.getString(R.string.kons2);
            } else {
                text = cont.getString(R.string.nal2);
            }
            ((TextView) view.findViewById(R.id.textOpl)).setText(text);
            ((TextView) view.findViewById(R.id.textOpl)).setTextColor(colorStatus);
            ((TextView) view.findViewById(R.id.textNomDocLabel)).setTextColor(colorStatus);
            ((TextView) view.findViewById(R.id.textSumDocLabel)).setTextColor(colorStatus);
        }

        return view;
    }
}
