/*
 * Robolectric tests of the cash receipt, debts, sale document and report screens, each run after
 * an exchange with OfficeStandIn in a chosen mode, checking both the shown rows and the columns
 * the screens write to the database. Helpers open the activity a click started, click items of the
 * latest alert dialog, flatten list rows into text and read single values from the pko and
 * saledocs tables. A typical flow is click, idle the main looper, open the started activity, run
 * or wait for the queued exchange tasks, and only then read the status columns.
 */
package com.priritix.mobitrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class CashSalesReportsTest {

    /**
     * Set by exchange, and read by pko, sale and exchangeEnds, so a test must call exchange, or
     * assign it, before using them.
     */
    Application app;

    /**
     * Returns the main screen after an exchange in the given mode; the tests' own comments show
     * mode 1 runs as a sales rep, mode 2 as a cash collector and mode 3 as a forwarder.
     */
    MainActivity exchange(int mode) throws Exception {
        MainActivity main = OfficeStandIn.exchanged(mode);
        app = main.getApplication();
        return main;
    }

    /**
     * Idles the main looper first so the start a click posted has happened, asserts that the next
     * started intent targets cls, and builds the activity from that same intent so its extras
     * reach it; if nothing was started, the intent is null and the assertion throws a
     * NullPointerException.
     */
    static <T extends Activity> T open(Activity from, Class<T> cls) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Clicks an item of the most recently shown alert dialog, then idles the main looper so the
     * item's handler and anything it posts have run before the next assertion.
     */
    static void pick(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The receipt id is a fixed prefix plus the given text, so id must be a single character:
     * pko("2", ...) reads the receipt whose id ends in 2.
     */
    String pko(String id, String col) {
        return OfficeStandIn.one(app, "SELECT " + col + " FROM pko WHERE idpko = '90000000-0000-0000-0000-00000000000" + id + "'");
    }

    /**
     * Each id is one press, in order; on the input screen this types a sum on its keypad and
     * confirms it.
     */
    static void keys(Activity a, int... ids) {
        for (int id : ids) a.findViewById(id).performClick();
    }

    @Test
    public void cashReceipts() throws Exception {
        MainActivity main = exchange(2);
        main.findViewById(R.id.rlCashDocs).performClick();
        KassaActivity kassa = open(main, KassaActivity.class);
        // Three rows: a date header at position 0 followed by the receipt rows, as the next
        // asserts read them.
        assertEquals(3, kassa.aList.size());
        String today = new DateBuilder().getReadable(new DateBuilder().getNowDate());
        assertEquals(today, text(kassa.catAdapter.getView(0, null, kassa.clList), R.id.textSName));
        View row = kassa.catAdapter.getView(1, null, kassa.clList);
        assertEquals("Магазин Василёк КСТ00000002 5000.0", text(row, R.id.textRName) + " " + text(row, R.id.textPKONom) + " " + text(row, R.id.textPKOSumma));

        // The scanner's answer is handed back as an activity result; the scan string includes part
        // of today's readable date, and the screen then opens the input screen for the customer
        // named in the next assert.
        kassa.butScanCode_onClick(null);
        shadowOf(kassa).receiveResult(shadowOf(kassa).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("la.droid.qr.result", "10200000002" + today.substring(6) + "1201"));
        KassaInputActivity input = open(kassa, KassaInputActivity.class);
        assertEquals("Магазин Василёк", ((TextView) input.findViewById(R.id.text_iz_gname)).getText().toString());
        // This key sequence leaves the sum at zero, so confirming is refused with a toast and the
        // input screen stays open.
        keys(input, R.id.but11, R.id.but11, R.id.but11, R.id.but11, R.id.but13);
        assertEquals("Сумма не должна быть нулевой", ShadowToast.getTextOfLatestToast());
        assertFalse(input.isFinishing());
        keys(input, R.id.but7, R.id.but5, R.id.but10, R.id.but10, R.id.but13);
        // Robolectric does not pass the input screen's result back by itself, so the test gives
        // its result code and intent to the cash list, which then writes the sum 7500.0 with
        // targstatus 1.
        shadowOf(kassa).receiveResult(input.getIntent(), shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        assertEquals("7500.0 1", pko("2", "summapko || ' ' || targstatus"));
        OfficeStandIn.drain(app); // SendPKO, started by the screen's broadcast
        assertTrue(OfficeStandIn.called("putcash"));
        // After sending, status becomes 1 and targstatus falls back to 0 while the sum is kept.
        assertEquals("1 7500.0 0", pko("2", "status || ' ' || summapko || ' ' || targstatus"));

        // Dialog item indices, paired by position with the result text each writes; targstatus
        // becomes item + 1, e.g. item 2 writes targstatus 3 with the first result text.
        int[] items = {2, 0, 1};
        String[] results = {"Удаление ПКО, ожидает отправки", "Оплачено, ожидает отправки", "Отмена платежа, ожидает отправки"};
        for (int i = 0; i < 3; i++) {
            // Position 2 is the receipt whose columns are read back through pko("1", ...); each
            // pass reopens its dialog and replaces the previous mark.
            kassa.clList.performItemClick(null, 2, 0);
            pick(items[i]);
            assertEquals((items[i] + 1) + " " + results[i], pko("1", "targstatus || ' ' || result"));
            assertEquals(results[i], text(kassa.catAdapter.getView(2, null, kassa.clList), R.id.textSost));
        }
        // One exchange is run directly so the last mark is sent and the office's reply is applied
        // to the receipt.
        OfficeStandIn.run(app, "StandardExchange", "");
        assertEquals("2 0", pko("1", "status || ' ' || targstatus")); // cancelled, as the office's UpdatePKO brings it back

        main.findViewById(R.id.rlOtchety).performClick();
        pick(0);
        debtsActivity debts = open(main, debtsActivity.class); // a cash collector sees each debt's document
        // Tapping a debt row shows the customer and its document number in a toast.
        debts.lvDebList.performItemClick(null, 2, 0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ИП Лютик\n\rРН-000102"));
    }

    /**
     * Flattens each adapter row into its visible texts followed by '|', so a whole list compares
     * as one string; rows come from getView, not from views laid out on screen.
     */
    static String rows(ListView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) b.append(texts(list.getAdapter().getView(i, null, list))).append('|');
        return b.toString();
    }

    /**
     * Walks the view tree depth first: a visible TextView gives its text and a space, a hidden one
     * gives nothing, and any other view must be a ViewGroup or the cast throws.
     */
    static String texts(View v) {
        if (v instanceof TextView) return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText() + " " : "";
        String s = "";
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }

    /** Runs the tasks a screen started until none runs; a task that a reply queues starts by its broadcast. */
    void exchangeEnds() throws Exception {
        // Ends only after 20 quiet passes in a row, each about 50 ms apart, with no started
        // ExService, no running exchange and no running reptask row; any ExService start resets
        // the count, and the 2000-pass bound fails a run that never settles.
        for (int quiet = 0, n = 0; quiet < 20; n++) {
            assertTrue("exchange did not end", n < 2000);
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null && ExService.class.getName().equals(next.getComponent().getClassName())) {
                // Robolectric only records started services, so each ExService start is built and
                // run here by hand with start id 1.
                Robolectric.buildService(ExService.class, next).create().startCommand(0, 1);
                quiet = 0;
            } else {
                boolean busy = new MTUtils().exchageGetStatus(app) || OfficeStandIn.count(app, "SELECT _id FROM reptask WHERE isdone = 0 AND running > 0") > 0;
                quiet = busy ? 0 : quiet + 1;
                Thread.sleep(50);
            }
        }
    }

    /**
     * Same single-character suffix rule as pko, applied to saledocs rows.
     */
    String sale(String id, String cols) {
        return OfficeStandIn.one(app, "SELECT " + cols + " FROM saledocs WHERE iddoc = '80000000-0000-0000-0000-00000000000" + id + "'");
    }

    @Test
    public void debts() throws Exception {
        MainActivity main = exchange(4);
        app.getContentResolver().delete(Uri.parse("content://com.provider.mobitrade/debts"), null, null); // the refresh brings them back
        main.findViewById(R.id.rlDebets).performClick();
        debtsActivity debts = open(main, debtsActivity.class);
        // With the table emptied, both territory headers show 0 and so does the overall total,
        // which is the last field read from tvDbtObDolg.
        assertEquals("Центр |0 |Север |0 |0 ", rows(debts.lvDebList) + texts(debts.tvDbtObDolg));
        debts.findViewById(R.id.butDbtUpdBlack001).performClick();
        // Draining runs the refresh the button queued, so the debts are back before the list is
        // read.
        OfficeStandIn.drain(app);
        // Dates are cut out so the text does not depend on the day; the Центр total is 12000 +
        // 9000 = 21000 and the overall total is 21000 + 5000 = 26000.
        assertEquals("Центр |ИП Лютик |№ РН-000102 5 12000 12000 |12000 |ТОО Ромашка |№ РН-000101 12 24000 9000 |9000 |21000 |"
                + "Север |Магазин Василёк |№ РН-000201 20 30000 5000 |5000 |5000 |26000 ", (rows(debts.lvDebList) + texts(debts.tvDbtObDolg)).replaceAll("от \\S+ ", ""));
    }

    @Test
    public void saleDocs() throws Exception {
        MainActivity main = exchange(3);
        main.findViewById(R.id.rlSaleDocs).performClick();
        SaleDocsActivity docs = open(main, SaleDocsActivity.class);
        // Dates are replaced with D so the expected rows hold on any day; each territory header
        // row is followed by its documents.
        assertEquals("D 1 0 0 |Север |Магазин Василёк ул. Сейфуллина, 20 № 00000103 Сумма: 2700 тг. Наличные Статус в 1С: В доставке |"
                + "D 2 0 0 |Центр |ИП Лютик пр. Достык, 5 № АКТ000000102 Сумма: 3400 тг. Консигнация Статус в 1С: В доставке |"
                + "ТОО Ромашка ул. Абая, 10 № 00000101 Сумма: 4500 тг. Наличные Статус в 1С: В доставке |", rows(docs.clList).replaceAll("\\d\\d\\.\\d\\d\\.\\d{4}", "D"));

        // not delivered, refused for a reason, delivered, partial return; each result starts an exchange that sends it
        int[][] marks = {{5, 4, -1}, {6, 2, 3}, {5, 1, -1}, {2, 3, 0}};
        // Pass i taps row marks[i][0], picks item marks[i][1] and then item marks[i][2] unless it
        // is -1, and written[i] is the targstatus and targbacktype stored for document ids[i];
        // e.g. pass 1 taps row 6, picks 2 then 3, and document 1 gets targstatus 3 with back type
        // 13.
        String[] ids = {"2", "1", "2", "3"}, written = {"2 0", "3 13", "1 0", "3 20"};
        for (int i = 0; i < 4; i++) {
            docs.clList.performItemClick(null, marks[i][0], 0);
            pick(marks[i][1]);
            if (marks[i][2] >= 0) pick(marks[i][2]);
            assertEquals(written[i], sale(ids[i], "targstatus || ' ' || targbacktype"));
            exchangeEnds();
            assertEquals(written[i].charAt(0) + " 0", sale(ids[i], "status || ' ' || targstatus")); // the office's status, by UpdateSales
        }
        assertTrue(OfficeStandIn.called("putsales"));
        // Once the office confirms, document 1 keeps status 3 with back type 13 and document 2
        // ends with status 1 and back type 0.
        assertEquals("3 13 1 0", sale("1", "status || ' ' || backtype") + " " + sale("2", "status || ' ' || backtype"));

        docs.findViewById(R.id.butFilterTorg).performClick();
        pick(2);
        // Filter item 2 narrows the list to the Центр territory, and its button then shows that
        // name.
        assertEquals("Центр", ((TextView) docs.findViewById(R.id.butFilterTorg)).getText().toString());
        assertEquals("D 2 1 1 |Центр |ИП Лютик пр. Достык, 5 № АКТ000000102 Сумма: 3400 тг. Консигнация Статус в 1С: Доставлено |"
                + "ТОО Ромашка ул. Абая, 10 № 00000101 Сумма: 4500 тг. Наличные Статус в 1С: Возврат: нет денег |", rows(docs.clList).replaceAll("\\d\\d\\.\\d\\d\\.\\d{4}", "D"));

        // getNowDateOnly starts with the year, month and day, as the reports test's substrings
        // show, so its first eight characters are today's date.
        String today = new DateBuilder().getNowDateOnly().substring(0, 8);
        docs.butScan_click(null);
        // The scanned number matches a document already in the list, so the dialog's first item
        // names it.
        shadowOf(docs).receiveResult(shadowOf(docs).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("la.droid.qr.result", "000000000102" + today));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString().contains("АКТ000000102"));

        // another forwarder's document: the office hands it over to this user's store
        docs.butScan_click(null);
        shadowOf(docs).receiveResult(shadowOf(docs).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("la.droid.qr.result", "10000000104" + today));
        // Waits up to 200 passes of 50 ms for the scan to queue a StandardExchange, then runs it
        // directly so the handover reply is applied and document 4 gets this user's store.
        for (int n = 0; OfficeStandIn.count(app, "SELECT _id FROM reptask WHERE isdone = 0 AND command = 'StandardExchange'") == 0; n++) {
            assertTrue(n < 200);
            Thread.sleep(50);
        }
        OfficeStandIn.run(app, "StandardExchange", "");
        assertEquals("Замена завершена", ShadowToast.getTextOfLatestToast());
        assertEquals("30000000-0000-0000-0000-000000000001", sale("4", "store"));
    }

    /**
     * Polls the WebView's last loadDataWithBaseURL until its data differs from before, so passing
     * the previous report waits for the reload; about ten seconds without a change fails the test.
     */
    static String html(WebView w, String before) throws Exception {
        for (int n = 0; n < 200; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowWebView.LoadDataWithBaseURL l = shadowOf(w).getLastLoadDataWithBaseURL();
            if (l != null && !l.data.equals(before)) return l.data;
            Thread.sleep(50);
        }
        throw new AssertionError("no report");
    }

    /**
     * Opens the reports menu, picks the given item and returns the Reports screen that the pick
     * started.
     */
    Reports report(MainActivity main, int item) {
        main.findViewById(R.id.rlOtchety).performClick();
        pick(item);
        return open(main, Reports.class);
    }

    @Test
    public void reports() throws Exception {
        // Both dates are read by position as yyyyMMdd, so a month header is built as MM.yyyy from
        // substrings 4 to 6 and 0 to 4.
        String month = new DateBuilder().getNowDateOnly(), last = new DateBuilder().getDateMinusMonth(-1);
        MainActivity main = exchange(1);
        main.findViewById(R.id.butRMTP1).performClick();
        pick(1); // Центр
        Reports plan = report(main, 0);
        String html = html(plan.myWebView, "");
        assertTrue(html, html.contains("<h3>План: Центр, " + month.substring(4, 6) + "." + month.substring(0, 4) + "</h3>") && html.contains("<td>Сумма</td><td>500000</td>"));
        plan.findViewById(R.id.butPeriodRep).performClick();
        pick(0); // last month
        assertTrue(html(plan.myWebView, html).contains("<h3>План: Центр, " + last.substring(4, 6) + "." + last.substring(0, 4) + "</h3>"));

        main.findViewById(R.id.rlOtchety).performClick();
        pick(1);
        debtsActivity debts = open(main, debtsActivity.class); // a sales rep sees the chosen territory's debts
        assertEquals("21000", debts.tvDbtObDolg.getText().toString());
        assertTrue(rows(debts.lvDebList).startsWith("Центр |ИП Лютик |") && !rows(debts.lvDebList).contains("Север"));

        // A second exchange, in mode 3, switches the same app to the forwarder's delivery reports.
        main = exchange(3);
        Reports pay = report(main, 0);
        html = html(pay.myWebView, "");
        assertTrue(html, html.contains("<h3>Доставка за " + month.substring(4, 6) + "." + month.substring(0, 4) + "</h3>") && html.contains("<td>00000101</td>"));
        pay.findViewById(R.id.butPeriodRep).performClick();
        pick(2); // today
        html = html(pay.myWebView, html);
        // A today period adds the day to the header, as dd.MM.yyyy.
        assertTrue(html, html.contains("<h3>Доставка за " + month.substring(6, 8) + "." + month.substring(4, 6) + "." + month.substring(0, 4) + "</h3>") && html.contains("<td>Итого</td><td></td><td></td><td>7900</td>"));

        ShowReportActivity show = Robolectric.buildActivity(ShowReportActivity.class).setup().get(); // started directly: today
        WebView w = show.findViewById(R.id.webViewRep);
        // Started without extras, ShowReportActivity shows exactly the today report just loaded in
        // Reports.
        assertEquals(html, html(w, ""));
        show.perButton.performClick();
        pick(0); // last month
        assertTrue(html(w, html).contains("<h3>Доставка за " + last.substring(4, 6) + "." + last.substring(0, 4) + "</h3>"));
        assertEquals(View.GONE, show.exchButtonColor.getVisibility());
    }

    @Test
    public void cashInputReturnsASumWithKopecks() {
        DeviceSetup.device();
        KassaInputActivity input = Robolectric.buildActivity(KassaInputActivity.class, new Intent().putExtra("summapko", 1250.5)).setup().get();
        keys(input, R.id.but13);
        assertEquals(1250.5, shadowOf(input).getResultIntent().getDoubleExtra("summapko", 0), 0);
    }

    @Test
    public void cashListKeepsOneReceiverAcrossPauses() {
        // Receivers are matched by class name prefix so the activity's inner receiver classes
        // count; a pause and resume must leave exactly one registered for this action.
        app = DeviceSetup.device();
        Robolectric.buildActivity(KassaActivity.class).setup().pause().resume();
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("com.priritix.mobitrade.QUENIED_CHANGED2")).stream()
                .filter(r -> r.getClass().getName().startsWith(KassaActivity.class.getName())).count());
    }

    @Test
    public void salesReportTodayByCustomerAsksForToday() throws Exception {
        // Report type 3 with period item 6 must ask the office for today's date with mode 3; the
        // recorded calls are searched for that JSON fragment for up to about five seconds.
        exchange(1);
        Reports r = Robolectric.buildActivity(Reports.class, new Intent().putExtra("typeReport", 3)).setup().get();
        r.findViewById(R.id.butPeriodRep).performClick();
        pick(6); // Сегодня по покупателям
        String asked = "\"date\": \"" + new DateBuilder().getNowDateOnly() + "\", \"mode\": \"3\"";
        for (int i = 0; i < 100 && !OfficeStandIn.called(asked); i++) Thread.sleep(50);
        assertTrue(OfficeStandIn.called(asked));
    }

    @Test
    public void saleDocShowsAFractionalSum() throws Exception {
        // The sum is changed after the exchange, so the list must read 2700.05 from the database
        // without rounding.
        MainActivity main = exchange(3);
        OfficeStandIn.count(app, "UPDATE saledocs SET summadoc = 2700.05 WHERE nomberdoc = '00000103'");
        main.findViewById(R.id.rlSaleDocs).performClick();
        SaleDocsActivity docs = open(main, SaleDocsActivity.class);
        assertTrue(rows(docs.clList).contains("Сумма: 2700.05 тг."));
    }

    @Test
    public void saleDocsIgnoreAnEmptyScan() throws Exception {
        // Neither a result without the scan extra nor a blank scan may close the screen.
        MainActivity main = exchange(3);
        main.findViewById(R.id.rlSaleDocs).performClick();
        SaleDocsActivity docs = open(main, SaleDocsActivity.class);
        for (Intent result : new Intent[]{new Intent(), new Intent().putExtra("la.droid.qr.result", " ")}) {
            docs.butScan_click(null);
            shadowOf(docs).receiveResult(shadowOf(docs).getNextStartedActivity(), Activity.RESULT_OK, result);
        }
        assertFalse(docs.isFinishing());
    }
}
