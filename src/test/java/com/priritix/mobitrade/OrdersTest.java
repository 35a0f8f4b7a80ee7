package com.priritix.mobitrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;
import java.util.function.BooleanSupplier;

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

    ZakazyActivity journal() {
        territory();
        main.findViewById(R.id.rlZakazy).performClick();
        return Robolectric.buildActivity(ZakazyActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static String cell(AdapterView<?> list, int pos, int id) {
        return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(id)).getText().toString();
    }

    static void until(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 200 && !ok.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(ok.getAsBoolean());
    }

    static String names(ClientsActivity c) {
        StringBuilder b = new StringBuilder();
        for (ListData d : c.aList) b.append(d.retailname).append(';');
        return b.toString();
    }

    static void search(ClientsActivity c, String name) {
        c.butFindRetails_Click(null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(name);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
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

    @Test
    public void journalShowsTheDayAndTheCalendar() {
        ContentValues v = new ContentValues();
        v.put("retail", "50000000-0000-0000-0000-000000000001");
        v.put("territory", CENTR);
        v.put("price", "40000000-0000-0000-0000-000000000001");
        v.put("docid", "7b000000-0000-0000-0000-000000000001");
        v.put("datazakaza", new DateBuilder().getDate(app));
        v.put("summazakaza", 360.0);
        v.put("status", 0);
        v.put("targstatus", 1);
        app.getContentResolver().insert(Uri.parse("content://com.provider.mobitrade/documents"), v);
        ZakazyActivity z = journal();
        assertEquals(1, z.clList.getAdapter().getCount());
        assertEquals("ТОО Ромашка", z.aList.get(0).retailname);
        assertEquals("Док: 1", text(z, R.id.ttlDocs));
        assertEquals("360", text(z, R.id.ttlSumma));

        z.butFilter_Click(null);
        assertEquals(R.id.vizitListFilterWindow, z.flipper.getCurrentView().getId());
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(z.journalFilter * 1000);
        int pos = day.get(Calendar.DAY_OF_MONTH) - 1;
        assertEquals("1", cell(z.flList, pos, R.id.tvTotal));
        assertEquals("1", cell(z.flList, pos, R.id.tvToSend));
        assertEquals("0", cell(z.flList, pos, R.id.tvDraft));

        if (z.fList.get(0).date > new DateBuilder().getNowDate()) z.butPrevMonth_click(null);
        pos = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1; // the office order 00000001 is delivered today
        assertEquals("1", cell(z.flList, pos, R.id.tvToDelivery));
        z.flList.performItemClick(null, pos, pos);
        assertEquals(new DateBuilder().getNowDate(), z.journalFilter);
        assertEquals(1, z.aList.size());
        assertEquals("70000000-0000-0000-0000-000000000001", z.aList.get(0).kodzakaza);
        assertEquals("Док: 1", text(z, R.id.ttlDocs));
        assertEquals("4500", text(z, R.id.ttlSumma));
    }

    @Test
    public void newOrderPicksAClient() throws Exception {
        ZakazyActivity z = journal();
        Intent pick = new Intent(z, ClientsActivity.class).putExtra("datazakaza", z.journalFilter).putExtra("dayfilter", 0);
        z.startActivityForResult(pick, 1); // as butAddZakaz_Click does once the licence check passes
        ClientsActivity c = Robolectric.buildActivity(ClientsActivity.class, shadowOf(z).getNextStartedActivity()).setup().get();
        assertEquals(new DateBuilder().dayOfWeek(z.journalFilter), c.dayWeek);
        assertEquals(2, c.aList.size());
        for (ListData d : c.aList) {
            assertEquals(1, d.faktDoc);
            assertEquals(d.retailname.equals("ТОО Ромашка") ? 12 : 5, d.faktDay);
        }

        c.butAllRatails_Click(null);
        assertEquals("Покупатели;", names(c));
        c.clList.performItemClick(null, 0, 0);
        assertEquals("Покупатели;ИП Лютик;Магазин Василёк;ТОО Ромашка;", names(c));
        search(c, "ром");
        assertEquals("ТОО Ромашка;", names(c));

        search(c, "незабудка");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != ask);
        assertTrue(OfficeStandIn.called("findclients"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        until(() -> names(c).equals("ТОО Незабудка;"));
        c.clList.performItemClick(null, 0, 0);
        assertTrue(c.isFinishing());

        shadowOf(z).receiveResult(pick, Activity.RESULT_OK, shadowOf(c).getResultIntent());
        Intent editor = shadowOf(z).getNextStartedActivity();
        assertEquals(ZakazActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("50000000-0000-0000-0000-000000000004 40000000-0000-0000-0000-000000000001 " + z.journalFilter + " 0",
                OfficeStandIn.one(app, "SELECT retail || ' ' || price || ' ' || datazakaza || ' ' || status FROM vizits WHERE _id = " + editor.getIntExtra("idzakaza", 0)));
    }
}
