/*
 * Robolectric tests of the orders journal's row actions and of the price list, each run on a main
 * screen returned by an exchange in mode 1. Journal helpers insert local orders through the
 * documents provider, open the journal on today's calendar day, tap an order's row by its _id and
 * pick an action by its string resource. Price list tests change prices, stocks and groups through
 * the provider, then compare the list flattened to names, prices and stocks.
 */
package com.priritix.mobitrade;

import static com.priritix.mobitrade.Ui.idle;
import static com.priritix.mobitrade.Ui.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class JournalActionsPriceListTest {

    static final String CENTR = "20000000-0000-0000-0000-000000000001";
    static final Uri DOCS = Uri.parse("content://com.provider.mobitrade/documents");
    static final String SEVER = "30000000-0000-0000-0000-000000000002";
    static final String WATER = "60000000-0000-0000-0000-000000000101";
    /**
     * Taken from the main screen returned by the mode 1 exchange in setUp.
     */
    Application app;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = OfficeStandIn.exchanged(1);
        app = main.getApplication();
        Ui.centre(main);
    }

    /** A local order of today for ТОО Ромашка; returns its _id. */
    int order(int targstatus, String geogps) {
        // targstatus 0 leaves a draft and 1 a queued order, as journalRowActions uses them; the
        // map link keeps only the first two comma-separated fields of geogps.
        ContentValues v = new ContentValues();
        v.put("retail", "50000000-0000-0000-0000-000000000001");
        v.put("territory", CENTR);
        v.put("price", "40000000-0000-0000-0000-000000000001");
        // A random docid keeps every inserted order distinct.
        v.put("docid", java.util.UUID.randomUUID().toString());
        v.put("datazakaza", new DateBuilder().getNowDate()); // the day of the office's order 00000001
        v.put("summazakaza", 360.0);
        v.put("status", 0);
        v.put("targstatus", targstatus);
        v.put("geogps", geogps);
        return Integer.parseInt(app.getContentResolver().insert(DOCS, v).getLastPathSegment());
    }

    /** Taps the journal row of this order and picks an action from its dialog. */
    static void act(ZakazyActivity z, int id, int action) {
        // Taps the row whose idzakaza matches, at that position; if no row matches, nothing is
        // tapped.
        for (int i = 0; i < z.aList.size(); i++)
            if (z.aList.get(i).idzakaza == id) z.clList.performItemClick(null, i, i);
        idle();
        pick(z.getString(action));
    }

    static void yes() {
        // Presses the positive button of the latest alert dialog, as a confirmation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    Intent opened(ZakazyActivity z) {
        // Each call takes the next started intent, so a second call does not return the same one.
        return shadowOf(z).getNextStartedActivity();
    }

    String doc(int id, String col) {
        return OfficeStandIn.one(app, "SELECT " + col + " FROM vizits WHERE _id = " + id);
    }

    static String rows(PriceListActivity p) {
        StringBuilder b = new StringBuilder();
        // Group rows, where goodstype is not 0, give only their name; goods add price/stock, e.g.
        // "Вода 0,5 л 120.0/200.0;".
        for (PriceListData d : p.aList) b.append(d.goodsname).append(d.goodstype == 0 ? " " + d.goodscena + "/" + d.goodsostatok : "").append(';');
        return b.toString();
    }

    /** The orders journal opened from the main screen on today's day. */
    ZakazyActivity journalToday() {
        main.findViewById(R.id.rlZakazy).performClick();
        ZakazyActivity z = Robolectric.buildActivity(ZakazyActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        z.butFilter_Click(null); // today in the calendar
        // If the calendar's first day lies after now, it shows a later month, so it steps back one
        // month.
        if (z.fList.get(0).date > new DateBuilder().getNowDate()) z.butPrevMonth_click(null);
        // Calendar positions are zero-based days of the month, e.g. the 15th is position 14.
        int today = java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH) - 1;
        z.flList.performItemClick(null, today, today);
        return z;
    }

    @Test
    public void journalRowActions() throws Exception {
        // draft has targstatus 0 and coordinates, queued has targstatus 1, and sent is the
        // office's order from the exchange.
        int draft = order(0, "43.2389000,76.8897000,1");
        int queued = order(1, "");
        int sent = Integer.parseInt(OfficeStandIn.one(app, "SELECT _id FROM vizits WHERE docid = '70000000-0000-0000-0000-000000000001'"));
        ContentValues accepted = new ContentValues();
        accepted.put("status", 1); // the office's order 00000001 as the office reports it once accepted
        app.getContentResolver().update(Uri.parse(DOCS + "/" + sent), accepted, null, null);
        ZakazyActivity z = journalToday();
        // Today's journal lists the two local orders and the office's one.
        assertEquals(3, z.aList.size());

        act(z, draft, R.string.izmenitzakaz);
        Intent edit = opened(z);
        // A draft opens for editing with viewonly false, while a queued order opens view-only.
        assertEquals(draft + " false", edit.getIntExtra("idzakaza", 0) + " " + edit.getBooleanExtra("viewonly", true));
        act(z, queued, R.string.prosmotr);
        Intent view = opened(z);
        assertEquals(queued + " true", view.getIntExtra("idzakaza", 0) + " " + view.getBooleanExtra("viewonly", false));
        act(z, queued, R.string.otmenitotpravku);
        // Cancelling the send puts the queued order's targstatus back to 0.
        assertEquals("0", doc(queued, "targstatus"));

        act(z, draft, R.string.sozdatkopiyu);
        // Copying is refused with the licence toast, so no order with comment Copy* appears.
        assertEquals(z.getString(R.string.licenziyaneobnaruzhena), ShadowToast.getTextOfLatestToast());
        assertEquals(0, OfficeStandIn.count(app, "SELECT _id FROM vizits WHERE comment = 'Copy*'"));
        z.showDialog(7); // openMap once the check passes, with the default map provider
        pick("Google Maps");
        assertEquals("http://www.google.kz/maps/place/43.2389000,76.8897000", opened(z).getDataString());
        ReflectionHelpers.callInstanceMethod(z, "updAkcList"); // addAkc once the check passes
        z.showDialog(5);
        pick("Вода 10+1");
        int promo = opened(z).getIntExtra("idzakaza", 0);
        // The promo order records the promo id and the draft's _id as promozakaz.
        assertEquals("a0000000-0000-0000-0000-000000000001 " + draft, doc(promo, "promo || ' ' || promozakaz"));
        act(z, draft, R.string.udalitzakaz); // a draft goes locally, with its promo order
        yes();
        assertEquals(0, OfficeStandIn.count(app, "SELECT _id FROM vizits WHERE _id IN (" + draft + "," + promo + ")"));
        // With the draft and its promo gone, the header counts two documents.
        assertEquals("Док: 2", ((android.widget.TextView) z.findViewById(R.id.ttlDocs)).getText().toString());
        assertEquals(2, z.fList.get(java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH) - 1).doctotal); // the calendar too

        // Deleting the office's order is not local: it queues a delorder request, after which the
        // order's status is 3.
        act(z, sent, R.string.udalitzakaz);
        yes();
        OfficeStandIn.drain(app);
        assertTrue(OfficeStandIn.called("delorder"));
        assertEquals("3", doc(sent, "status"));
    }

    @Test
    public void priceListBrowsesPicksAndUpdatesStocks() throws Exception {
        main.findViewById(R.id.rlPrice).performClick();
        PriceListActivity p = Robolectric.buildActivity(PriceListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The list opens on the Розница price and the Склад Центр store, at the top level with
        // only the two groups.
        assertEquals("Розница", p.btSelPrice.getText().toString());
        assertEquals("Склад Центр", p.btSelSklad.getText().toString());
        assertEquals("Кондитерские изделия;Напитки;", rows(p));
        // Position 1 opens the Напитки group, which lists its name and its goods.
        p.clList.performItemClick(null, 1, 1);
        assertEquals("Напитки;Вода 0,5 л 120.0/200.0;Сок яблочный 1 л 450.0/60.0;", rows(p));

        p.findViewById(R.id.butSelectPrice).performClick();
        pick("Опт");
        p.findViewById(R.id.butSelectSklad).performClick();
        pick("Склад Север");
        assertEquals("Опт", p.btSelPrice.getText().toString());
        assertEquals("Напитки;Вода 0,5 л 100.0/100.0;Сок яблочный 1 л 400.0/40.0;", rows(p));

        // With the water's stock row deleted for this store, the list read after butVesPrice and
        // butTolkoSOstatkami leaves the water out, and after butVesPrice again it shows the water
        // with stock 0.0.
        app.getContentResolver().delete(android.net.Uri.parse("content://com.provider.mobitrade/ostatki"), "good = ? AND store = ?", new String[]{WATER, SEVER});
        p.findViewById(R.id.butVesPrice).performClick();
        p.findViewById(R.id.butTolkoSOstatkami).performClick();
        assertEquals("Напитки;Сок яблочный 1 л 400.0/40.0;", rows(p));
        p.findViewById(R.id.butVesPrice).performClick();
        assertEquals("Напитки;Вода 0,5 л 100.0/0.0;Сок яблочный 1 л 400.0/40.0;", rows(p));

        // butUpdPrice queues exactly one UpdateStocks task; draining it leaves no pending task and
        // brings the water's stock back to 100.0.
        p.findViewById(R.id.butUpdPrice).performClick();
        assertEquals(1, OfficeStandIn.count(app, "SELECT _id FROM reptask WHERE isdone = 0 AND command = 'UpdateStocks'"));
        OfficeStandIn.drain(app);
        assertEquals(0, OfficeStandIn.pending(app));
        p.findViewById(R.id.butTolkoSOstatkami).performClick();
        assertEquals("Напитки;Вода 0,5 л 100.0/100.0;Сок яблочный 1 л 400.0/40.0;", rows(p));
    }

    static final Uri NOM = Uri.parse("content://com.provider.mobitrade/nomenclature");
    static final String ROOT = "00000000-0000-0000-0000-000000000000";

    /**
     * Opens the price list with the intent the main screen's button started, so its extras reach
     * it.
     */
    PriceListActivity priceList() {
        main.findViewById(R.id.rlPrice).performClick();
        return Robolectric.buildActivity(PriceListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void priceListShowsFractionalPriceAndStock() {
        // Fractional values must reach the row text unrounded: price 120.5 and stock 2.5 for the
        // water.
        ContentValues v = new ContentValues();
        v.put("value", 120.5);
        app.getContentResolver().update(Uri.parse("content://com.provider.mobitrade/price"), v, "good = ?", new String[]{WATER});
        v = new ContentValues();
        v.put("ostatok", 2.5);
        app.getContentResolver().update(Uri.parse("content://com.provider.mobitrade/ostatki"), v, "good = ?", new String[]{WATER});
        PriceListActivity p = priceList();
        p.clList.performItemClick(null, 1, 1); // Напитки
        android.view.View row = p.catAdapter.getView(1, null, p.clList);
        assertEquals("120.5 2.5", ((android.widget.TextView) row.findViewById(R.id.textgPrice)).getText() + " "
                + ((android.widget.TextView) row.findViewById(R.id.textgOstatok)).getText());
    }

    @Test
    public void priceListMovesUpThroughAnAncestorRow() {
        // Adds a group Соки whose parent is the group opened as Напитки, so the walk goes two
        // levels deep and the ancestor row at position 0 leads back up.
        ContentValues g = new ContentValues();
        g.put("sid", "60000000-0000-0000-0000-000000000110");
        g.put("name", "Соки");
        g.put("code", "G110");
        g.put("parent", "60000000-0000-0000-0000-000000000100");
        g.put("isgroup", 1);
        app.getContentResolver().insert(NOM, g);
        PriceListActivity p = priceList();
        p.clList.performItemClick(null, 1, 1); // Напитки
        p.clList.performItemClick(null, 1, 1); // Соки
        assertEquals("Напитки;Соки;", rows(p));
        p.clList.performItemClick(null, 0, 0); // the ancestor row Напитки
        assertEquals("Напитки;Соки;Вода 0,5 л 120.0/200.0;Сок яблочный 1 л 450.0/60.0;", rows(p));
    }

    @Test
    public void priceListEndsTheWalkWithoutTheRootGroupRow() throws Exception {
        PriceListActivity p = priceList();
        // With the group row deleted, getPrices from that sid must still return; it runs on a
        // daemon thread so a call that does not return cannot keep the run alive, and join waits
        // at most ten seconds.
        app.getContentResolver().delete(NOM, "sid = ?", new String[]{ROOT});
        Thread t = new Thread(() -> p.getPrices(ROOT, p.nowPrice, p.nowSklad)); // as "В начало" does
        t.setDaemon(true);
        t.start();
        t.join(10000);
        org.junit.Assert.assertFalse("getPrices does not end", t.isAlive());
        assertEquals("Кондитерские изделия;Напитки;", rows(p));
    }

    @Test
    public void journalShowsAFractionalOrderSum() {
        int id = order(0, "");
        ContentValues v = new ContentValues();
        // Both the sum and the sum without discount get 10.05, and the row must show both
        // unrounded.
        v.put("summazakaza", 10.05);
        v.put("summabezskidki", 10.05);
        app.getContentResolver().update(Uri.parse(DOCS + "/" + id), v, null, null);
        ZakazyActivity z = journalToday();
        // Finds the row of the inserted order; if it is missing, the loop runs past the list's end
        // and throws.
        int row = 0;
        while (z.aList.get(row).idzakaza != id) row++;
        android.view.View r = z.clList.getAdapter().getView(row, null, z.clList);
        assertEquals("10.05 10.05", ((android.widget.TextView) r.findViewById(R.id.textSumma)).getText() + " " + ((android.widget.TextView) r.findViewById(R.id.textSum)).getText());
    }
}
