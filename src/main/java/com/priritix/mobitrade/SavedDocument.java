/*
 * Restarts ExService for a new exchange when a broadcast arrives, unless an exchange was stamped
 * within the last five minutes. It reads and may clear MainActivity.lastExchange, which
 * SendDocuments sets to the current time or to 0.
 */
package com.priritix.mobitrade;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class SavedDocument extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        MyPreferences myPrefs = new MyPreferences();
        long exTimePrev = myPrefs.getLong(context, "extimeprev");
        long now = Calendar.getInstance().getTimeInMillis();
        long timeGone = now - exTimePrev;
        long deltaTimePast = now - MainActivity.lastExchange;
        // A stamp older than 300000 ms (5 × 60 × 1000) is cleared to 0, so it blocks the restart
        // below for at most five minutes.
        if (deltaTimePast > 5 * 60 * 1000) {
            MainActivity.lastExchange = 0;
        }

        if (timeGone > 1800)
            if (MainActivity.lastExchange == 0) {
                LogUtil.log("STTT Start");
                String expdate = new DateBuilder().getNowMinusMS(10 * 60 * 1000);
                Intent i = new Intent(context, ExService.class);
                i.putExtra("exMode", 0);
                i.putExtra("alarmMode", false);
                i.putExtra("expdate", expdate);
                // Stopping before starting restarts the service if it is already running.
                context.stopService(i);
                context.startService(i);
            }
        LogUtil.log("STTT Doc mod ");
    }

}
