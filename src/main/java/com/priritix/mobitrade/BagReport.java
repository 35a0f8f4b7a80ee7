/*
 * Inserts one row into the provider's log table, holding the given class, module, position and bag
 * strings plus a timestamp.
 */
package com.priritix.mobitrade;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.util.Calendar;
import java.util.TimeZone;

public class BagReport {
	public void addReport(Context cont, String myClass, String myModule, String myPosition, String myBag){
        Uri URIlog = Uri.parse("content://com.provider.mobitrade/log");
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		ContentValues values = new ContentValues();
		// Stored as epoch seconds; the Calendar's time zone has no effect on this value.
		values.put("data", cal.getTimeInMillis()/1000);
		values.put("class", myClass);
		values.put("module", myModule);
		values.put("position", myPosition);
		values.put("bag", myBag);
		cont.getContentResolver().insert(URIlog, values);
	}
}
