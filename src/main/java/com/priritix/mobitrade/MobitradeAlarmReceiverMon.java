/*
 * On the morning alarm broadcast, logs the event and calls MTUtils.setExchangeAlarm with true; the
 * evening receiver makes the same call with false.
 */
package com.priritix.mobitrade;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MobitradeAlarmReceiverMon extends BroadcastReceiver {
	public static final String ACTION = "com.priritix.mobitrade.ACTION_MONING";

	public MobitradeAlarmReceiverMon() {
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		LogUtil.log("ALARM Moning");
        new MTUtils().setExchangeAlarm(context,true);
	}
	



}
