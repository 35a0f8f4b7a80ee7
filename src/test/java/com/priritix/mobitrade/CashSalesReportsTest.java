package com.priritix.mobitrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CashSalesReportsTest {

    Application app;

    MainActivity exchange(int mode) throws Exception {
        app = DeviceSetup.device();
        OfficeStandIn.start(mode);
        OfficeStandIn.connect(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        OfficeStandIn.run(app, "StandardExchange", "");
        return main;
    }

    static <T extends Activity> T open(Activity from, Class<T> cls) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void pick(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    String pko(String id, String col) {
        return OfficeStandIn.one(app, "SELECT " + col + " FROM pko WHERE idpko = '90000000-0000-0000-0000-00000000000" + id + "'");
    }

    static void keys(Activity a, int... ids) {
        for (int id : ids) a.findViewById(id).performClick();
    }

    @Test
    public void cashReceipts() throws Exception {
        MainActivity main = exchange(2);
        main.findViewById(R.id.rlCashDocs).performClick();
        KassaActivity kassa = open(main, KassaActivity.class);
        assertEquals(3, kassa.aList.size());
        String today = new DateBuilder().getReadable(new DateBuilder().getNowDate());
        assertEquals(today, text(kassa.catAdapter.getView(0, null, kassa.clList), R.id.textSName));
        View row = kassa.catAdapter.getView(1, null, kassa.clList);
        assertEquals("Магазин Василёк КСТ00000002 5000.0", text(row, R.id.textRName) + " " + text(row, R.id.textPKONom) + " " + text(row, R.id.textPKOSumma));

        kassa.butScanCode_onClick(null);
        Intent scan = shadowOf(kassa).getNextStartedActivity();
        shadowOf(kassa).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("la.droid.qr.result", "10200000002" + today.substring(6) + "1201"));
        KassaInputActivity input = open(kassa, KassaInputActivity.class);
        assertEquals("Магазин Василёк", ((TextView) input.findViewById(R.id.text_iz_gname)).getText().toString());
        keys(input, R.id.but11, R.id.but11, R.id.but11, R.id.but11, R.id.but13);
        assertEquals("Сумма не должна быть нулевой", ShadowToast.getTextOfLatestToast());
        assertFalse(input.isFinishing());
        keys(input, R.id.but7, R.id.but5, R.id.but10, R.id.but10, R.id.but13);
        shadowOf(kassa).receiveResult(input.getIntent(), shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        assertEquals("7500.0 1", pko("2", "summapko || ' ' || targstatus"));

        int[] items = {1, 2, 0};
        String[] results = {"Отмена платежа, ожидает отправки", "Удаление ПКО, ожидает отправки", "Оплачено, ожидает отправки"};
        for (int i = 0; i < 3; i++) {
            kassa.clList.performItemClick(row, 2, 0);
            pick(items[i]);
            assertEquals((items[i] + 1) + " " + results[i], pko("1", "targstatus || ' ' || result"));
        }
        OfficeStandIn.run(app, "StandardExchange", "");
        assertTrue(OfficeStandIn.called("putcash"));
        assertEquals("1 7500.0 0", pko("2", "status || ' ' || summapko || ' ' || targstatus"));
        assertEquals("1 0", pko("1", "status || ' ' || targstatus"));
    }
}
