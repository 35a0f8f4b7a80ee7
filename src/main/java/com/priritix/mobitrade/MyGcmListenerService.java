package com.priritix.mobitrade;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

/////////////Это только для ГЦМ
public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Assumes the payload has a "message" key. When it is missing, message is null and the
        // contains checks below throw.
        String message = data.getString("message");
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);

        String territory = new MyPreferences().getString(this, MyPreferences.APP_PREFERENCES_TERRITORY, "");
        // Topic messages are ignored. Only direct messages are parsed for commands.
        if (from.startsWith("/topics/")) {
            // message received from some topic.
        } else {

            // Commands are found by substring, so order counts: a text with "NewMessage" is never
            // checked for "Command:".
            if (message.contains("NewMessage")) {//Пришло новое сообщение
                //Добавим запрос чтения сообщений от сервера
                new RunExchange().addQuenie(this, "", "ReadMessage", territory, 0, 0, 0, "", "");
                //Нужно закинуть интент для лога
                Intent intentQ2 = new Intent("com.priritix.mobitrade.QUENIED_CHANGED2");
                sendBroadcast(intentQ2);
            } else if (message.contains("Command:")) {
                if (message.contains("StartExchange")) {//Нужно запустить обмен
                    new RunExchange().addQuenie(this, "", "StandardExchange", territory, 0, 0, 0, "", "");
                    // Queues the exchange first, then runs it at once so the new entry is picked
                    // up.
                    new RunExchange().onReceive2(this);
                } else if (message.contains("ClearLicense")) {//Чистим лицуху
                    // Clearing the license resets its last-update time and wipes every server
                    // address and credential, so no exchange can connect until the license is
                    // filled in again.
                    new MyPreferences().setLong(this, MyPreferences.APP_PREFERENCES_LIC_LASTUPDATE, 0);
                    new MyPreferences().setString(this, MyPreferences.APP_PREFERENCES_LICENSE, "");
                    new MyPreferences().setString(this, MyPreferences.APP_PREFERENCES_LICORGANIZATION, "");
                    new MyPreferences().setString(this, MyPreferences.APP_PREFERENCES_INETSERVER, "");
                    new MyPreferences().setString(this, MyPreferences.APP_PREFERENCES_INETPORT, "");
                    new MyPreferences().setString(this, MyPreferences.APP_PREFERENCES_INETDATA, "");
                    new MyPreferences().setString(this, MyPreferences.APP_PREFERENCES_INETSERVER1, "");
                    new MyPreferences().setString(this, MyPreferences.APP_PREFERENCES_INETSERVER2, "");
                    new MyPreferences().setString(this, MyPreferences.APP_PREFERENCES_INETSERVER3, "");
                    new MyPreferences().setString(this, MyPreferences.APP_PREFERENCES_INETSERVER4, "");
                    new MyPreferences().setString(this, MyPreferences.APP_PREFERENCES_INETUSER, "");
                    new MyPreferences().setString(this, MyPreferences.APP_PREFERENCES_INETPASSWD, "");
                    //данные по лицензии изменились, нужно их заполнить там где надо
                    Intent intentQ2 = new Intent("com.priritix.mobitrade.LICENSE_UPDATED");
                    // The day count is reset before the broadcast, so receivers already see the
                    // cleared values.
                    new MyPreferences().setInt(this, MyPreferences.APP_PREFERENCES_LICDAYCOUNT, 0);
                    sendBroadcast(intentQ2);
                }

            }


        }
    }

}
