/*
 * Tests the order workflow on a device that has already exchanged once with the server in mode 1.
 * This covers the main screen's territory choice, the orders journal and its calendar, picking a
 * client from local data or from the server, the order editor's catalogue, keypad, header choices,
 * draft and send, and stock checks. setUp gives each test a fresh exchanged main screen. Helpers
 * then open screens by clicking the way a user would, or by feeding the result intents that child
 * screens would return. The server's log and the app's tables, read through OfficeStandIn, show
 * the outcomes.
 */
package com.priritix.mobitrade;

import static com.priritix.mobitrade.Ui.idle;
import static com.priritix.mobitrade.Ui.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    /**
     * The territory id the main screen stores once the territory named Центр is chosen.
     */
    static final String CENTR = "20000000-0000-0000-0000-000000000001";
    Application app;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        // A fresh server, device and first exchange for each test, so no test depends on orders
        // another one created.
        main = OfficeStandIn.exchanged(1);
        app = main.getApplication();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Opens the orders journal the way a user does: chooses the territory on the main screen, taps
     * the orders panel, then builds the activity that tap started.
     */
    ZakazyActivity journal() {
        Ui.centre(main);
        main.findViewById(R.id.rlZakazy).performClick();
        return Robolectric.buildActivity(ZakazyActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Builds a fresh row view through the adapter and reads one TextView of it, so what is checked
     * is what that row would display.
     */
    static String cell(AdapterView<?> list, int pos, int id) {
        return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(id)).getText().toString();
    }

    /**
     * Checks ok, then sleeps 50 ms and idles, for at most 200 rounds (about 10 s). The final
     * assertion fails if ok never became true.
     */
    static void until(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 200 && !ok.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(ok.getAsBoolean());
    }

    /**
     * Joins the displayed names with a ';' after each one. An empty list gives "".
     */
    static String names(ClientsActivity c) {
        StringBuilder b = new StringBuilder();
        for (ListData d : c.aList) b.append(d.retailname).append(';');
        return b.toString();
    }

    /**
     * Opens the client search dialog, types the name into its view and confirms, then idles so the
     * filtered list is shown.
     */
    static void search(ClientsActivity c, String name) {
        c.butFindRetails_Click(null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(name);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * One entry per catalogue row: the name, then for goodstype 0 rows " price/stock", then "*"
     * when the row is selected. A water row priced 120.0 with stock 200.0 becomes "Вода 0,5 л
     * 120.0/200.0;".
     */
    static String goods(ZakazActivity e) {
        StringBuilder b = new StringBuilder();
        for (TekZakazData d : e.aList) b.append(d.goodsname).append(d.goodstype == 0 ? " " + d.goodscena + "/" + d.goodsostatok : "").append(d.selected ? "*;" : ";");
        return b.toString();
    }

    /**
     * Clicks every id in the order given and idles only once at the end, so keypad digits build up
     * before the final confirm is handled.
     */
    static void click(Activity a, int... ids) {
        for (int id : ids) a.findViewById(id).performClick();
        idle();
    }

    /** Taps a catalogue row of a good and returns the keypad that opens. */
    static InputActivity keypad(ZakazActivity e, int row) {
        // peekNextStartedActivity leaves the keypad intent on the stack, so the caller can later
        // pop it with getNextStartedActivity and return the keypad's result to it.
        e.clList.performItemClick(null, row, row);
        return Robolectric.buildActivity(InputActivity.class, shadowOf(e).peekNextStartedActivity()).setup().get();
    }

    /** A new order for ТОО Ромашка, as the journal makes it from ClientsActivity's pick; returns the editor's intent. */
    Intent newOrder() {
        // AsyncTasks now run inline on the calling thread, so the journal's work on the returned
        // client is finished once onActivityResult returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ZakazyActivity z = journal();
        // The result carries the chosen client's id in "sid", just as the client list returns it,
        // and the journal answers by creating the order and starting the editor.
        z.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("sid", "50000000-0000-0000-0000-000000000001"));
        return shadowOf(z).getNextStartedActivity();
    }

    String order(int id) {
        // One string with the order's client, price list, date, consignee, sum, status and target
        // status; ifnull shows a missing targstatus as "-".
        return OfficeStandIn.one(app, "SELECT retail || ' ' || price || ' ' || datazakaza || ' ' || cons || ' ' || summazakaza || ' ' || status || ' ' || ifnull(targstatus, '-') FROM vizits WHERE _id = " + id);
    }

    /**
     * Checks that the territory button shows the chosen name and the preference holds its id. In
     * mode 1 the territory, orders, price and reports panels are shown, and the cash, sales, debts
     * and visits panels are hidden.
     */
    @Test
    public void mainScreenPicksTerritory() {
        Ui.centre(main);
        assertEquals("Центр", text(main, R.id.butRMTP1));
        assertEquals(CENTR, new MyPreferences().getString(app, "territory"));
        for (int id : new int[]{R.id.rlRMTP, R.id.rlZakazy, R.id.rlPrice, R.id.rlOtchety})
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        for (int id : new int[]{R.id.rlCashDocs, R.id.rlSaleDocs, R.id.rlDebets, R.id.rlVisits})
            assertEquals(View.GONE, main.findViewById(id).getVisibility());
    }

    @Test
    public void journalShowsTheDayAndTheCalendar() {
        // An order for today with sum 360, status 0 and targstatus 1, inserted through the
        // documents provider just as the journal would read it.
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
        // journalFilter is multiplied by 1000 before setTimeInMillis, so it is kept in seconds.
        // The calendar rows start at day 1, so day d is row d − 1.
        day.setTimeInMillis(z.journalFilter * 1000);
        int pos = day.get(Calendar.DAY_OF_MONTH) - 1;
        assertEquals("1", cell(z.flList, pos, R.id.tvTotal));
        // targstatus 1 counts the order as waiting to be sent, and it is not a draft.
        assertEquals("1", cell(z.flList, pos, R.id.tvToSend));
        assertEquals("0", cell(z.flList, pos, R.id.tvDraft));

        // When the calendar's first day is later than today, it is showing a different month, so
        // the previous month is selected before today's row is read.
        if (z.fList.get(0).date > new DateBuilder().getNowDate()) z.butPrevMonth_click(null);
        pos = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1; // the office order 00000001 is delivered today
        assertEquals("1", cell(z.flList, pos, R.id.tvToDelivery));
        // Tapping a day sets the journal filter to that day, and the list then shows the office
        // order delivered on it, with its sum of 4500.
        z.flList.performItemClick(null, pos, pos);
        assertEquals(new DateBuilder().getNowDate(), z.journalFilter);
        assertEquals(1, z.aList.size());
        assertEquals("70000000-0000-0000-0000-000000000001", z.aList.get(0).kodzakaza);
        assertEquals("Док: 1", text(z, R.id.ttlDocs));
        assertEquals("4500", text(z, R.id.ttlSumma));
    }

    /**
     * Works the client list as the journal opens it for a new order. It checks the weekday filter,
     * a group row expanding into all three local clients, a local name filter, and a search on the
     * server for a name that is not stored. The server result is picked and returned, and the
     * journal then creates the order for the client found on the server and starts the editor on
     * it.
     */
    @Test
    public void newOrderPicksAClient() throws Exception {
        ZakazyActivity z = journal();
        Intent ci = new Intent(z, ClientsActivity.class).putExtra("datazakaza", z.journalFilter).putExtra("dayfilter", 0);
        z.startActivityForResult(ci, 1); // as butAddZakaz_Click does once the licence check passes
        ClientsActivity c = Robolectric.buildActivity(ClientsActivity.class, shadowOf(z).getNextStartedActivity()).setup().get();
        assertEquals(new DateBuilder().dayOfWeek(z.journalFilter), c.dayWeek);
        assertEquals(2, c.aList.size());
        for (ListData d : c.aList) {
            assertEquals(1, d.faktDoc);
            // Each client has one document; the day figure differs by client, 12 for one and 5 for
            // the other.
            assertEquals(d.retailname.equals("ТОО Ромашка") ? 12 : 5, d.faktDay);
        }

        // Listing all clients first shows one group row, and tapping it expands the group into the
        // sorted clients.
        c.butAllRatails_Click(null);
        assertEquals("Покупатели;", names(c));
        c.clList.performItemClick(null, 0, 0);
        assertEquals("Покупатели;ИП Лютик;Магазин Василёк;ТОО Ромашка;", names(c));
        search(c, "ром");
        assertEquals("ТОО Ромашка;", names(c));

        search(c, "незабудка");
        // A search with no local match asks whether to search on the server, and the positive
        // button agrees. Once a new dialog replaces this one, the server has been asked with
        // findclients, and item 0 of the new dialog is the client it found.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != ask);
        assertTrue(OfficeStandIn.called("findclients"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        until(() -> names(c).equals("ТОО Незабудка;"));
        c.clList.performItemClick(null, 0, 0);
        assertTrue(c.isFinishing());

        shadowOf(z).receiveResult(ci, Activity.RESULT_OK, shadowOf(c).getResultIntent());
        Intent editor = shadowOf(z).getNextStartedActivity();
        assertEquals(ZakazActivity.class.getName(), editor.getComponent().getClassName());
        // The created order belongs to the client found on the server, uses the first price list,
        // is dated with the journal's filter, and has status 0.
        assertEquals("50000000-0000-0000-0000-000000000004 40000000-0000-0000-0000-000000000001 " + z.journalFilter + " 0",
                OfficeStandIn.one(app, "SELECT retail || ' ' || price || ' ' || datazakaza || ' ' || status FROM vizits WHERE _id = " + editor.getIntExtra("idzakaza", 0)));
    }

    /**
     * Takes a new order through the editor. The keypad refuses a quantity over stock and accepts
     * one under it, goods are found by article and by barcode, and the client, price list,
     * delivery date and payment are changed. The order is saved as a draft without reserving
     * stock, then reopened and sent, which reserves stock and queues SendOrder. After drain the
     * server has received the order and the local status is updated.
     */
    @Test
    public void orderEditor() throws Exception {
        Intent open = newOrder();
        int id = open.getIntExtra("idzakaza", 0);
        ZakazActivity e = Robolectric.buildActivity(ZakazActivity.class, open).setup().get();
        assertEquals("Кондитерские изделия;Напитки;", goods(e));
        e.clList.performItemClick(null, 1, 1);
        assertEquals("Кондитерские изделия;Напитки;Вода 0,5 л 120.0/200.0;Сок яблочный 1 л 450.0/60.0;", goods(e));

        // Row 3 is the juice with stock 60. Keys 6, 1 and confirm make 61, which is over 60, so a
        // toast appears and the keypad stays open.
        InputActivity k = keypad(e, 3);
        click(k, R.id.but6, R.id.but1, R.id.but12);
        assertEquals(app.getString(R.string.kolichestvoprevyshayetostatok), ShadowToast.getTextOfLatestToast());
        assertFalse(k.isFinishing());
        // Pops the intent of the refused keypad, so the next getNextStartedActivity returns the
        // intent of the keypad opened below.
        shadowOf(e).getNextStartedActivity();
        k = keypad(e, 2);
        // Row 2 is the water at 120. Keys 1, 0 and confirm order 10, and the editor totals 10 ×
        // 120 = 1200.0.
        click(k, R.id.but1, R.id.but10, R.id.but12);
        shadowOf(e).receiveResult(shadowOf(e).getNextStartedActivity(), Activity.RESULT_OK, shadowOf(k).getResultIntent());
        assertEquals("1200.0", text(e, R.id.textgSummaT));
        assertEquals("10.0", text(e, R.id.textgZakazT));
        assertEquals("60000000-0000-0000-0000-000000000101 10.0 120.0", OfficeStandIn.one(app, "SELECT good || ' ' || zakaz || ' ' || price FROM zakaz WHERE zakazcode = " + id));

        click(e, R.id.butSayKBD, R.id.butFG1, R.id.butFG0, R.id.butFG0); // article Ш100
        // A good found from the keypad is marked selected in the catalogue, which goods() shows as
        // "*".
        assertTrue(goods(e).contains("Шоколад 100 г 600.0/80.0*;"));
        click(e, R.id.butSayKBD, R.id.butFG0, R.id.butFG4, R.id.butFG2); // barcode 4870000000042
        assertTrue(goods(e).contains("Печенье 200 г 380.0/50.0*;"));

        click(e, R.id.butZakazKlient);
        Intent ci = shadowOf(e).getNextStartedActivity();
        ClientsActivity c = Robolectric.buildActivity(ClientsActivity.class, ci).setup().get();
        // The client list's order is not fixed here, so the row is chosen by its name.
        int lutik = names(c).startsWith("ИП Лютик") ? 0 : 1;
        c.clList.performItemClick(null, lutik, lutik);
        shadowOf(e).receiveResult(ci, Activity.RESULT_OK, shadowOf(c).getResultIntent());
        assertEquals("ИП Лютик", text(e, R.id.butZakazKlient));
        click(e, R.id.butZakazPrice);
        pick("Опт");
        click(e, R.id.butZakazDataDostavki);
        long second = new DateBuilder().getDateList(app).get(1);
        pick(new DateBuilder().getReadable(second));
        // Payment can be changed only after these header choices have been made. One click
        // switches it to cash.
        assertTrue(e.findViewById(R.id.butZakazOplata).isEnabled());
        click(e, R.id.butZakazOplata);
        assertEquals(app.getString(R.string.nalichkyyraschet), text(e, R.id.butZakazOplata));
        // The order row now holds the second client and the second price list, dated with the
        // chosen delivery date, with sum 1200.0, status 0 and no target status yet.
        assertEquals("50000000-0000-0000-0000-000000000002 40000000-0000-0000-0000-000000000002 " + second + " 0 1200.0 0 -", order(id));

        click(e, R.id.butZakazChernovik);
        assertTrue(e.isFinishing());
        // Saving as a draft sets targstatus to 0 and reserves no stock.
        assertEquals("50000000-0000-0000-0000-000000000002 40000000-0000-0000-0000-000000000002 " + second + " 0 1200.0 0 0", order(id));
        assertEquals(0, OfficeStandIn.count(app, "SELECT _id FROM reserv"));

        e = Robolectric.buildActivity(ZakazActivity.class, open).setup().get();
        // Reopening from the same intent edits the same order. Sending sets targstatus to 1,
        // reserves the 10 waters at the store, and queues exactly one SendOrder task.
        click(e, R.id.butZakzNaOtpravku);
        assertTrue(e.isFinishing());
        assertEquals("1", OfficeStandIn.one(app, "SELECT targstatus FROM vizits WHERE _id = " + id));
        assertEquals("60000000-0000-0000-0000-000000000101 10.0 30000000-0000-0000-0000-000000000001", OfficeStandIn.one(app, "SELECT good || ' ' || reserv || ' ' || store FROM reserv WHERE zakazcode = " + id));
        assertEquals(1, OfficeStandIn.count(app, "SELECT _id FROM reptask WHERE isdone = 0 AND command = 'SendOrder'"));
        OfficeStandIn.drain(app);
        assertTrue(OfficeStandIn.called("putorder"));
        // After the server accepts putorder, status becomes 5 and targstatus returns to 0.
        assertEquals("5 0", OfficeStandIn.one(app, "SELECT status || ' ' || targstatus FROM vizits WHERE _id = " + id));
    }

    /**
     * Sending an order with no lines is refused with a toast, and the editor stays open. The line
     * is then entered with 5 and entered again with key but11 before confirm; after that the sum
     * is 0.0, the order has no zakaz rows, and no SendOrder task was queued.
     */
    @Test
    public void editorRefusesAnEmptySendAndDropsAZeroLine() {
        Intent open = newOrder();
        ZakazActivity e = Robolectric.buildActivity(ZakazActivity.class, open).setup().get();
        click(e, R.id.butZakzNaOtpravku);
        assertEquals(app.getString(R.string.pustoyzakaznemozhetbytotpravlen), ShadowToast.getTextOfLatestToast());
        assertFalse(e.isFinishing());
        e.clList.performItemClick(null, 1, 1);
        for (int key : new int[]{R.id.but5, R.id.but11}) {
            InputActivity k = keypad(e, 2);
            click(k, key, R.id.but12);
            shadowOf(e).receiveResult(shadowOf(e).getNextStartedActivity(), Activity.RESULT_OK, shadowOf(k).getResultIntent());
        }
        assertEquals("0.0", text(e, R.id.textgSummaT));
        assertEquals(0, OfficeStandIn.count(app, "SELECT _id FROM zakaz WHERE zakazcode = " + open.getIntExtra("idzakaza", 0)));
        assertEquals(0, OfficeStandIn.count(app, "SELECT _id FROM reptask WHERE command = 'SendOrder'"));
    }

    /**
     * Port 1 points the search at a closed port. Every uncaught exception on any thread is
     * collected in the meantime, and the 2 s wait gives the failing background call time to end.
     * The previous handler is restored before the assertion, so a failure does not leave the
     * collector installed.
     */
    @Test
    public void officeSearchWithTheOfficeDownDoesNotCrash() throws Exception {
        java.util.List<Throwable> crashes = new java.util.ArrayList<>();
        Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        new MyPreferences().setString(app, MyPreferences.APP_PREFERENCES_INETPORT, "1"); // nothing listens there
        ClientsActivity c = Robolectric.buildActivity(ClientsActivity.class).setup().get();
        search(c, "незабудка");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Thread.sleep(2000);
        Thread.setDefaultUncaughtExceptionHandler(was);
        assertEquals("[]", crashes.toString());
    }

    /**
     * Orders all 60 juices, then confirms the same 60 again on that line. The keypad closes
     * instead of refusing, because the line's own reserved 60 counts as available stock.
     */
    @Test
    public void keypadCountsTheLinesOwnReserveAsFree() {
        ZakazActivity e = Robolectric.buildActivity(ZakazActivity.class, newOrder()).setup().get();
        e.clList.performItemClick(null, 1, 1);
        InputActivity k = keypad(e, 3);
        click(k, R.id.but6, R.id.but10, R.id.but12); // all 60 of the juice
        shadowOf(e).receiveResult(shadowOf(e).getNextStartedActivity(), Activity.RESULT_OK, shadowOf(k).getResultIntent());
        k = keypad(e, 3);
        click(k, R.id.but12); // the same 60 confirmed again
        assertTrue(k.isFinishing());
    }

    @Test
    public void catalogueShowsFractionalPriceStockAndSum() {
        Intent open = newOrder();
        // count runs the UPDATE through the raw query URI, and its result is ignored. The price
        // becomes 0.75 and the stock 2.5.
        OfficeStandIn.count(app, "UPDATE price SET value = 0.75 WHERE good = '60000000-0000-0000-0000-000000000101'");
        OfficeStandIn.count(app, "UPDATE ostatki SET ostatok = 2.5 WHERE good = '60000000-0000-0000-0000-000000000101'");
        ZakazActivity e = Robolectric.buildActivity(ZakazActivity.class, open).setup().get();
        e.clList.performItemClick(null, 1, 1);
        // Row 2 shows the fractional price and stock unrounded. The stock is followed by "(0)".
        assertEquals("0.75 2.5(0)", cell(e.clList, 2, R.id.textgPrice) + " " + cell(e.clList, 2, R.id.textgOstatok));
        InputActivity k = keypad(e, 2);
        click(k, R.id.but2, R.id.but12);
        shadowOf(e).receiveResult(shadowOf(e).getNextStartedActivity(), Activity.RESULT_OK, shadowOf(k).getResultIntent());
        // Ordering 2 gives a sum of 2 × 0.75 = 1.5.
        assertEquals("2 1.5", cell(e.clList, 2, R.id.textgZakaz) + " " + cell(e.clList, 2, R.id.textgSumma));
        e.clList.performItemClick(null, 0, 0); // the drinks close and show only their ordered line
        int row = 0;
        while (e.aList.get(row).goodstype != 4) row++;
        assertEquals("2 1.5", cell(e.clList, row, R.id.textgZakaz) + " " + cell(e.clList, row, R.id.textgSumma));
    }

    /**
     * The order is moved to id 10000 with promo number 7. The header shows the promo number padded
     * to four digits, a slash and the id, which gives "0007/10000".
     */
    @Test
    public void editorShowsAPromoOrderNumberOfFiveDigits() {
        Intent open = newOrder();
        OfficeStandIn.count(app, "UPDATE vizits SET _id = 10000, promozakaz = 7 WHERE _id = " + open.getIntExtra("idzakaza", 0));
        ZakazActivity e = Robolectric.buildActivity(ZakazActivity.class, open.putExtra("idzakaza", 10000)).setup().get();
        assertEquals("0007/10000", text(e, R.id.tvZakazID));
    }
}
