/*
 * Exercises the visits journal and the sales plan screens under Robolectric against data prepared
 * by OfficeStandIn. Each test starts from a main activity with territory Центр picked. The visits
 * test moves VisitsActivity's date by buttons, month grid and picker, then clears and reloads the
 * archive, and finally adds an order through ClientsActivity. Expected rows change with the
 * weekday of the run, so they are built through lutik and day. The plan test stores rows through
 * the provider and reads PlanActivity's list for two periods.
 */
package com.priritix.mobitrade;

import static com.priritix.mobitrade.Ui.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VisitsPlanTest {

    Application app;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The expected visit rows below assume this exchanged state with territory Центр picked.
        main = OfficeStandIn.exchanged(1);
        app = main.getApplication();
        Ui.centre(main);
    }

    /** Each row as "name plan;" (1 planned visit, 2 unplanned visit, 3 route client not yet visited). */
    static String visits(VisitsActivity v) {
        StringBuilder b = new StringBuilder();
        // The plan code is appended as a number, so a row reads for example "ТОО Ромашка 3;".
        for (VisitsData d : v.aList) b.append(d.retailname).append(' ').append(d.planned).append(';');
        return b.toString();
    }

    /** ИП Лютик is on the route Monday, Wednesday and Friday; ТОО Ромашка every day. */
    static boolean lutik(long day) {
        int w = new DateBuilder().dayOfWeek(day);
        // Only weekday numbers 1, 3 and 5 count, so every expected string that mentions ИП Лютик
        // is built through this check.
        return w == 1 || w == 3 || w == 5;
    }

    static long day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        // Journal dates are in seconds: the millis are divided by 1000 before rounding to the
        // start of the day, and day(-7) is multiplied back by 1000 for the picker.
        return new DateBuilder().getBeginOfDay(c.getTimeInMillis() / 1000);
    }

    @Test
    public void visitsDayByDay() throws Exception {
        main.butVisits_Click(null); // its tile is hidden in every mode
        // The activity is built from the intent that main actually started, so its extras reach
        // VisitsActivity.
        VisitsActivity v = Robolectric.buildActivity(VisitsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(day(0), v.journalFilter);
        assertEquals((lutik(day(0)) ? "ИП Лютик 3;" : "") + "ТОО Ромашка 3;", visits(v));

        v.butDecDate_Click(null); // yesterday: the visit of office order 00000001
        assertEquals(day(-1), v.journalFilter);
        assertEquals("ТОО Ромашка 1;" + (lutik(day(-1)) ? "ИП Лютик 3;" : ""), visits(v));
        v.butOtbor_Click(null); // all visits of the territory
        // On a route day ИП Лютик's visit counts as planned (1); on any other weekday the same
        // visit is unplanned (2).
        assertEquals("ТОО Ромашка 1;ИП Лютик " + (lutik(day(-1)) ? 1 : 2) + ";", visits(v));
        // The second click goes back to the per-day list that the later row checks expect.
        v.butOtbor_Click(null);
        v.butIncDate_Click(null);
        assertEquals(day(0), v.journalFilter);

        v.butFilter_Click(null);
        v.flList.performItemClick(null, 0, 0); // the month grid: the 1st
        assertEquals(v.fList.get(0).date, v.journalFilter);
        // The grid's first cell becomes the filter, and the test pins its background value at 2.
        assertEquals(2, v.fList.get(0).background);
        v.SelectYear(null); // the picker: a week ago, the visit of office order 00000002
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(day(-7) * 1000);
        DatePickerDialog p = (DatePickerDialog) ShadowDialog.getLatestDialog();
        p.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        p.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle runs the work the positive button posts, without which journalFilter would not yet
        // change.
        idle();
        assertEquals(day(-7), v.journalFilter);
        // Only the first row is checked, because other rows may follow it on that day.
        assertTrue(visits(v).startsWith("ИП Лютик " + (lutik(day(-7)) ? 1 : 2) + ";"));

        // Six steps forward from day(-7) land on day(-1).
        for (int i = 0; i < 6; i++) v.butIncDate_Click(null);
        assertEquals(day(-1), v.journalFilter);
        OfficeStandIn.one(app, "DELETE FROM vcln");
        OfficeStandIn.one(app, "DELETE FROM vizits");
        v.updateFilter();
        // With vcln and vizits emptied, yesterday shows only route clients, each with 3.
        assertEquals((lutik(day(-1)) ? "ИП Лютик 3;" : "") + "ТОО Ромашка 3;", visits(v));
        v.butLoadArchive_Click(null);
        // drain lets the archive load finish before calls and vizits are read.
        OfficeStandIn.drain(app);
        String date = new DateBuilder().longToString(day(-1));
        // The list is held under its own lock while it is streamed.
        synchronized (OfficeStandIn.calls) {
            assertTrue(OfficeStandIn.calls.stream().anyMatch(l -> l.startsWith("getorders") && l.contains(date)));
        }
        // Only office order 00000001 belongs to yesterday, so it is the single number restored.
        assertEquals("00000001", OfficeStandIn.one(app, "SELECT group_concat(nomerzakaza) FROM vizits"));
        assertEquals("ТОО Ромашка 1;" + (lutik(day(-1)) ? "ИП Лютик 3;" : ""), visits(v));

        Intent ci = new Intent(v, ClientsActivity.class).putExtra("datazakaza", v.journalFilter);
        v.startActivityForResult(ci, 1); // as butAddZakaz_Click does once the licence check passes
        ClientsActivity cl = Robolectric.buildActivity(ClientsActivity.class, shadowOf(v).getNextStartedActivity()).setup().get();
        // Ромашка's row is clicked whether it sits at position 0 or 1.
        int r = cl.aList.get(0).retailname.equals("ТОО Ромашка") ? 0 : 1;
        cl.clList.performItemClick(null, r, r);
        // Handing the client list's result to v makes it start the order editor checked next.
        shadowOf(v).receiveResult(ci, Activity.RESULT_OK, shadowOf(cl).getResultIntent());
        Intent editor = shadowOf(v).getNextStartedActivity();
        assertEquals(ZakazActivity.class.getName(), editor.getComponent().getClassName());
        // The new vizits row keeps the picked client, the journal's date day(-1) and status 0.
        assertEquals("50000000-0000-0000-0000-000000000001 " + day(-1) + " 0", OfficeStandIn.one(app,
                "SELECT retail || ' ' || datazakaza || ' ' || status FROM vizits WHERE _id = " + editor.getIntExtra("idzakaza", 0)));
    }

    /** A plans row as the provider's own plan URI stores it (nothing in the app's exchange writes this table). */
    void plan(String territory, String period, String group, double sum) {
        ContentValues v = new ContentValues();
        v.put("tcode", territory);
        v.put("plper", period);
        v.put("plgrp", group);
        v.put("plsum", sum);
        v.put("pledp", "руб");
        app.getContentResolver().insert(Uri.parse("content://com.provider.mobitrade/plan"), v);
    }

    static String rows(PlanActivity p) {
        StringBuilder b = new StringBuilder();
        // A non-empty tname marks a territory heading printed as "name:"; other rows print group
        // and sum cut to a whole number, e.g. 200000.0 gives "Напитки 200000".
        for (PlanData d : p.pList) b.append(d.tname.isEmpty() ? d.groupOfPlan + " " + (long) d.planSumma : d.tname + ":").append(';');
        return b.toString();
    }

    @Test
    public void planShowsTheStoredRowsByPeriod() {
        Calendar m = Calendar.getInstance();
        // A period is the year and month followed by the fixed text 010000, matching what plan
        // stores in plper.
        String now = String.format("%1$tY%1$tm010000", m);
        m.add(Calendar.MONTH, -1);
        String prev = String.format("%1$tY%1$tm010000", m);
        plan("20000000-0000-0000-0000-000000000001", now, "Напитки", 200000);
        // The expected text shows group "00000000" as the total row, labelled with R.string.itogo.
        plan("20000000-0000-0000-0000-000000000001", now, "00000000", 500000);
        plan("20000000-0000-0000-0000-000000000002", now, "00000000", 300000);
        plan("20000000-0000-0000-0000-000000000001", prev, "00000000", 450000);
        String total = app.getString(R.string.itogo);
        PlanActivity p = Robolectric.buildActivity(PlanActivity.class).setup().get(); // nothing starts it
        // Only current-period rows appear: Север before Центр, and within Центр the total before
        // Напитки; the 450000 row of the previous month is absent.
        assertEquals("Север:;" + total + " 300000;Центр:;" + total + " 500000;Напитки 200000;", rows(p));
        assertEquals(p.vybPer.get(0), p.butPlanPer.getText().toString());

        p.planPer_click(null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals(p.vybPer.get(1), p.butPlanPer.getText().toString());
        // Item 1 picks the previous period, leaving only Центр's 450000 total.
        assertEquals("Центр:;" + total + " 450000;", rows(p));
    }
}
