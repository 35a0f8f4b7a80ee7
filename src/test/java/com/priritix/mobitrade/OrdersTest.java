package com.priritix.mobitrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    static final String CENTR = "20000000-0000-0000-0000-000000000001";
    Application app;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = DeviceSetup.device();
        OfficeStandIn.start(1);
        OfficeStandIn.connect(app);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        OfficeStandIn.run(app, "StandardExchange", "");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Clicks the item with this text in the latest list dialog. */
    static void pick(String item) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < d.getListView().getAdapter().getCount(); i++)
            if (d.getListView().getAdapter().getItem(i).toString().equals(item)) shadowOf(d).clickOnItem(i);
        idle();
    }

    void territory() {
        main.findViewById(R.id.butRMTP1).performClick();
        idle();
        pick("Центр");
    }

    @Test
    public void mainScreenPicksTerritory() {
        territory();
        assertEquals("Центр", text(main, R.id.butRMTP1));
        assertEquals(CENTR, new MyPreferences().getString(app, "territory"));
        for (int id : new int[]{R.id.rlRMTP, R.id.rlZakazy, R.id.rlPrice, R.id.rlOtchety})
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        for (int id : new int[]{R.id.rlCashDocs, R.id.rlSaleDocs, R.id.rlDebets, R.id.rlVisits})
            assertEquals(View.GONE, main.findViewById(id).getVisibility());
    }
}
