package com.priritix.mobitrade;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This receiver does nothing when it gets the broadcast.
 */
public class StartupRecevier extends BroadcastReceiver {
    PendingIntent alarmIntent;
    AlarmManager alarms;
    public static final int ALARM_TYPE_MONING = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        return;
    }
}
