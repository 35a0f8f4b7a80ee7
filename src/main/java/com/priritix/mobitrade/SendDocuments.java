/*
 * Records when an exchange last ran by setting MainActivity.lastExchange from the broadcast's
 * EXCHMODE extra. An empty mode or BadParameters clears it to 0, and any other value stores the
 * current time in milliseconds. SavedDocument reads this stamp to decide whether to restart
 * ExService.
 */
package com.priritix.mobitrade;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Calendar;

public class SendDocuments extends BroadcastReceiver {
    public Context cont;
    Handler handler;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing EXCHMODE extra makes exchMode null, and the equals call then throws.
        String exchMode = intent.getStringExtra("EXCHMODE");
        if (exchMode.equals("") || exchMode.equals("BadParameters"))
            MainActivity.lastExchange = 0;
        else
            MainActivity.lastExchange = Calendar.getInstance().getTimeInMillis();
    }

    class FFilter implements FilenameFilter {
        @Override
        public boolean accept(File f, String name) {
            // Matches any name containing "_doc" anywhere, so "a_doc.xml" and "x_docs" both pass.
            if (name.contains("_doc"))
                return true;
            else
                return false;
        }
    }

}
