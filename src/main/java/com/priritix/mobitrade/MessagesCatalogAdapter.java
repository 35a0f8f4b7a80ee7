/*
 * Turns each messagedata entry of the list shared with Messages into a row view. The layout is
 * chosen from the entry's type and read state: Sender, InputMessage, Separator or Date, with any
 * other type drawn as a separator. Each getView call inflates a new view and ignores convertView.
 */
package com.priritix.mobitrade;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class MessagesCatalogAdapter extends BaseAdapter {
    Context cont;
    LayoutInflater lInflater;
    /**
     * Same list instance as the activity's mData, so a reload there is shown after
     * notifyDataSetChanged.
     */
    ArrayList<messagedata> objects;

    //Конструктор
    MessagesCatalogAdapter(Context context, ArrayList<messagedata> products) {
        cont = context;
        objects = products;
        lInflater = (LayoutInflater) cont.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // кол-во элементов
    public int getCount() {
        return objects.size();
    }

    // элемент по позиции
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever the list is reloaded.
        return position;
    }

    // пункт списка
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        // getItem returns Object, so the entry is cast back to messagedata.
        messagedata p = (messagedata) getItem(position);

        if (p.type.equals("Sender")) {
            // A sender with unread messages gets the unread layout and a badge with the count; for
            // example, mesCount 2 shows 2.
            if (p.mesCount > 0) {//Есть не прочитанные
                view = lInflater.inflate(R.layout.message_item_sender_unread, parent, false);
                TextView tvNewCount = (TextView) view.findViewById(R.id.messageNew);
                tvNewCount.setText(String.valueOf(p.mesCount));
            }
            else{
                view = lInflater.inflate(R.layout.message_item_sender, parent, false);
            }
            TextView tvSenderName = (TextView) view.findViewById(R.id.senderName);
            tvSenderName.setText(p.sender);
        }
        else if (p.type.equals("InputMessage")){
            // A dateofread of 0 selects the unread layout; a click in Messages sets it, and the
            // row is redrawn as read.
            if (p.dateofread==0){ //Не прочитано
                view = lInflater.inflate(R.layout.message_item_unread, parent, false);                
            } else {
                view = lInflater.inflate(R.layout.message_item, parent, false);
            }
           String dateString=new DateBuilder().getReadableTime(p.dateofcreate);
            TextView tvMessageTime = (TextView) view.findViewById(R.id.messageTime);
            tvMessageTime.setText(dateString);

            TextView tvMessageContent = (TextView) view.findViewById(R.id.messageContent);
            tvMessageContent.setText(p.messagecontent);
        }
        else if (p.type.equals("Separator")){
            view = lInflater.inflate(R.layout.message_item_separator, parent, false);
        }
        else if (p.type.equals("Date")){
            view = lInflater.inflate(R.layout.message_item_date, parent, false);
            TextView dateText = (TextView) view.findViewById(R.id.dateText);
            dateText.setText(p.messagecontent);
        }
        else {
            view = lInflater.inflate(R.layout.message_item_separator, parent, false);
        }
        return view;
    }

}
