/*
 * Receives a broadcast and only writes "Screen OFF" to the log, starting no service or alarm from
 * onReceive.
 */
package com.priritix.mobitrade;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenOffRecevier extends BroadcastReceiver {
    PendingIntent alarmIntent;
    AlarmManager alarms;
    public static final int ALARM_TYPE_MONING = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.log("Screen OFF");
        return;
    }
}
