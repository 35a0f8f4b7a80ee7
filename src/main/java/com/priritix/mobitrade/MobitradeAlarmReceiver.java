/*
 * Holds the action name for the exchange alarm broadcast; its onReceive has an empty body, so a
 * delivered broadcast has no effect here.
 */
package com.priritix.mobitrade;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MobitradeAlarmReceiver extends BroadcastReceiver {
	public static final String ACTION = "com.priritix.mobitrade.ACTION_EXCHANGE";

	public MobitradeAlarmReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}



}
