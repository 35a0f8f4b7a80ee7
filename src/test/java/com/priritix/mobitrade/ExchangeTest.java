/*
 * Robolectric tests of the exchange tasks: setUp prepares OfficeStandIn in mode 1 and starts the
 * main screen before each test. The tests run StandardExchange and ReadMessage directly, insert
 * local orders and reptask rows through the app's content provider, and then check table counts,
 * status columns and which requests OfficeStandIn recorded as called. One test starts ExService
 * twice by hand to check that each task finishes with its own id and document.
 */
package com.priritix.mobitrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ExchangeTest {

    /**
     * The application returned by OfficeStandIn.office(1); every provider insert and count in
     * these tests goes through it.
     */
    Application app;

    @Before
    public void setUp() throws Exception {
        app = OfficeStandIn.office(1);
        // MainActivity is set up before every test, so its start-up runs before the tasks under
        // test.
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void standardExchangeFillsTheDatabase() throws Exception {
        // The first exchange sets the user mode and code and fills the reference tables; the
        // counts below pin how many rows come back.
        OfficeStandIn.run(app, "StandardExchange", "");
        assertEquals(1, new MTUtils().getSystemParameterInt(app, "usermode"));
        assertEquals("10000000-0000-0000-0000-000000000001", new MTUtils().getSystemParameterStr(app, "usercode"));
        assertEquals(2, OfficeStandIn.count(app, "SELECT _id FROM territory"));
        assertEquals(4, OfficeStandIn.count(app, "SELECT _id FROM retails WHERE isgroup = 0"));
        assertTrue(OfficeStandIn.count(app, "SELECT _id FROM retailmar") >= 3);
        assertEquals(2, OfficeStandIn.count(app, "SELECT _id FROM nomgroup"));
        assertEquals(8, OfficeStandIn.count(app, "SELECT _id FROM price WHERE value > 0"));
        assertEquals(8, OfficeStandIn.count(app, "SELECT _id FROM ostatki WHERE ostatok > 0"));
        assertEquals(3, OfficeStandIn.count(app, "SELECT _id FROM debts"));

        // A new local order with status 0 and targstatus 1, which the next exchange sends as
        // putorder.
        String docid = "7a000000-0000-0000-0000-0000000000aa";
        ContentValues v = new ContentValues();
        v.put("retail", "50000000-0000-0000-0000-000000000001");
        v.put("territory", "20000000-0000-0000-0000-000000000001");
        v.put("price", "40000000-0000-0000-0000-000000000001");
        v.put("store", "30000000-0000-0000-0000-000000000001");
        v.put("docid", docid);
        v.put("datazakaza", new DateBuilder().getNow() / 1000);
        v.put("summazakaza", 360.0);
        v.put("status", 0);
        v.put("targstatus", 1);
        // The insert returns the row URI whose last segment is the new _id, used as zakazcode to
        // tie the line to the order; 3 at 120.0 matches summazakaza 360.0.
        Uri row = app.getContentResolver().insert(Uri.parse("content://com.provider.mobitrade/documents"), v);
        ContentValues line = new ContentValues();
        line.put("zakazcode", Integer.parseInt(row.getLastPathSegment()));
        line.put("good", "60000000-0000-0000-0000-000000000101");
        line.put("territory", "20000000-0000-0000-0000-000000000001");
        line.put("zakaz", 3.0);
        line.put("price", 120.0);
        app.getContentResolver().insert(Uri.parse("content://com.provider.mobitrade/doccontents"), line);

        OfficeStandIn.run(app, "StandardExchange", "");
        assertTrue(OfficeStandIn.called("putorder") && OfficeStandIn.called("60000000-0000-0000-0000-000000000101"));
        // After sending, the order has status 5 and targstatus 0, and its line keeps quantity 3.
        assertEquals("5 0", OfficeStandIn.one(app, "SELECT status || ' ' || targstatus FROM vizits WHERE docid = '" + docid + "'"));
        assertEquals("3", OfficeStandIn.one(app, "SELECT zakaz.zakaz FROM zakaz, vizits WHERE zakaz.zakazcode = vizits._id AND vizits.docid = '" + docid + "'"));

        // A repeated exchange must neither add orders nor duplicate reference rows, so every count
        // must equal the first run's.
        int orders = OfficeStandIn.count(app, "SELECT _id FROM vizits");
        OfficeStandIn.run(app, "StandardExchange", "");
        assertEquals(orders, OfficeStandIn.count(app, "SELECT _id FROM vizits"));
        assertEquals(2, OfficeStandIn.count(app, "SELECT _id FROM territory"));
        assertEquals(4, OfficeStandIn.count(app, "SELECT _id FROM retails WHERE isgroup = 0"));
        assertEquals(8, OfficeStandIn.count(app, "SELECT _id FROM price WHERE value > 0"));
        assertEquals(8, OfficeStandIn.count(app, "SELECT _id FROM ostatki WHERE ostatok > 0"));
        assertEquals(3, OfficeStandIn.count(app, "SELECT _id FROM debts"));

        OfficeStandIn.start(2); // cash receipts come to a cash collector
        OfficeStandIn.run(app, "StandardExchange", "");
        assertEquals(2, OfficeStandIn.count(app, "SELECT _id FROM pko"));
        assertEquals("КС01", OfficeStandIn.one(app, "SELECT kid FROM kassy"));
    }

    @Test
    public void messagesArriveAndLicenceIsRefused() throws Exception {
        // ReadMessage stores one message and must also send a request containing "conf " with its
        // trailing space.
        OfficeStandIn.run(app, "ReadMessage", "");
        assertEquals(1, OfficeStandIn.count(app, "SELECT _id FROM imess"));
        assertTrue(OfficeStandIn.called("conf "));

        // The licence check must call getLicenceV7, and with the licence refused Day_Of_License
        // stays 0.
        new LicControl().CheckLicense(app);
        assertTrue(OfficeStandIn.called("getLicenceV7"));
        assertEquals(0, new MTUtils().getSystemParameterInt(app, "Day_Of_License"));
    }

    @Test
    public void aSecondStartLeavesTheFirstTaskItsOwnIdAndDocument() throws Exception {
        // Two queued tasks ahead take what the queue starts or closes when a task finishes, so only a thread's own finish closes its task.
        String[] cmd = {"CheckDB", "CheckDB", "UpdateOrder", "UpdateOrder"};
        // Rows 0 and 1 are only queued; rows 2 and 3 are started, each with its own taskID and its
        // own Parameter4 document.
        String[] doc = {"", "", "70000000-0000-0000-0000-000000000001", "70000000-0000-0000-0000-000000000002"};
        int[] id = new int[4];
        // regdate i + 1 gives the rows distinct, increasing values, with the two CheckDB rows
        // first.
        for (int i = 0; i < 4; i++) {
            ContentValues v = new ContentValues();
            v.put("regdate", i + 1);
            v.put("command", cmd[i]);
            v.put("isdone", 0);
            v.put("running", 0);
            v.put("parameter4", doc[i]);
            id[i] = Integer.parseInt(app.getContentResolver().insert(Uri.parse("content://com.provider.mobitrade/reptask"), v).getLastPathSegment());
        }
        // One service instance receives both starts, with start ids 2 and 3, so the second arrives
        // while the first task may still be running.
        ServiceController<ExService> s = Robolectric.buildService(ExService.class).create();
        for (int i = 2; i < 4; i++)
            s.withIntent(new Intent(app, ExService.class).putExtra("command", cmd[i]).putExtra("taskID", id[i]).putExtra("Parameter4", doc[i])).startCommand(0, i);
        String open = "SELECT _id FROM reptask WHERE isdone = 0 AND _id IN (" + id[2] + "," + id[3] + ")";
        // Polls for up to 30 seconds until neither started task is open.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && OfficeStandIn.count(app, open) > 0; ) Thread.sleep(50);
        assertEquals(0, OfficeStandIn.count(app, open));
        // Each started task must have fetched its own document, one visit row per document id.
        assertEquals(2, OfficeStandIn.count(app, "SELECT _id FROM vizits WHERE docid IN ('" + doc[2] + "','" + doc[3] + "')"));
    }
}
