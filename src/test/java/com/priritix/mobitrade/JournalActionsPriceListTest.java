package com.priritix.mobitrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class JournalActionsPriceListTest {

    static final String SEVER = "30000000-0000-0000-0000-000000000002";
    static final String WATER = "60000000-0000-0000-0000-000000000101";
    Application app;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = DeviceSetup.device();
        OfficeStandIn.start(1);
        OfficeStandIn.connect(app);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        OfficeStandIn.run(app, "StandardExchange", "");
        main.findViewById(R.id.butRMTP1).performClick();
        idle();
        pick("Центр");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the item with this text in the latest list dialog. */
    static void pick(String item) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < d.getListView().getAdapter().getCount(); i++)
            if (d.getListView().getAdapter().getItem(i).toString().equals(item)) shadowOf(d).clickOnItem(i);
        idle();
    }

    static String rows(PriceListActivity p) {
        StringBuilder b = new StringBuilder();
        for (PriceListData d : p.aList) b.append(d.goodsname).append(d.goodstype == 0 ? " " + d.goodscena + "/" + d.goodsostatok : "").append(';');
        return b.toString();
    }

    @Test
    public void priceListBrowsesPicksAndUpdatesStocks() throws Exception {
        main.findViewById(R.id.rlPrice).performClick();
        PriceListActivity p = Robolectric.buildActivity(PriceListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Розница", p.btSelPrice.getText().toString());
        assertEquals("Склад Центр", p.btSelSklad.getText().toString());
        assertEquals("Кондитерские изделия;Напитки;", rows(p));
        p.clList.performItemClick(null, 1, 1);
        assertEquals("Напитки;Вода 0,5 л 120.0/200.0;Сок яблочный 1 л 450.0/60.0;", rows(p));

        p.findViewById(R.id.butSelectPrice).performClick();
        pick("Опт");
        p.findViewById(R.id.butSelectSklad).performClick();
        pick("Склад Север");
        assertEquals("Опт", p.btSelPrice.getText().toString());
        assertEquals("Напитки;Вода 0,5 л 100.0/100.0;Сок яблочный 1 л 400.0/40.0;", rows(p));

        app.getContentResolver().delete(android.net.Uri.parse("content://com.provider.mobitrade/ostatki"), "good = ? AND store = ?", new String[]{WATER, SEVER});
        p.findViewById(R.id.butVesPrice).performClick();
        p.findViewById(R.id.butTolkoSOstatkami).performClick();
        assertEquals("Напитки;Сок яблочный 1 л 400.0/40.0;", rows(p));
        p.findViewById(R.id.butVesPrice).performClick();
        assertEquals("Напитки;Вода 0,5 л 100.0/0.0;Сок яблочный 1 л 400.0/40.0;", rows(p));

        p.findViewById(R.id.butUpdPrice).performClick();
        assertEquals(1, OfficeStandIn.count(app, "SELECT _id FROM reptask WHERE isdone = 0 AND command = 'UpdateStocks'"));
        new RunExchange().onReceive2(app); // the next run of the queue; the screen's QUENIED_CHANGED2 broadcast starts nothing
        OfficeStandIn.drain(app);
        assertEquals(0, OfficeStandIn.pending(app));
        p.findViewById(R.id.butTolkoSOstatkami).performClick();
        assertEquals("Напитки;Вода 0,5 л 100.0/100.0;Сок яблочный 1 л 400.0/40.0;", rows(p));
    }
}
