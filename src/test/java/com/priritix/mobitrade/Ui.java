package com.priritix.mobitrade;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.robolectric.shadows.ShadowAlertDialog;

/** Runs the main looper and picks list-dialog items, as a user's taps would. */
final class Ui {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the territory "Центр" through the main screen's territory dialog. */
    static void centre(MainActivity main) {
        main.findViewById(R.id.butRMTP1).performClick();
        idle();
        pick("Центр");
    }

    /** Clicks the item with this text in the latest list dialog. */
    static void pick(String item) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < d.getListView().getAdapter().getCount(); i++)
            if (d.getListView().getAdapter().getItem(i).toString().equals(item)) shadowOf(d).clickOnItem(i);
        idle();
    }
}
