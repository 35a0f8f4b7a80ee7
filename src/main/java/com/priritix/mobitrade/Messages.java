/*
 * Shows messages from the imess content provider in two modes on one ListView: a list of senders
 * with total and unread counts, and, after a sender is tapped, that sender's messages split by
 * date rows. The mode is held in currentSender, which is empty for the sender list, and
 * getDataFromDB refills the shared mData list for that mode before each notifyDataSetChanged.
 * Tapping a message stamps its read time, and long-pressing one asks to confirm its deletion. The
 * back key, or deleting a sender's last message, returns to the sender list. A receiver registered
 * while the screen is resumed reloads the list on each update broadcast.
 */
package com.priritix.mobitrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

public class Messages extends Activity {

    public Context cont;
    public ListView clList;
    /**
     * Passed by reference to the adapter, so it must be cleared and refilled in place; assigning a
     * new list here would leave the adapter showing the old one.
     */
    public ArrayList<messagedata> mData;
    public MessagesCatalogAdapter catAdapter;
    public int delPos;
    /**
     * Id of the message chosen by a long press, kept until the confirmation dialog's Yes button
     * deletes that row.
     */
    public int delId;
    /**
     * An empty string selects sender-list mode in getDataFromDB, the click handlers and the back
     * key; any other value selects that sender's messages.
     */
    public String currentSender;//Текущий отправитель для диалога
    /**
     * Created anew in each onResume and unregistered in onPause, so updates are handled only while
     * the screen is in the foreground.
     */
    private BroadcastReceiver chatUpdate;
    private ArrayList<String> senderList;//Список отправителей

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);
        cont = this;
        mData = new ArrayList<>();
        clList = (ListView) findViewById(R.id.lvMessages);
        senderList = new ArrayList<>();
        // Must be set before getDataFromDB, which calls isEmpty on it.
        currentSender = ""; // сначала список отправителей

        getDataFromDB();

        // создаем адаптер
        catAdapter = new MessagesCatalogAdapter(cont, mData);

        // присваиваем адаптер списку
        clList.setAdapter(catAdapter);

        clList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (Messages.this.currentSender.isEmpty()) {//Список отправителей
                    // Positions match mData indexes, and in this mode every row is a Sender row
                    // carrying the sender name.
                    messagedata messData = mData.get(position);

                    // Set before reloading so getDataFromDB takes the per-sender branch.
                    Messages.this.currentSender = messData.sender;
                    getDataFromDB();
                    catAdapter.notifyDataSetChanged();
                } else {//Там список сообщений
                    messagedata messData = mData.get(position);
                    // отметим зачитанное
                    messData.dateofread = new DateBuilder().getNow();
                    Uri outUri = Uri.parse("content://com.provider.mobitrade/imess");
                    ContentValues cv = new ContentValues();
                    cv.put("dateofread", messData.dateofread);
                    // The where clause is built from the integer id, so only the row with that _id
                    // is updated.
                    Messages.this.getContentResolver().update(outUri, cv, "_id =" + messData.mesid, null);
                    catAdapter.notifyDataSetChanged();
                }
                return;
            }
        });

        clList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                messagedata messData = mData.get(position);

                // Only rows in message mode can be deleted; the row's position is recorded
                // alongside its id.
                if (!Messages.this.currentSender.isEmpty()) {
                    Messages.this.delId = messData.mesid;
                    Messages.this.delPos = position;
                    // Removing the cached managed dialog first makes showDialog build a fresh one
                    // through onCreateDialog.
                    Messages.this.removeDialog(0);
                    Messages.this.showDialog(0);
                    // Consumed, so the release does not also click the message and mark it read.
                    return true;
                }
                // Returning false leaves the long press on a sender row unconsumed.
                return false;
            }
        });

    }

    // Подтверждение удаления сообщения
    DialogInterface.OnClickListener myClickListenerVp = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // Only Yes acts; No matches no case, and the dialog closes with nothing changed.
            switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    Uri outUri = Uri.parse("content://com.provider.mobitrade/imess");
                    ContentValues cv = new ContentValues();
                    Messages.this.getContentResolver().delete(outUri, "_id =" + Messages.this.delId, null);

                    // Reloads the current sender's remaining messages.
                    getDataFromDB();

                    // Example: a sender with one message has it deleted, the reload returns no
                    // rows, so the mode is reset and the sender list is rebuilt without that
                    // sender.
                    if (!Messages.this.currentSender.isEmpty() && Messages.this.mData.size() == 0) {
                        // последнее сообщение удалено,вернуть список отправителей
                        Messages.this.currentSender = "";
                        getDataFromDB();
                    }
                    catAdapter.notifyDataSetChanged();

                    break;
            }
        }
    };

    /**
     * Only id 0 is configured, as the delete confirmation; any other id yields an empty dialog
     * from the bare builder.
     */
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        // Диалог
        if (id == 0) {
            adb.setTitle(R.string.atten);
            adb.setMessage(R.string.rem_message);
            // The back key cannot dismiss it, so the user must choose Yes or No.
            adb.setCancelable(false);
            adb.setIcon(android.R.drawable.ic_dialog_info);
            adb.setPositiveButton(getString(R.string.textYes), myClickListenerVp);
            adb.setNegativeButton(getString(R.string.textNo), myClickListenerVp);
        }
        return adb.create();
    }

    /**
     * Получение данных из базы и помещение в массив mData
     */
    private void getDataFromDB() {

        // Both modes start from an empty list; callers follow with notifyDataSetChanged.
        mData.clear();
        int i;
        if (currentSender.isEmpty()) { //Список отправителей
            Uri outUri = Uri.parse("content://com.provider.mobitrade/imess");
            // Sorting by sender, then by creation time, keeps each sender's rows together.
            Cursor cursor = cont.getContentResolver().query(outUri, null, null, null, "sender,dateofcreate");
            if (cursor.moveToFirst()) {
                int mes_date_read = cursor.getColumnIndex("dateofread");
                int mes_select_sender = cursor.getColumnIndex("sender");
                do {
                    messagedata sD = null;
                    int ii = -1;
                    // Linear search for an existing Sender row with this name; at most one exists
                    // per sender because a new one is added only when none is found.
                    for (i = 0; i < mData.size(); i++) {
                        if (mData.get(i).sender.equals(cursor.getString(mes_select_sender))) {
                            sD = mData.get(i);
                            ii = i;
                        }

                    }
                    // First row for this sender: add a Sender entry with zero counts and point sD
                    // at it.
                    if (ii == -1) {
                        mData.add(new messagedata("Sender", 0, cursor.getString(mes_select_sender), 0, 0, 0, "", 0, 0));
                        sD = mData.get(mData.size() - 1);

                    }
                    sD.allMess++;
                    // A dateofread of 0 counts as unread. Example: three rows for one sender, one
                    // of them with a read time, end with allMess 3 and mesCount 2.
                    if (cursor.getInt(mes_date_read) == 0) {
                        sD.mesCount++;
                    }

                    // Rewritten on every row, so the text left after the last row holds the final
                    // totals.
                    sD.messagecontent = getString(R.string.msg_allmessages) + String.valueOf(sD.allMess) + getString(R.string.msg_newmessages) + String.valueOf(sD.mesCount);

                } while (cursor.moveToNext());
            }
            cursor.close();

        } else {//Список сообщений для конкретного отправителя
            Uri outUri = Uri.parse("content://com.provider.mobitrade/imess");
            // The sender name is bound as a selection argument rather than joined into the clause.
            Cursor cursorMess = cont.getContentResolver().query(outUri, null, "sender = ?", new String[]{currentSender}, "dateofcreate"); //Все сообщения для отправителя
            if (cursorMess.moveToFirst()) {
                int mes_id = cursorMess.getColumnIndex("_id");
                int mes_date_of_created = cursorMess.getColumnIndex("dateofcreate");
                int mes_date_of_delivery = cursorMess.getColumnIndex("dateofdelive");
                int mes_date_read = cursorMess.getColumnIndex("dateofread");
                int mes_select_sender = cursorMess.getColumnIndex("sender");
                int mes_content = cursorMess.getColumnIndex("messagecontent");

                // A Date row is added whenever the readable creation date differs from the
                // previous message's. Example: readable dates A, A, B give Date A, message,
                // message, Date B, message.
                String lastDate = "";
                do {
                    String newDateString = new DateBuilder().getReadable(cursorMess.getInt(mes_date_of_created));
                    if (!lastDate.equals(newDateString)) {//Разделитель даты
                        lastDate = newDateString;
                        // Date rows carry their label in messagecontent, which the adapter shows.
                        mData.add(new messagedata("Date", 0, "", 0, 0, 0, lastDate, 0, 0));
                    }
                    //Элемент сообщения
                    mData.add(new messagedata("InputMessage", cursorMess.getInt(mes_id), "", cursorMess.getInt(mes_date_of_created), cursorMess.getInt(mes_date_of_delivery),
                            cursorMess.getInt(mes_date_read), cursorMess.getString(mes_content), 0, 0));

                } while (cursorMess.moveToNext());
            }
            cursorMess.close();
        }
    }

    @Override
    protected void onResume() {
        // Регистрация BroadcastReceiver
        IntentFilter intFilt = new IntentFilter("com.priritix.mobitrade.MESSAGES_UPDATED");
        // Reloads whichever mode currentSender selects when the update broadcast arrives.
        chatUpdate = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getDataFromDB();
                catAdapter.notifyDataSetChanged();

            }
        };
        // Paired with the unregister in onPause, giving one registration per resume.
        registerReceiver(chatUpdate, intFilt);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Удаление BroadcastReceiver
        unregisterReceiver(chatUpdate);
        super.onPause();
    }

    // Из списка сообщений возврат к списку отправителей
    @Override
    public void onBackPressed() {
        // In message mode the back key returns to the sender list instead of closing the screen;
        // returning early skips the default handling.
        if (!currentSender.isEmpty()) { //Список сообщений для конкретного отправителя
            currentSender = "";
            getDataFromDB();
            catAdapter.notifyDataSetChanged();
            return;
        }

        super.onBackPressed();
    }


}
