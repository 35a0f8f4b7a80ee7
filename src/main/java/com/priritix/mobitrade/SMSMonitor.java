/*
 * Broadcast receiver holding the system SMS-received action name and the app's log tag as fields.
 */
package com.priritix.mobitrade;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SMSMonitor extends BroadcastReceiver {
    private final String ACTION = "android.provider.Telephony.SMS_RECEIVED";
    final String LOG_TAG = "mobiTRADELogs";

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
