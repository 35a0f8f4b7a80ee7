/*
 * On the evening alarm broadcast, logs the event and calls MTUtils.setExchangeAlarm with false;
 * the morning receiver makes the same call with true.
 */
package com.priritix.mobitrade;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MobitradeAlarmReceiverEvn extends BroadcastReceiver {
	public static final String ACTION = "com.priritix.mobitrade.ACTION_EVNING";

	public MobitradeAlarmReceiverEvn() {
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		LogUtil.log("ALARM Evening");
        new MTUtils().setExchangeAlarm(context,false);
	}
	



}
