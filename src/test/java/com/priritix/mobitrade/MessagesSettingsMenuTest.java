/*
 * Drives the messages, push, settings, main menu, table viewer and exchange status screens under
 * Robolectric, against the office server that OfficeStandIn runs as a separate process. Most tests
 * first get a fresh device from DeviceSetup and a fresh server from OfficeStandIn. They then build
 * real activities and services and work them through dialogs, menus and preferences with the
 * static helpers at the end of the class. After each click those helpers idle the main looper, so
 * posted work and dialog callbacks finish before the next assertion. Background exchange work is
 * waited on by polling with await or OfficeStandIn.drain, and database state is read back through
 * the app's raw query URI.
 */
package com.priritix.mobitrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/** Jobs 5-11 of issue 5: messages, push, settings, main menu, table viewer, exchange status. Run with STANDIN_PORT=8765. */
@RunWith(RobolectricTestRunner.class)
public class MessagesSettingsMenuTest {

    static final String MD5_1234 = "81aaec388138a8a2b5d0e79943c660c6"; // the admin password "1234" as the licence server sends it
    /**
     * One shared MTUtils. Tests use it to read stored system parameters such as usermode, showart
     * or showbar, and to set the exchange status flag.
     */
    final MTUtils mt = new MTUtils();

    /**
     * Walks a pushed message from arrival to deletion. The push only queues a ReadMessage task and
     * broadcasts QUENIED_CHANGED; the message text reaches the database once drain has run that
     * task against the server. The notification that the reading posts then opens the Messages
     * screen, and that screen is checked at three levels: sender list, message list, and read and
     * delete.
     */
    @Test
    public void pushMessageIsReadIntoMessages() throws Exception {
        Application app = DeviceSetup.device();
        OfficeStandIn.start(4); // the message service hands each message out once per run; only this test reads in mode 4
        push("office", "NewMessage");
        assertTrue(new RunExchange().HaveTask(app, "ReadMessage"));
        assertTrue(sent(app, MainActivity.QUENIED_CHANGED));
        OfficeStandIn.drain(app);
        assertTrue(OfficeStandIn.called("conf "));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification's content is a PendingIntent; its saved intent is what a tap on
        // the notification would deliver, so it is used to build the Messages activity.
        Intent tapped = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        Messages m = Robolectric.buildActivity(Messages.class, tapped).setup().get();
        ListView lv = m.findViewById(R.id.lvMessages);
        View sender = lv.getAdapter().getView(0, null, lv);
        assertEquals("Офис", ((TextView) sender.findViewById(R.id.senderName)).getText().toString());
        // The messageNew field shows the count of unread messages from this sender, one here.
        assertEquals("1", ((TextView) sender.findViewById(R.id.messageNew)).getText().toString());
        // Tapping the sender row switches the same ListView from senders to that sender's
        // messages, which is why the adapter is read again below.
        lv.performItemClick(null, 0, 0);
        assertEquals(2, lv.getAdapter().getCount()); // the date header and the message
        assertEquals("Добро пожаловать! Обмен с офисом настроен.", ((messagedata) lv.getAdapter().getItem(1)).messagecontent);
        lv.performItemClick(null, 1, 1);
        // Tapping the message must stamp dateofread; ifnull turns a missing stamp into 0, so any
        // other value means the message was marked read.
        assertFalse("0".equals(OfficeStandIn.one(app, "SELECT ifnull(dateofread, 0) FROM imess")));
        // A long click asks for confirmation, and yes() accepts it. After deletion the imess table
        // is empty, the current sender is reset to "" and the list shows nothing.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
        yes();
        assertEquals(0, OfficeStandIn.count(app, "SELECT _id FROM imess"));
        assertEquals("", m.currentSender);
        assertEquals(0, lv.getAdapter().getCount());
    }

    /**
     * Checks that a push from "office" carrying a Command: prefix is acted on, while a topic push
     * is not. StartExchange runs a full exchange, shown by the two territories that arrive. A push
     * from /topics/all leaves no task queued. ClearLicense empties every licence and connection
     * preference and broadcasts LICENSE_UPDATED.
     */
    @Test
    public void pushCommands() throws Exception {
        Application app = OfficeStandIn.office(1);
        Robolectric.buildActivity(MainActivity.class).setup();
        push("office", "Command:StartExchange");
        OfficeStandIn.drain(app);
        assertEquals(2, OfficeStandIn.count(app, "SELECT _id FROM territory"));
        push("/topics/all", "NewMessage"); // topic messages are not commands
        assertFalse(new RunExchange().HaveTask(app, "%"));

        // Earlier broadcasts from start-up and the exchange are dropped, so sent() below can only
        // match a broadcast caused by the ClearLicense push.
        shadowOf(app).clearBroadcastIntents();
        push("office", "Command:ClearLicense");
        MyPreferences p = new MyPreferences();
        // The key is passed as the assertion message, so a failure names the preference that was
        // not cleared.
        for (String key : new String[]{"license", "inetserver0", "inetport", "inetdata", "inetuser", "inetpasswd"}) assertEquals(key, "", p.getString(app, key));
        assertTrue(sent(app, MainActivity.LICENSE_UPDATED));
    }

    /**
     * The main screen starts RegistrationIntentService when it is built. Handling that intent by
     * hand stores a 36-character token both in preferences and in MainActivity.GCMToken. The
     * licence request sent by the sync button must carry that token, and the test waits until a
     * line of the server log contains it.
     */
    @Test
    public void pushRegistrationTokenGoesWithTheLicenceRequest() throws Exception {
        Application app = DeviceSetup.device();
        OfficeStandIn.start(1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // getNextStartedService pops the intent the main screen started, so it is available only
        // once.
        Intent reg = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), reg.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, reg).create().handleIntent();
        String token = new MyPreferences().getString(app, "GCMToken");
        assertEquals(36, token.length());
        assertEquals(token, MainActivity.GCMToken);
        main.findViewById(R.id.butSync1).performClick(); // no licence yet: the sync button asks for one
        await(() -> OfficeStandIn.called(token));
        // Mode 1 was given to start above, so usermode reaching 1 shows that the licence reply was
        // received and stored.
        await(() -> mt.getSystemParameterInt(app, "usermode") == 1); // the licence reply's mode, where the main screen reads it
    }

    /**
     * Covers the settings screen end to end: entry with and without an admin password, the
     * activation date summary, check boxes, the list dialog, the manual connection fields, licence
     * scan and release, the QR settings code and the database VACUUM entry. The order matters: the
     * manual flag must be on before the connection fields are typed, and the exchange that follows
     * runs with exactly those typed values.
     */
    @Test
    public void settings() throws Exception {
        Application app = DeviceSetup.device();
        OfficeStandIn.start(1);
        new MyPreferences().setLong(app, "licactivated", new DateBuilder().stringToLong("202401150000")); // as activation stores it
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With adminpwd unset, the settings button opens nastroikiActivity at once and shows no
        // password prompt.
        button(main, "Настройки").performClick(); // no admin password set
        assertEquals(nastroikiActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        new MyPreferences().setString(app, "adminpwd", MD5_1234);
        // Once adminpwd holds the stored hash, the button first shows the password prompt; typing
        // the matching password starts nastroikiActivity.
        prompt(main, "1234");
        nastroikiActivity a = Robolectric.buildActivity(nastroikiActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // pref6 shows the licactivated value stored above, formatted as day.month.year.
        assertEquals("15.01.2024", a.pref6.getSummary().toString());

        for (String key : new String[]{"showarticle", "showbarcode"}) { // shown as the main screen has them, then turned off
            assertTrue(((android.preference.CheckBoxPreference) a.findPreference(key)).isChecked());
            tap(a, a.findPreference(key));
        }
        // Building a new MainActivity reloads the static showArt and showBar flags from storage,
        // so both being false proves that the unticked boxes were saved.
        Robolectric.buildActivity(MainActivity.class).setup(); // restart: the choice stays
        assertFalse(MainActivity.showArt || MainActivity.showBar);
        tap(a, a.findPreference("zakazolddeep"));
        // Index 4 of the list dialog is stored as the string "4" under zakazolddeep.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4", new MyPreferences().getString(app, "zakazolddeep"));

        // The address field stays disabled until the inetsettingsmanual box is ticked.
        assertFalse(a.ftpaddr.isEnabled());
        tap(a, a.findPreference("inetsettingsmanual"));
        type(a, a.ftpaddr, "http://127.0.0.1");
        type(a, a.ftpport, String.valueOf(OfficeStandIn.PORT));
        type(a, a.ftpdata, "/mt/ws");
        type(a, a.ftpuser, "mobit");
        type(a, a.ftppasswd, "mobit");
        // The exchange finds the server only through the five values just typed, so two
        // territories arriving proves that they were stored where the exchange reads them.
        OfficeStandIn.run(app, "StandardExchange", "");
        assertEquals(2, OfficeStandIn.count(app, "SELECT _id FROM territory"));

        tap(a, a.pref0); // no licence: activation scans the licence code
        // getNextStartedActivityForResult returns the scan request. Its intent is fed straight
        // back with a licence code as the scan result.
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("la.droid.qr.scan", scan.getAction());
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("la.droid.qr.result", "LIC-0001"));
        // The server sees the scanned code, and its reply leads to a toast saying no licence was
        // issued.
        await(() -> OfficeStandIn.called("LIC-0001") && String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Лицензия не выдана"));
        ShadowToast.reset();
        // Dialog 0 is the licence release confirmation. It is opened directly, because the
        // preference that normally opens it sits behind a licence check that this device does not
        // pass.
        a.showDialog(0); // release, behind the check
        yes();
        await(() -> OfficeStandIn.called("unregistration") && String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Лицензия не выдана"));

        tap(a, a.pref8);
        // With no licence, pref8 and pref9 show the netlic toast instead of acting.
        assertEquals(a.getString(R.string.netlic), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        tap(a, a.pref9);
        assertEquals(a.getString(R.string.netlic), ShadowToast.getTextOfLatestToast());
        // A scanned settings code whose ID is not the accepted one is rejected with a toast and
        // changes nothing. The next code, with the accepted ID, writes its PORT both to the
        // inetport preference and to the ftpport summary.
        a.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("la.droid.qr.result", "{\"ID\":\"other\",\"PORT\":\"1\"}"));
        assertEquals(a.getString(R.string.nastrkodnekorrekten), ShadowToast.getTextOfLatestToast());
        a.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("la.droid.qr.result", "{\"ID\":\"MobiTRADE\",\"PORT\":\"8080\"}"));
        assertEquals("8080", new MyPreferences().getString(app, "inetport"));
        assertEquals("8080", a.ftpport.getSummary().toString());

        // Entry 1 of the viewdatabase sub-screen runs VACUUM. The territory count afterwards shows
        // that the data survived it.
        tap(a, ((PreferenceScreen) a.findPreference("viewdatabase")).getPreference(1)); // VACUUM
        assertEquals(2, OfficeStandIn.count(app, "SELECT _id FROM territory"));
    }

    /**
     * Works the options menu on a device that has been through one exchange. Each of the three
     * check items starts ticked, and selecting it clears both the stored system parameter and the
     * matching static flag. The Tables item opens DBViewer, and exit finishes the activity. A
     * second main screen then tests the password prompt with three inputs: a wrong password, and
     * the two special words dbv and ClearDB.
     */
    @Test
    public void mainMenu() throws Exception {
        Application app = OfficeStandIn.office(1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        OfficeStandIn.run(app, "StandardExchange", "");
        // RoboMenu stands in for the framework menu. Calling onCreateOptionsMenu and then
        // onPrepareOptionsMenu fills it and sets the check states the way a real menu opening
        // would.
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        for (String title : new String[]{"Отображать артикул", "Отображать штрихкод", "Уведомлять об отсутствии ИИН/БИН"}) {
            assertTrue(title, item(menu, title).isChecked());
            main.onOptionsItemSelected(item(menu, title));
        }
        assertFalse(mt.getSystemParameterBoolean(app, "showart") || mt.getSystemParameterBoolean(app, "showbar") || mt.getSystemParameterBoolean(app, "showbadiin"));
        assertFalse(MainActivity.showArt || MainActivity.showBar || MainActivity.showBadIIN);
        main.onOptionsItemSelected(item(menu, "Таблицы"));
        assertEquals(DBViewer.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.onOptionsItemSelected(item(menu, "Выход"));
        assertTrue(main.isFinishing());

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        new MyPreferences().setString(app, "adminpwd", MD5_1234);
        // Once adminpwd is set, any typed text that does not match gives the wrong password toast
        // and starts nothing.
        prompt(main, "12345");
        assertEquals(main.getString(R.string.maparolnekorrekten), ShadowToast.getTextOfLatestToast());
        // dbv is accepted at the same prompt and opens DBViewer directly.
        prompt(main, "dbv");
        assertEquals(DBViewer.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // ClearDB empties territory, stores and retails; UNION ALL counts the rows of all three
        // together. It also finishes the main screen.
        prompt(main, "ClearDB");
        assertEquals(0, OfficeStandIn.count(app, "SELECT _id FROM territory UNION ALL SELECT _id FROM stores UNION ALL SELECT _id FROM retails"));
        assertTrue(main.isFinishing());
    }

    /**
     * Tests DBViewer's paging at 100 rows per page. 150 log rows are written first. The counter
     * shows offset/total: it starts at 0/150, moves forward to 100/150 and stays there when there
     * is no further page, then moves back to 0/150 and stays there. Each forward step leaves the
     * same counter on a second press, because no third page exists.
     */
    @Test
    public void tableViewer() throws Exception {
        Application app = OfficeStandIn.office(1);
        Robolectric.buildActivity(MainActivity.class).setup();
        OfficeStandIn.run(app, "StandardExchange", "");
        for (int i = 0; i < 150; i++) new BagReport().addReport(app, "Test", "tableViewer", String.valueOf(i), "error");
        DBViewer v = Robolectric.buildActivity(DBViewer.class).setup().get();
        pick(v, "territory");
        // territory holds the two exchanged rows, so the counter reads 0/2 and the HTML contains
        // one of their names.
        assertEquals("0/2", v.tvDBCnt.getText().toString());
        assertTrue(html(v).contains("Центр"));
        pick(v, "log");
        // split on "<TR>" gives one more piece than there are row tags, so subtracting 1 counts
        // the rows: 1 header + 100 rows = 101.
        assertEquals(101, html(v).split("<TR>").length - 1); // the header and 100 rows
        String[] steps = {"Далее", "100/150", "Далее", "100/150", "Назад", "0/150", "Назад", "0/150"};
        for (int i = 0; i < steps.length; i += 2) {
            button(v, steps[i]).performClick();
            assertEquals(steps[i + 1], v.tvDBCnt.getText().toString());
        }
        button(v, "Далее").performClick();
        // The second page holds the remaining 150 − 100 = 50 rows plus the header, which gives 51.
        assertEquals(51, html(v).split("<TR>").length - 1);
        button(v, "Очистить").performClick();
        assertEquals(0, OfficeStandIn.count(app, "SELECT _id FROM log"));
        pick(v, null); // the last entry clears the database
        assertEquals(0, OfficeStandIn.count(app, "SELECT _id FROM territory"));
        // Clearing the database finishes the viewer and sets MainActivity.needFinish. The flag is
        // static, so it is reset to keep it from reaching later tests.
        assertTrue(v.isFinishing() && MainActivity.needFinish);
        MainActivity.needFinish = false;
    }

    /**
     * Checks the main screen before and after an exchange. Before, the orders panel is hidden.
     * While the exchange status is set, the sync button shows the exchange text and its colour
     * view. After drain, the two territories are loaded, the orders and price panels show, and the
     * button returns to asking for a licence.
     */
    @Test
    public void exchangeStatusOnMainScreen() throws Exception {
        Application app = OfficeStandIn.office(1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, main.findViewById(R.id.rlZakazy).getVisibility());
        // These calls queue the task and start the queue the way the sync button's handler does
        // once its licence check passes. The exchange status is raised before onReceive2, so the
        // screen already reports an exchange when the looper is idled.
        RunExchange re = new RunExchange(); // btnSync_Click behind the licence check
        re.addQuenie(main, "", "StandardExchange", MainActivity.terCode, 0, 0, 0, "", "");
        mt.exchageSetStatus(main, true);
        re.onReceive2(main);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Идет обмен данными", main.btSyncText.getText().toString());
        assertEquals(View.VISIBLE, main.btSyncColor.getVisibility());
        OfficeStandIn.drain(app);
        assertEquals(2, main.nameRMTP.size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rlZakazy).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rlPrice).getVisibility());
        assertEquals(View.VISIBLE, main.btSync.getVisibility());
        assertEquals("Получить лицензию", main.btSyncText.getText().toString());
    }

    /**
     * The location listener must write the fix as an NMEA RMC sentence with its time in UTC,
     * whatever the device zone. Latitude 55.7512 is 55° plus 0.7512 × 60 = 45.072 minutes, written
     * ddmm.mmmm as 5545.0720. Longitude 37.6184 is 37° plus 0.6184 × 60 = 37.104 minutes, written
     * dddmm.mmmm as 03737.1040. The time field 223045 is the UTC time of the fix, not the Moscow
     * time three hours later. The default zone is restored in finally, so later tests keep their
     * own zone.
     */
    @Test
    public void mainScreenWritesTheFixAsAnRmcSentence() {
        Application app = DeviceSetup.device();
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow")); // a device away from UTC
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(55.7512);
            fix.setLongitude(37.6184);
            fix.setTime(1705357845000L); // 15.01.2024 22:30:45 UTC
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("$GPRMC,223045,V,5545.0720,N,03737.1040,E,000.0,000.0,150124,,*0A\r\n", MainActivity.position);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /**
     * Delivers one push the way the messaging service would. The service is created and given a
     * start command whose intent carries the sender in "from" and the text in "message".
     */
    static void push(String from, String message) {
        Intent i = new Intent().putExtra("from", from).putExtra("message", message);
        Robolectric.buildService(MyGcmListenerService.class, i).create().startCommand(0, 1);
    }

    /**
     * Scans every broadcast the application has sent since its shadow's list was last cleared and
     * reports whether any has this action.
     */
    static boolean sent(Application app, String action) {
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) return true;
        return false;
    }

    /**
     * Polls done every 50 ms for up to 20 s and idles the main looper between checks, so work
     * posted from background threads can complete. When the deadline passes first, the assertion
     * fails with "timed out".
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * findViewsWithText with FIND_VIEWS_WITH_TEXT matches views whose text contains the given
     * text, ignoring case. The first match in the window is returned, and get(0) throws when
     * nothing matches.
     */
    static View button(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /**
     * The loop has no bound of its own: it ends on the first item whose title equals the text, or
     * when getItem fails past the last item.
     */
    static MenuItem item(Menu menu, String title) {
        for (int i = 0; ; i++) if (title.contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
    }

    /**
     * Presses the positive button of the most recent dialog, then idles the main looper so the
     * button's handler runs before the caller continues.
     */
    static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The admin-password prompt behind the settings button. */
    static void prompt(MainActivity main, String typed) {
        button(main, "Настройки").performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(typed);
        yes();
    }

    /**
     * performClick with the preference screen runs the same path as a user tap. Dialogs or intents
     * that it opens become available once the looper has been idled.
     */
    static void tap(PreferenceActivity a, Preference p) {
        p.performClick(a.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the preference's dialog, replaces the text and presses OK. The new value is then
     * stored and passed to the preference's change listener in the same way as typed input.
     */
    static void type(PreferenceActivity a, EditTextPreference p, String text) {
        tap(a, p);
        p.getEditText().setText(text);
        ((AlertDialog) p.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a table in the viewer's list; a name not listed picks the last entry, "clear the database". */
    static void pick(DBViewer v, String table) {
        // getDBTables gives the tables in the order the viewer lists them. The loop stops at the
        // matching name, or at t.size() when none matches; null never matches, so pick(v, null)
        // lands on the extra entry after the tables.
        List<String[]> t = new MTUtils().getDBTables(v);
        int i = 0;
        while (i < t.size() && !t.get(i)[0].equals(table)) i++;
        button(v, "Таблица").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String html(DBViewer v) {
        // Returns the HTML most recently loaded into the viewer's web view through
        // loadDataWithBaseURL.
        return shadowOf(v.myWebView).getLastLoadDataWithBaseURL().data;
    }

    /**
     * sayLogRecord sends the record as a broadcast. runOneTask runs just that one posted delivery,
     * after which the receiver has pushed the text onto MainActivity.sayStack.
     */
    @Test
    public void logRecordReachesTheLogReceiver() {
        DeviceSetup.device();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.sayLogRecord("Обмен завершён");
        shadowOf(Looper.getMainLooper()).runOneTask(); // the broadcast
        assertEquals("[Обмен завершён]", MainActivity.sayStack.toString());
    }
}
