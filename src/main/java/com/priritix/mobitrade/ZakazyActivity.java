/*
 * Shows the journal of order documents for one day and territory, with month totals, a calendar of
 * per-day document counts, and actions on a chosen document. The selected day lives in
 * journalFilter (epoch seconds) and is saved as the "journaldate" system parameter. Every change
 * to that day, and every broadcast about document or exchange status, goes through updateFilter.
 * updateFilter rebuilds aList via getVizits, rebuilds fList via updateCalendar and fill, and
 * refreshes the totals. A tap on a row stores the row in the selected* fields, and the dialogs and
 * their listeners read those fields. Location fixes are written into MainActivity statics, and new
 * or copied documents stamp their coordinates from there.
 */
package com.priritix.mobitrade;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The activity is locked to portrait and drives a ViewFlipper between the document list and the
 * day filter window.
 */
public class ZakazyActivity extends Activity {

    /**
     * Set to this activity in onCreate. Most content-provider and preference helpers receive it as
     * their context.
     */
    public Context cont;
    /**
     * Territory code read from the "territory" preference. Documents are created under it, and
     * getVizits, the plan query and the promo query filter on it.
     */
    public String terCode;
    /**
     * Backing list of catAdapter. getVizits clears and refills it, and placed promo rows sit
     * directly after their parent row.
     */
    public ArrayList<ZakazyListData> aList;
    /**
     * One entry per day of the month being shown. updateCalendar builds it and fill adds document
     * counts; catAdapterFl displays it.
     */
    public ArrayList<ZakazyFilterData> fList;
    public Cursor c;
    public ListView clList;
    public ListView flList;
    public TextView ttlDocs;
    public TextView ttlSum;
    public TextView ttlSumma;
    public TextView ttlDsc;
    public TextView ttlMonth;
    /**
     * _id of the tapped document. It is appended to the documents and doccontents URIs by the
     * delete, copy, promo, map and cancel-sending actions.
     */
    public int tecVizit;
    public String selectedItem = "";
    public String selectedSumm = "";
    /**
     * Status code of the tapped row. onCreateDialog uses it to choose the action list, and
     * udalitVizit uses it to choose between local deletion and a queued delete.
     */
    public int selectedStat = 0;
    public String selectedNomerzakaza = "";
    /**
     * Count of top-level documents only. Promo rows placed under a parent are added to the sums
     * but not to this count.
     */
    public int kolZakazov = 0;
    /**
     * These three totals are reset and summed in getVizits, then written to the footer text views.
     */
    public int sumZakazov = 0;
    public int sumZakazovBezSkidki=0;
    public int sumSkidki=0;
    public ZakazyListData selectedRow;
    public ZakazyCatalogAdapter catAdapter;
    public ZakazyFilterAdapter catAdapterFl;
    /**
     * When true, getVizits limits documents to journalFilter's day. When false, it lists every
     * document of the territory.
     */
    public boolean flFindMode = true;
    /**
     * Selected journal day as epoch seconds. It is multiplied by 1000 before each Calendar call
     * and divided by 1000 when stored back.
     */
    public long journalFilter;
    /**
     * Parallel lists filled by updAkcList: nameOfAK feeds the promo picker, and the same index in
     * codeOfAK gives the promo sid stored on the new document.
     */
    public ArrayList<String> nameOfAK;
    public ArrayList<String> codeOfAK;
    public Button exchButton;
    public Button exchButtonColor;
    public TextView tvDelDate;
    public Button selYear;
    public TextView tvLog;
    SharedPreferences mSettings;
    ViewFlipper flipper;
    Animation animFlipInForward, animFlipOutForward, animFlipInBackward, animFlipOutBackward;
    Handler handler;
    /**
     * Dialog ids for showDialog and onCreateDialog. Callers run removeDialog first so the dialog
     * is rebuilt from the current selection instead of reused from cache.
     */
    private static final int TEC_DELETE_DIALOG = 1;
    private static final int TEK_DELETE_DIALOG = 2;
    private static final int TEC_DATA_DIALOG = 3;
    private static final int TEC_DATE_DIALOG = 4;
    private static final int ID_ADD_AKC = 5;
    private static final int TEC_DATA_DELIVERY = 6;
    private static final int ID_DO_SDN = 7;
    /**
     * Intent action that triggers updateFilter through the receiver registered in onResume.
     */
    public static final String DOCSTATUS_UPDATE = "com.priritix.mobitrade.DOCSTATUS_UPDATE";
    /**
     * Kept as fields so onPause can unregister the exact instances that onResume registered.
     */
    private BroadcastReceiver rec, rec2,
            toastReceiver;

    /**
     * Time of the last back press, used by onBackPressed to ask for a second press.
     */
    public long backKeyTime = 0;
    /**
     * Created in onCreate only when MainActivity.posEnable is 0 or 2, otherwise it stays null.
     * checkEnabled and the geolocation methods use the same condition.
     */
    private LocationManager locationManager;
    /**
     * Counts location fixes since updateGeo. showLocation stops updates once it passes 1.
     */
    public int gpsCounter = 0;


    /**
     * Binds views and loads the flip animations, prunes old documents, and resets the journal day
     * when a new day has started. On the first run it builds the database indexes. It then wires
     * the calendar and document list clicks; the first data load happens in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zakazy_list);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        nameOfAK = new ArrayList<String>();
        codeOfAK = new ArrayList<String>();
        aList = new ArrayList<ZakazyListData>();
        clList = (ListView) findViewById(R.id.zakazyList);
        fList = new ArrayList<ZakazyFilterData>();
        flList = (ListView) findViewById(R.id.lvFilterList);
        ttlDocs = (TextView) findViewById(R.id.ttlDocs);
        ttlSum = (TextView) findViewById(R.id.ttlSum);
        ttlSumma = (TextView) findViewById(R.id.ttlSumma);
        ttlDsc = (TextView) findViewById(R.id.ttlDsc);
        ttlMonth = (TextView) findViewById(R.id.ttlMonth);
        exchButton = (Button) findViewById(R.id.butStartExchange);
        exchButtonColor = (Button) findViewById(R.id.butStartExchangeColor);
        tvDelDate = (TextView) findViewById(R.id.tvDelDate);
        selYear = (Button) findViewById(R.id.butSelYear);
        tvLog = (TextView) findViewById(R.id.tvLog);
        cont = this;
        // The location service is obtained only for these positioning modes. Every other location
        // call checks the same condition or checks for null.
        if ((MainActivity.posEnable == 0 || MainActivity.posEnable == 2)) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        // анимация
        flipper = (ViewFlipper) findViewById(R.id.vizitListFlipper);
        animFlipInForward = AnimationUtils.loadAnimation(cont, R.anim.vizits_flipin);
        animFlipOutForward = AnimationUtils.loadAnimation(cont, R.anim.vizits_flipout);
        animFlipInBackward = AnimationUtils.loadAnimation(cont, R.anim.vizits_flipin_reverse);
        animFlipOutBackward = AnimationUtils.loadAnimation(cont, R.anim.vizits_flipout_reverse);
        terCode = new MyPreferences().getString(cont, "territory");
        // Runs before any list is built, so the first getVizits already sees the pruned tables.
        removeOldOrder();
        DateBuilder dateBuilder = new DateBuilder();
        // "tday" holds the day the journal was last reset. When it is missing (0) or differs from
        // today, createNewFilter sets both journaldate and tday to today, so the journal opens on
        // today after midnight.
        long mTday = new MTUtils().getSystemParameterLong(cont, "tday");
        if (mTday != 0) {
            if (mTday != dateBuilder.getDate(cont)) {
                // создаем новый фильтр
                createNewFilter();
            }
        } else {
            // создаем новый фильтр
            createNewFilter();
        }
        // Reads the possibly reset "journaldate". A value of 0 (never saved) falls back to today.
        journalFilter = new MTUtils().getSystemParameterLong(cont, "journaldate");
        if (journalFilter == 0) {
            journalFilter = dateBuilder.getDate(cont);
        }
        // Переиндексация
        if (new MyPreferences().getBoolean(cont, "dbneedreindex", true)) {
            Toast.makeText(cont, R.string.obnovleniyeindexa, Toast.LENGTH_SHORT).show();
            Cursor c = getContentResolver().query(MainActivity.URIrawquery, null, "CREATE INDEX IF NOT EXISTS retailsid ON retails (sid)", null, null);
            c.close();
            c = getContentResolver().query(MainActivity.URIrawquery, null, "CREATE INDEX IF NOT EXISTS nomenclaturesid ON nomenclature (sid)", null, null);
            c.close();
            c = getContentResolver().query(MainActivity.URIrawquery, null, "CREATE INDEX IF NOT EXISTS zakazzc ON zakaz (zakazcode)", null, null);
            c.close();
            c = getContentResolver().query(MainActivity.URIrawquery, null, "CREATE INDEX IF NOT EXISTS spcn ON spcons (retail,territory)", null, null);
            c.close();
            c = getContentResolver().query(MainActivity.URIrawquery, null, "CREATE INDEX IF NOT EXISTS ostind ON ostatki (good,store)", null, null);
            c.close();
            c = getContentResolver().query(MainActivity.URIrawquery, null, "CREATE INDEX IF NOT EXISTS prsind ON price (good,price)", null, null);
            c.close();
            c = getContentResolver().query(MainActivity.URIrawquery, null, "CREATE INDEX IF NOT EXISTS rsvind ON reserv (good,store,zakazcode)", null, null);
            c.close();
            c = getContentResolver().query(MainActivity.URIrawquery, null, "CREATE INDEX IF NOT EXISTS ngrind ON nomgroup (sid,code)", null, null);
            c.close();
            c = getContentResolver().query(MainActivity.URIrawquery, null, "CREATE INDEX IF NOT EXISTS rtmind ON retailmar (retail,territory)", null, null);
            c.close();
            new MyPreferences().setBoolean(cont, "dbneedreindex", false);
            Toast.makeText(cont, R.string.indexyobnovleny, Toast.LENGTH_SHORT).show();
        }
        catAdapterFl = new ZakazyFilterAdapter(this, fList);
        flList.setAdapter(catAdapterFl);
        // A tap on a calendar day keeps the year and month of journalFilter and replaces only the
        // day of month. It saves the result, refreshes everything, and flips back to the list.
        flList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ZakazyFilterData filterData = fList.get(position);
                Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                calendar.setTimeInMillis(journalFilter * 1000);
                calendar.set(Calendar.DAY_OF_MONTH, filterData.day);
                journalFilter = (calendar.getTimeInMillis()) / 1000;
                new MTUtils().setSystemParameter(cont, "journaldate", journalFilter);
                updateFilter();
                SwipeRight();
            }
        });
        catAdapter = new ZakazyCatalogAdapter(this, aList);
        clList.setAdapter(catAdapter);
        // A tap on a document copies the row's fields into the selected* fields before the action
        // dialog is built, because onCreateDialog and all action listeners read those fields.
        clList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                selectedRow = aList.get(position);
                selectedItem = aList.get(position).retailname;
                selectedSumm = Double.toString(aList.get(position).summazakaza);
                tecVizit = aList.get(position).idzakaza;
                selectedStat = aList.get(position).szakaza;
                selectedNomerzakaza = aList.get(position).kodzakaza;
                removeDialog(TEC_DELETE_DIALOG);
                showDialog(TEC_DELETE_DIALOG);
            }
        });
        // A long press does the same as a tap. It returns false, so the event is not marked as
        // consumed.
        clList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id) {
                selectedRow = aList.get(position);
                selectedItem = aList.get(position).retailname;
                selectedSumm = Double.toString(aList.get(position).summazakaza);
                tecVizit = aList.get(position).idzakaza;
                selectedStat = aList.get(position).szakaza;
                selectedNomerzakaza = aList.get(position).kodzakaza;
                removeDialog(TEC_DELETE_DIALOG);
                showDialog(TEC_DELETE_DIALOG);
                return false;
            }
        });
    }

    /**
     * Deletes documents, and their zakaz lines first, whose datazakaza falls before a cutoff. The
     * cutoff comes from the "zakazolddeep" preference, which is parsed as an integer and so throws
     * on non-numeric text. The cutoff is measured back from today's local midnight.
     */
    private void removeOldOrder() {
        String zakazOldDeep = new MyPreferences().getString(cont, "zakazolddeep", "0");
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Value 0 returns without deleting. Values 1 to 7 move the cutoff back by weeks or months;
        // for example, 4 gives local midnight one month before today. Any other value leaves the
        // cutoff at today's midnight.
        switch (Integer.parseInt(zakazOldDeep)) {
            case 0: // 0-не удаляем
                return;
            case 1: // 1 - 1 неделю
                calendar.add(Calendar.WEEK_OF_YEAR, -1);
                break;
            case 2: // 2 - 2 недели
                calendar.add(Calendar.WEEK_OF_YEAR, -2);
                break;
            case 3: // 3 - 3 недели
                calendar.add(Calendar.WEEK_OF_YEAR, -3);
                break;
            case 4: // 4 - 1 месяц
                calendar.add(Calendar.MONTH, -1);
                break;
            case 5: // 5 - 2 месяца
                calendar.add(Calendar.MONTH, -2);
                break;
            case 6: // 6 - 3 месяца
                calendar.add(Calendar.MONTH, -3);
                break;
            case 7: // 7 - полгода
                calendar.add(Calendar.MONTH, -6);
                break;
        }
        // datazakaza is stored in epoch seconds, hence the division of the millisecond cutoff.
        String str = "Select _id FROM vizits WHERE datazakaza < ";
        str = str + (calendar.getTimeInMillis() / 1000);
        Cursor c = cont.getContentResolver().query(MainActivity.URIrawquery, null, str, null, null);
        if (c.moveToFirst()) {
            int idColInd = c.getColumnIndex("_id");
            do {
                // Lines in zakaz are linked to the document by zakazcode = vizits._id, so they are
                // deleted before the document row.
                String srtQry = "DELETE FROM zakaz WHERE zakazcode = " + c.getInt(idColInd);
                Cursor cc = cont.getContentResolver().query(MainActivity.URIrawquery, null, srtQry, null, null);
                cc.close();
                srtQry = "DELETE FROM vizits WHERE _id = " + c.getInt(idColInd);
                cc = cont.getContentResolver().query(MainActivity.URIrawquery, null, srtQry, null, null);
                cc.close();
            } while (c.moveToNext());
        }
        c.close();
    }

    /**
     * Needs a second press to leave. The first press, or any press more than 1 unit of
     * DateBuilder.getNow after the last one, only records the time. A press at most 1 unit later
     * closes the activity.
     */
    @Override
    public void onBackPressed() {
        DateBuilder dateBuilder = new DateBuilder();
        long now = dateBuilder.getNow();
        if (now - backKeyTime > 1) {
            backKeyTime = now;
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Main refresh path, called after every date change, document change and status broadcast. It
     * reloads the documents, totals, monthly plan, calendar and route counters in one pass.
     */
    public void updateFilter() {
        // Обновим список заказов
        getVizits();
        // Обновим список
        catAdapter.notifyDataSetChanged();
        // Обновим итоги
        ttlDocs.setText("Док: " + String.valueOf(kolZakazov));
        ttlSumma.setText("" + sumZakazov);
        ttlSum.setText("" + sumZakazovBezSkidki);
        ttlDsc.setText("" + sumSkidki);
        // обрабатываем ПЛАН
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long vozdate = calendar.getTimeInMillis();
        double vozsuma;
        double plansuma;
        Cursor cc = cont.getContentResolver().query(MainActivity.URIrawquery, null, "Select * From targets Where territory = ? AND datevizit = ?", new String[]{terCode, String.valueOf(vozdate / 1000)}, null);
        if (cc.moveToFirst()) {
            vozsuma = cc.getDouble(cc.getColumnIndex("salsum"));
            plansuma = cc.getDouble(cc.getColumnIndex("plansum"));
        } else {
            // нету данных по плану
            vozsuma = 0;
            plansuma = 0;
        }
        cc.close();
        // Percentage of plan reached, guarded against a zero plan. For example, plan 200000 and
        // sales 150000 give 75.00%.
        double prc = 0;
        if (plansuma != 0) {
            prc = vozsuma / plansuma * 100;
        }
        if (plansuma > 0) {
            ttlMonth.setText("План: " + String.format("%.0f", plansuma) + ", продажи: " + String.format("%.0f", vozsuma) + " (" + String.format("%.2f", prc) + "%)");
        } else {
            ttlMonth.setText("Продажи за месяц: " + String.format("%.0f", vozsuma));
        }
        tvDelDate.setText(getString(R.string.datadostavki) + new DateBuilder().getReadable(journalFilter));
        // Обновить календарь
        Calendar calendar1 = Calendar.getInstance(TimeZone.getDefault());
        // calendar1 starts at journalFilter's month. Subtracting 1 labels the previous-month
        // button, and then adding 2 labels the next-month button.
        calendar1.setTimeInMillis(journalFilter * 1000);
        selYear.setText(String.valueOf(new DateBuilder().getReadable(journalFilter)));
        Button bt = (Button) findViewById(R.id.butFilterPrevMonth);
        calendar1.add(Calendar.MONTH, -1);
        bt.setText(new DateBuilder().getMonthName(calendar1, true));
        bt = (Button) findViewById(R.id.butFilterNextMonth);
        calendar1.add(Calendar.MONTH, 2);
        bt.setText(new DateBuilder().getMonthName(calendar1, true));
        updateCalendar();
        // визиты по маршруту на сегодня
        Button butVzt = (Button) findViewById(R.id.butVizitPlans2);
        // Route counters for today: element 1 is shown "of" element 0, and element 2 is appended
        // on its own line only when positive.
        int[] planVizits = Retails.getDayPlanVisits(cont, MainActivity.terCode, new DateBuilder().getNowDate());
        String ss = "По маршруту: " + planVizits[1] + " из " + planVizits[0];
        if (planVizits[2] > 0) {
            ss = ss + "\nБез маршрута: " + planVizits[2];
        }
        butVzt.setText(ss);
    }

    /**
     * Opens the date picker at journalFilter. removeDialog forces the picker to be rebuilt with
     * the current date.
     */
    public void SelectYear(View view) {
        removeDialog(TEC_DATA_DIALOG);
        showDialog(TEC_DATA_DIALOG);
    }

    /**
     * Rebuilds fList for journalFilter's month with one row per day, each dated at that day's
     * local midnight in epoch seconds, then adds document counts through fill. The first row must
     * exist before fill runs, because fill reads fList.get(0).
     */
    public void updateCalendar() {
        fList.clear();
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTimeInMillis(journalFilter * 1000);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // month is converted to 1-based for dayInMonth and back to 0-based in calendar.set.
        int dayCount = new DateBuilder().dayInMonth(year, month);
        int cl = 0;
        for (int i = 1; i <= dayCount; i++) {
            calendar.set(year, month - 1, i, 0, 0, 0);
            // Days alternate a 0/1 stripe flag and the selected day gets 2, while the stripe keeps
            // counting. For example, with day 3 selected, days 1 to 4 get 0, 1, 2, 1.
            int fg = cl;
            if (i == day) {
                fg = 2;
            }
            fList.add(new ZakazyFilterData(i, calendar.getTimeInMillis() / 1000, fg, 0, 0, 0, 0, 0, 0, 0, 0));
            cl++;
            if (cl > 1) cl = 0;
        }
        fill();
        catAdapterFl.notifyDataSetChanged();
    }

    /**
     * Adds per-status document counts to the calendar rows. The query groups vizits by exact
     * datazakaza and statuses within the month, and each group is matched to the day whose
     * midnight timestamp equals its datazakaza. Groups with any other timestamp are skipped.
     */
    public void fill() {
        long des;
        long dke;
        int idk;
        des = fList.get(0).date;
        dke = fList.get(fList.size() - 1).date;
        // The range runs from the first day's midnight to the last day's midnight, inclusive.
        // Documents are expected to carry a day-start timestamp.
        String selectQuery = "SELECT datazakaza,status,targstatus,delivstatus, COUNT(*) as doctotal " +
                "FROM vizits WHERE  territory = ? " +
                " AND datazakaza >= " + des + " AND datazakaza <= " + dke +
                " GROUP BY datazakaza,status,targstatus,delivstatus";
        // Filters by MainActivity.terCode, not by the terCode field read in onCreate.
        Cursor cursor = getContentResolver().query(MainActivity.URIrawquery, null, selectQuery, new String[]{MainActivity.terCode}, null);
        if (cursor.moveToFirst()) {
            int idColInd, totalColInd, statusColInd, tstatusColInd, dstatusColInd;
            ZakazyFilterData dt;
            idColInd = cursor.getColumnIndex("datazakaza");
            totalColInd = cursor.getColumnIndex("doctotal");
            statusColInd = cursor.getColumnIndex("status");
            tstatusColInd = cursor.getColumnIndex("targstatus");
            dstatusColInd = cursor.getColumnIndex("delivstatus");
            do {
                idk = -1;
                // Linear scan for the matching day. If several rows matched, the last one would
                // win, but each day has a distinct timestamp.
                for (int i = 0; i < fList.size(); i++) {
                    if (fList.get(i).date == cursor.getInt(idColInd)) {
                        idk = i;
                    }
                }
                if (idk > -1) {
                    dt = fList.get(idk);
                    dt.doctotal = dt.doctotal + cursor.getInt(totalColInd);
                    // Status 0 splits on targstatus: 0 counts as draft, anything else as queued to
                    // send. Status 2 counts as awaiting delivery only while delivstatus is 0.
                    // Other status values add to doctotal only.
                    switch (cursor.getInt(statusColInd)) {
                        case 0:
                            if (cursor.getInt(tstatusColInd) == 0) {
                                dt.docdraft = dt.docdraft + cursor.getInt(totalColInd);
                            } else {
                                dt.doctosend = dt.doctosend + cursor.getInt(totalColInd);
                            }
                            break;
                        case 1:
                            dt.docaccepted = dt.docaccepted + cursor.getInt(totalColInd);
                            break;
                        case 2:
                            if (cursor.getInt(dstatusColInd) == 0) {
                                dt.doctodeliv = dt.doctodeliv + cursor.getInt(totalColInd);
                            }
                            break;
                        case 3:
                            dt.docdeleted = dt.docdeleted + cursor.getInt(totalColInd);
                            break;
                    }
                    // Delivery outcome is counted separately from status, so a group can add to
                    // both a status counter and docdelived or docreturn.
                    switch (cursor.getInt(dstatusColInd)) {
                        case 1:
                            dt.docdelived = dt.docdelived + cursor.getInt(totalColInd);
                            break;
                        case 2:
                            dt.docreturn = dt.docreturn + cursor.getInt(totalColInd);
                            break;
                    }
                    fList.set(idk, dt);
                }
            }
            while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Queues a "StandardExchange" task for the territory and starts it, but only when no exchange
     * is running. Otherwise it shows a toast.
     */
    public void butStartExchange_Click(View view) {
        if (!new RunExchange().exchangeIsActive(cont)) {
            new RunExchange().addQuenie(cont, "", "StandardExchange", terCode, 0, 0, 0, "", "");
            new RunExchange().onReceive2(cont);
        } else {
            Toast.makeText(this, getString(R.string.mainactivity_exalreadyrun), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the journal one month back, keeping the day where possible. Calendar.add clamps it, so
     * the 31st becomes the last day of a shorter month. The result is saved and the views are
     * refreshed.
     */
    public void butPrevMonth_click(View view) {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTimeInMillis(journalFilter * 1000);
        calendar.add(Calendar.MONTH, -1);
        journalFilter = (calendar.getTimeInMillis()) / 1000;
        new MTUtils().setSystemParameter(cont, "journaldate", journalFilter);
        updateFilter();
    }

    /**
     * Same as butPrevMonth_click, one month forward.
     */
    public void butNextMonth_click(View view) {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTimeInMillis(journalFilter * 1000);
        calendar.add(Calendar.MONTH, 1);
        journalFilter = (calendar.getTimeInMillis()) / 1000;
        new MTUtils().setSystemParameter(cont, "journaldate", journalFilter);
        updateFilter();
    }

    /**
     * Flips to the calendar filter window.
     */
    public void butFilter_Click(View view) {
        SwipeLeft();
    }

    public void butFilterClose_Click(View view) {
        SwipeRight();
    }

    public void butExit_Click(View view) {
        finish();
    }

    /**
     * Handles the map-app chooser (ID_DO_SDN). Index 0 and 1 follow the order of the sdn array in
     * onCreateDialog. The stored geogps text is read as "lat,lon,...": the first service gets
     * lon,lat order in its ll and pt parameters, and the second gets lat,lon in the place path.
     */
    DialogInterface.OnClickListener myClickListenerSDN = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Uri uri;
            Cursor c;
            String geogps;
            String[] ll;
            Intent intent;
            String url;
            uri = Uri.parse("content://com.provider.mobitrade/documents/" + tecVizit);
            c = getContentResolver().query(uri, null, null, null, null);
            if (c.moveToFirst()) {
                geogps = c.getString(c.getColumnIndex("geogps"));
                // An empty geogps, or one containing "0.0,0.0" (the value written when no fresh
                // fix existed), is reported as having no coordinates.
                if (geogps.isEmpty()) {
                    Toast.makeText(cont, getString(R.string.zakaz_netkoordinat), Toast.LENGTH_LONG).show();
                } else if (geogps.contains("0.0,0.0")) {
                    Toast.makeText(cont, getString(R.string.zakaz_netkoordinat), Toast.LENGTH_LONG).show();
                } else {
                    switch (which) {
                        case 0:
                            if (geogps.length() >= 7) {
                                if (!geogps.contains("0.0,0.0")) {
                                    ll = geogps.split(",");
                                    if (ll.length >= 2) {
                                        url = "https://yandex.ru/maps/?ll=" + ll[1].trim() + "," + ll[0].trim() + "&pt=" + ll[1].trim() + "," + ll[0].trim() + "&z=18&l=map";
                                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                        startActivity(intent);
                                    }
                                }
                            }
                            break;
                        case 1:
                            if (geogps.length() >= 7) {
                                if (!geogps.contains("0.0,0.0")) {
                                    ll = geogps.split(",");
                                    if (ll.length >= 2) {
                                        intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://www.google.kz/maps/place/" + ll[0].trim() + "," + ll[1].trim()));
                                        startActivity(intent);
                                    }
                                }
                            }
                            break;
                    }
                }
            }
        }
    };

    /**
     * Handles the delivery-date list shown when adding a document for a day other than today.
     * which indexes the same DateBuilder.getDateList result that onCreateDialog used to build the
     * labels. The chosen date becomes the journal day before the client picker opens, and
     * onActivityResult then stamps the new document with it.
     */
    DialogInterface.OnClickListener myClickListenerDd = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            ArrayList<Long> dl = new DateBuilder().getDateList(cont);
            journalFilter = dl.get(which);
            new MTUtils().setSystemParameter(cont, "journaldate", journalFilter);
            LicControl licControl = new LicControl();
            if (licControl.checkLicense(cont)) {
                Intent intent = new Intent(cont, ClientsActivity.class);
                intent.putExtra("datazakaza", journalFilter);
                intent.putExtra("dayfilter", 0);
                // Request code 1 is the only one onActivityResult acts on. It creates the document
                // for the returned client sid.
                startActivityForResult(intent, 1);
            } else {
                Toast.makeText(cont, R.string.licenziyaneobnaruzhena, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * monthOfYear is 0-based, matching Calendar.set. The chosen day is stored at local midnight so
     * it matches document datazakaza values exactly.
     */
    DatePickerDialog.OnDateSetListener myCallBackDeliv = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
            journalFilter = calendar.getTimeInMillis() / 1000;
            new MTUtils().setSystemParameter(cont, "journaldate", journalFilter);
            updateFilter();
            SwipeRight();
        }
    };

    /**
     * Actions for status 1. Indices must stay in step with the items array built for selectedStat ==
     * 1 in onCreateDialog.
     */
    DialogInterface.OnClickListener myClickListener00 = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    viewOnly();
                    break;
                case 1:
                    addAkc();
                    break;
                case 2:
                    removeDialog(TEK_DELETE_DIALOG);
                    showDialog(TEK_DELETE_DIALOG);
                    break;
                case 3:
                    createCopy();
                    break;
                case 4:
                    openMap();
                    break;
            }
        }
    };

    /**
     * Actions for status 2, matching the three items built for that status.
     */
    DialogInterface.OnClickListener myClickListener01 = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    viewOnly();
                    break;
                case 1:
                    createCopy();
                    break;
                case 2:
                    openMap();
                    break;
            }
        }
    };

    /**
     * Actions for status 3 and for every status without its own list (the final else in
     * onCreateDialog). All of these use the same three items.
     */
    DialogInterface.OnClickListener myClickListener02 = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    viewOnly();
                    break;
                case 1:
                    createCopy();
                    break;
                case 2:
                    openMap();
                    break;
            }
        }
    };

    /**
     * Actions for an unsent draft (status 0, tszakaza 0). Index 0 opens the document for editing
     * instead of view-only.
     */
    DialogInterface.OnClickListener myClickListener03 = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    openOldZakaz(selectedRow.idzakaza);
                    break;
                case 1:
                    addAkc();
                    break;
                case 2:
                    removeDialog(TEK_DELETE_DIALOG);
                    showDialog(TEK_DELETE_DIALOG);
                    break;
                case 3:
                    createCopy();
                    break;
                case 4:
                    openMap();
                    break;
            }
        }
    };

    /**
     * Actions for a draft queued to send (status 0, tszakaza 1). Index 4 clears targstatus through
     * otmenitOtpravku, returning the document to plain draft.
     */
    DialogInterface.OnClickListener myClickListener04 = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    viewOnly();
                    break;
                case 1:
                    addAkc();
                    break;
                case 2:
                    removeDialog(TEK_DELETE_DIALOG);
                    showDialog(TEK_DELETE_DIALOG);
                    break;
                case 3:
                    createCopy();
                    break;
                case 4:
                    otmenitOtpravku();
                    break;
                case 5:
                    openMap();
                    break;
            }
        }
    };

    /**
     * Confirmation of TEK_DELETE_DIALOG. Yes deletes the selected document and then prunes
     * reservations that no longer belong to a status-0 document; No does nothing.
     */
    DialogInterface.OnClickListener myClickListenerVp = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    udalitVizit();
                    updateReserv();
                    break;
                case Dialog.BUTTON_NEGATIVE:
                    break;
            }
        }
    };

    /**
     * Creates a promo document attached to the tapped document. It copies retail, datazakaza and
     * the cons and schetfactura flags, stores the promo sid picked by index, links back through
     * promozakaz (the _id) and osnzakaz (the source docid), and opens the new document in the
     * editor.
     */
    DialogInterface.OnClickListener myClickListenerAK = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            Cursor cc;
            Uri uri = Uri.parse("content://com.provider.mobitrade/documents/" + tecVizit);
            Cursor c = getContentResolver().query(uri, null, null, null, null);
            String retail = null;
            String docid = null;
            String datazakaza = null;
            int cons = 0;
            int schetfactura = 0;
            // If the source row is not found, retail, docid and datazakaza stay null and are
            // written as null.
            if (c.moveToFirst()) {
                retail = c.getString(c.getColumnIndex("retail"));
                docid = c.getString(c.getColumnIndex("docid"));
                datazakaza = c.getString(c.getColumnIndex("datazakaza"));
                cons = c.getInt(c.getColumnIndex("cons"));
                schetfactura = c.getInt(c.getColumnIndex("schetfactura"));
            }
            c.close();
            Integer summazakaza = 0;
            String pc = "00000000-0000-0000-0000-000000000000";
            String osnzakaz = docid;
            int shf = schetfactura;
            // генерируем код закака
            String newid = UUID.randomUUID().toString();
            ContentValues cv = new ContentValues();
            cv.put("retail", retail);
            cv.put("territory", terCode);
            cv.put("docid", newid);
            cv.put("datazakaza", datazakaza);
            cv.put("price", pc);
            cv.put("datein", new DateBuilder().getNow());
            cv.put("dateout", new DateBuilder().getNow());
            Calendar calendar = Calendar.getInstance();
            cv.put("dayofweek", calendar.get(Calendar.DAY_OF_WEEK));
            // which indexes the picker built from nameOfAK, so codeOfAK.get(which) is the matching
            // promo sid. Both lists come from the same updAkcList pass.
            cv.put("promo", codeOfAK.get(which));
            cv.put("summazakaza", summazakaza);
            // Consignment is kept only while spiskons still allows it for this retail and
            // territory.
            if (!dostupnostConsignacii(retail, terCode)) {
                cons = 0;
            }
            cv.put("cons", cons);
            cv.put("schetfactura", shf);
            cv.put("promozakaz", tecVizit);
            cv.put("osnzakaz", osnzakaz);
            cv.put("status", 0);
            // Inserting Row
            getContentResolver().insert(Uri.parse("content://com.provider.mobitrade/documents"), cv);
            int idc = 0;
            cc = getContentResolver().query(Uri.parse("content://com.provider.mobitrade/documents"), null, "docid = ?", new String[]{newid}, null);
            if (cc.moveToFirst()) {
                int idColInd = cc.getColumnIndex("_id");
                idc = cc.getInt(idColInd);
                openOldZakaz(idc);
            }
            cc.close();
            // Refreshes after starting the editor, so the new promo row and changed totals show
            // when the user returns.
            updateFilter();
        }
    };

    /**
     * Opens the selected document in the editor with viewonly set to true.
     */
    public void viewOnly() {
        Intent intent = new Intent(ZakazyActivity.this, ZakazActivity.class);
        intent.putExtra("mode", 0); // режим работы окна заказа(создание или редактирование)
        intent.putExtra("idzakaza", selectedRow.idzakaza); // id заказа
        intent.putExtra("datafrom", 0);
        intent.putExtra("viewonly", true);
        startActivity(intent);
    }

    /**
     * Status 0 documents are deleted locally and the list and footer are refreshed. The calendar
     * counts are not, because updateFilter is not called here. Status 1 or 5 queues a
     * "DeleteOrder" exchange for kodzakaza and starts it. Other statuses do nothing.
     */
    public void udalitVizit() {
        if (selectedStat == 0) {
            new DocUtils().delVizitOnID(tecVizit, this);
            getVizits();
            catAdapter.notifyDataSetChanged();
            // Обновим итоги
            ttlDocs.setText("Док: " + String.valueOf(kolZakazov));
            ttlSumma.setText("" + sumZakazov);
            ttlSum.setText("" + sumZakazovBezSkidki);
            ttlDsc.setText("" + sumSkidki);
            updateCalendar();
        } else if (selectedStat == 1 || selectedStat == 5) {
            new RunExchange().addQuenie(cont, "", "DeleteOrder", MainActivity.terCode, 0, 0, 0, selectedRow.kodzakaza, "");
            new RunExchange().onReceive2(cont);
        }
    }

    /**
     * Fills aList for the current filter and recomputes the four totals. A first pass links promo
     * documents to their parent. The second pass reads the documents sorted by promozakaz and _id
     * and puts each promo row directly after its parent.
     */
    public void getVizits() {
        aList.clear();
        int shf;
        String status;
        String rs;
        String selectQuery = "";
        int addpos;
        Cursor cd;
        Uri uri;
        ContentValues values;
        // Link repair: a row with no promozakaz but an osnzakaz other than the constant shown gets
        // promozakaz set to the _id of the row whose docid equals osnzakaz. Rows whose parent is
        // absent stay unlinked.
        Cursor c = getContentResolver().query(MainActivity.URIrawquery, null, "Select _id, osnzakaz From vizits WHERE promozakaz is null AND osnzakaz <> '00000000-0000-0000-0000-000000000000'", null, null);
        if (c.moveToFirst()) {
            int idColInd = c.getColumnIndex("_id");
            int osnzakazColInd = c.getColumnIndex("osnzakaz");
            do {
                int id = c.getInt(idColInd);
                String osnzakaz = c.getString(osnzakazColInd);
                selectQuery = "Select _id From vizits WHERE docid = ?";
                cd = getContentResolver().query(MainActivity.URIrawquery, null, selectQuery, new String[]{osnzakaz}, null);
                if (cd.moveToFirst()) {
                    int idColInd1 = cd.getColumnIndex("_id");
                    uri = Uri.parse("content://com.provider.mobitrade/documents/" + String.valueOf(id));
                    values = new ContentValues();
                    values.put("promozakaz", cd.getInt(idColInd1));
                    getContentResolver().update(uri, values, null, null);
                }
                cd.close();
            }
            while (c.moveToNext());
        }
        c.close();
        String[] filterValue = {""};
        if (flFindMode) {
            selectQuery = "vizits.territory = ? AND vizits.datazakaza = " + journalFilter;
            filterValue[0] = terCode;
        } else {
            filterValue[0] = terCode;
            selectQuery = "vizits.territory = ? ";
        }
        // Sorting by promozakaz first brings null and 0 (top-level rows) ahead of rows that point
        // to a parent, so parents are placed before their children.
        Cursor cursor = getContentResolver().query(Uri.parse("content://com.provider.mobitrade/documents"), null, selectQuery, filterValue, "vizits.promozakaz,vizits._id");
        int retailnameColInd = cursor.getColumnIndex("retailname");
        int summaColInd = cursor.getColumnIndex("summazakaza");
        int summascdkColInd = cursor.getColumnIndex("summaskidki");
        int summabezskdkColInd = cursor.getColumnIndex("summabezskidki");
        int docidColInd = cursor.getColumnIndex("docid");
        int datagotColInd = cursor.getColumnIndex("datazakaza");
        int dateinColInd = cursor.getColumnIndex("datein");
        int idColInd = cursor.getColumnIndex("_id");
        int consColInd = cursor.getColumnIndex("cons");
        int shfColInd = cursor.getColumnIndex("schetfactura");
        int promoColInd = cursor.getColumnIndex("promozakaz");
        int statusColInd = cursor.getColumnIndex("status");
        int targstatusColInd = cursor.getColumnIndex("targstatus");
        int sdstatusColInd = cursor.getColumnIndex("sdstatus");
        int backtypeColInd = cursor.getColumnIndex("backtype");
        int sdresultColInd = cursor.getColumnIndex("result");
        int checkedColInd = cursor.getColumnIndex("checked");
        int sdsummadocColInd = cursor.getColumnIndex("sdsummadoc");
        int sdconsColInd = cursor.getColumnIndex("sdcons");
        int delivstatusColInd = cursor.getColumnIndex("delivstatus");
        int delivdateColInd = cursor.getColumnIndex("delivdate");
        int delivnomColInd = cursor.getColumnIndex("delivnom");
        int geogpsColInd = cursor.getColumnIndex("geogps");
        int outofrouteColInd = cursor.getColumnIndex("outofroute");
        kolZakazov = 0;
        sumZakazov = 0;
        sumZakazovBezSkidki = 0;
        sumSkidki = 0;
        ArrayList<Integer> vziz = new ArrayList<Integer>();
        // следующие даные из цикла
        String retailname;
        double summazakaza;
        String szakaza;
        String docid;
        int idzakaza;
        long dategot;
        long datein;
        String promo;
        int promozakaz;
        int cons;
        int checked;
        String tsdnom;
        int sdcons;
        int sdstatus;
        int backtype;
        int delivstatus;
        Double summaskidki;
        Double summabezskidki;
        Double sdsummadoc;
        long delivdate;
        String geogps;
        int outofroute;
        if (cursor.moveToFirst()) {
            int backgr = 0;
            do {
                promo = "";
                rs = "";
                status = "";
                // Status code picks the label. Status 0 appends the result text to the draft
                // label, and statuses 3 and 6 show the result text alone. Unknown codes get a
                // generic text.
                switch (cursor.getInt(statusColInd)) {
                    case 0:
                        status = getString(R.string.chernovik) + " " + cursor.getString(sdresultColInd);
                        break;
                    case 1:
                        status = status + getString(R.string.ozhidayetotp);
                        break;
                    case 2:
                        status = status + getString(R.string.otpravlen);
                        break;
                    case 3:
                        status = status + cursor.getString(sdresultColInd);
                        break;
                    case 4:
                        status = status + getString(R.string.nettovara);
                        break;
                    case 5:
                        status = status + getString(R.string.netoplaty);
                        break;
                    case 6:
                        status = status + cursor.getString(sdresultColInd);
                        break;
                    case 7:
                        status = status + getString(R.string.netosnovnogozakaza);
                        break;
                    case 8:
                        status = status + getString(R.string.obrabotanav1s);
                        break;
                    case 9:
                        status = status + getString(R.string.proverenaoperatorom);
                        break;
                    case 10:
                        status = status + getString(R.string.dostavlena);
                        break;
                    case 11:
                        status = status + getString(R.string.otkazklienta);
                        break;
                    case 12:
                        status = status + getString(R.string.chastichnyyvozvrat);
                        break;
                    case 13:
                        status = status + getString(R.string.udalensv1s);
                        break;
                    case 14:
                        status = status + getString(R.string.ispravtedatudostavki);
                        break;
                    case 15:
                        status = status + getString(R.string.oshibkatranzakciipovtorite);
                        break;
                    default:
                        status = status + getString(R.string.statusneizvesten);
                }
                if (cursor.getString(sdresultColInd) != null) {
                    rs = cursor.getString(sdresultColInd);
                }
                // Sums are read with getInt, so each row adds an integer amount. Every row, promo
                // rows included, adds to the sums.
                sumZakazov = sumZakazov + cursor.getInt(summaColInd);
                sumZakazovBezSkidki = sumZakazovBezSkidki + cursor.getInt(summabezskdkColInd);
                sumSkidki = sumSkidki + cursor.getInt(summascdkColInd);
                // vziz holds _ids in the same order as aList. A top-level row is appended. A promo
                // row is inserted right after the last index holding its parent (appended when the
                // parent is not listed), and aList.add below uses the same index so the two lists
                // stay aligned.
                promozakaz = cursor.getInt(promoColInd);
                if (promozakaz == 0) {
                    vziz.add(cursor.getInt(idColInd));
                    addpos = -1;
                } else {
                    addpos = -1;
                    for (int i = 0; i < vziz.size(); i++) {
                        // Integer compared with int unboxes, so this compares values.
                        if (vziz.get(i) == promozakaz) {
                            addpos = i;
                        }
                    }
                    vziz.add(addpos == -1 ? vziz.size() : addpos + 1, cursor.getInt(idColInd));
                }
                retailname = cursor.getString(retailnameColInd);
                summazakaza = cursor.getDouble(summaColInd);
                summaskidki = cursor.getDouble(summascdkColInd);
                summabezskidki = cursor.getDouble(summabezskdkColInd);
                szakaza = status;
                docid = cursor.getString(docidColInd);
                idzakaza = cursor.getInt(idColInd);
                shf = cursor.getInt(shfColInd);
                dategot = cursor.getLong(datagotColInd);
                datein = cursor.getLong(dateinColInd);
                cons = cursor.getInt(consColInd);
                checked = cursor.getInt(checkedColInd);
                tsdnom = cursor.getString(delivnomColInd);
                if (tsdnom == null) {
                    tsdnom = "";
                }
                sdsummadoc = cursor.getDouble(sdsummadocColInd);
                sdcons = cursor.getInt(sdconsColInd);
                sdstatus = cursor.getInt(sdstatusColInd);
                backtype = cursor.getInt(backtypeColInd);
                delivstatus = cursor.getInt(delivstatusColInd);
                delivdate = cursor.getLong(delivdateColInd);
                geogps = cursor.getString(geogpsColInd);
                outofroute = cursor.getInt(outofrouteColInd);
                // Top-level rows alternate background 0/1 through backgr and are the only rows counted
                // in kolZakazov. A child takes its parent's background and goes at addpos + 1. For
                // example, with parent 10 and children 11 and 12, the list reads 10, 12, 11,
                // because each later child is inserted directly under the parent.
                if (addpos == -1) {
                    aList.add(new ZakazyListData(backgr, retailname, promo, summazakaza, rs, szakaza, docid, idzakaza, cursor.getInt(statusColInd), cursor.getInt(targstatusColInd), dategot, datein, cons, shf, promozakaz, "", checked, tsdnom, sdsummadoc, sdcons, sdstatus, backtype, "", 0.0, 0, delivstatus, summaskidki, summabezskidki, delivdate, geogps,outofroute));
                    backgr = (backgr == 0 ? 1 : 0);
                    kolZakazov = kolZakazov + 1;
                } else {
                    int cy = aList.get(addpos).backgr;
                    aList.add(addpos + 1, new ZakazyListData(cy, retailname, promo, summazakaza, rs, szakaza, docid, idzakaza, cursor.getInt(statusColInd), cursor.getInt(targstatusColInd), dategot, datein, cons, shf, promozakaz, "", checked, tsdnom, sdsummadoc, sdcons, sdstatus, backtype, "", 0.0, 0, delivstatus, summaskidki, summabezskidki, delivdate, geogps,outofroute));
                }
            }
            while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Closes the journal.
     */
    public void butCloseZakaz_Click(View v) {
        finish();
    }

    /**
     * Starts a new document. It is blocked with a toast when no location provider is enabled and
     * the "needposition" parameter is set. On today's journal day it opens the client picker with
     * dayfilter 0; on any other day it first asks for a delivery date through TEC_DATA_DELIVERY.
     */
    public void butAddZakaz_Click(View saveButton) {
        if (!checkEnabled() && new MTUtils().getSystemParameterBoolean(cont, "needposition")) {
            Toast.makeText(cont, "Включите определение местоположения!", Toast.LENGTH_LONG).show();
        } else {
            DateBuilder dateBuilder = new DateBuilder();
            long now = dateBuilder.getDate(cont);
            if (journalFilter == now) {
                LicControl licControl = new LicControl();
                if (licControl.checkLicense(cont)) {
                    Intent intent = new Intent(this, ClientsActivity.class);
                    intent.putExtra("datazakaza", journalFilter);
                    intent.putExtra("dayfilter", 0);
                    startActivityForResult(intent, 1);
                } else {
                    Toast.makeText(cont, getString(R.string.licenziyaneobnaruzhena), Toast.LENGTH_LONG).show();
                }
            } else {
                removeDialog(TEC_DATA_DELIVERY);
                showDialog(TEC_DATA_DELIVERY);
            }
        }
    }

    /**
     * Same as butAddZakaz_Click, but the client picker receives today's weekday as dayfilter.
     */
    public void viewMar_Click(View saveButton) {
        if (!checkEnabled() && new MTUtils().getSystemParameterBoolean(cont, "needposition")) {
            Toast.makeText(cont, "Включите определение местоположения!", Toast.LENGTH_LONG).show();
        } else {
            DateBuilder dateBuilder = new DateBuilder();
            long now = dateBuilder.getDate(cont);
            if (journalFilter == now) {
                LicControl licControl = new LicControl();
                if (licControl.checkLicense(cont)) {
                    Intent intent = new Intent(this, ClientsActivity.class);
                    intent.putExtra("datazakaza", journalFilter);
                    intent.putExtra("dayfilter", new DateBuilder().dayOfWeek(new DateBuilder().getNowDate()));
                    startActivityForResult(intent, 1);
                } else {
                    Toast.makeText(cont, getString(R.string.licenziyaneobnaruzhena), Toast.LENGTH_LONG).show();
                }
            } else {
                removeDialog(TEC_DATA_DELIVERY);
                showDialog(TEC_DATA_DELIVERY);
            }
        }
    }

    /**
     * Creates a new draft for the client returned by the picker. A null intent returns at once,
     * and only request code 1 is handled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data == null) {
            return;
        }
        Uri uri;
        Cursor cc;
        if (requestCode == 1) {
            String sid = data.getStringExtra("sid");
            String newId = UUID.randomUUID().toString();
            ContentValues cv = new ContentValues();
            int id = 0;
            cv.put("retail", sid);
            cv.put("territory", terCode);
            cv.put("docid", newId);
            cv.put("datazakaza", journalFilter);
            // Uses the first element of the client's default price from Pricing.getDefPrice.
            cv.put("price", new Pricing().getDefPrice(cont, sid, terCode)[0]);
            cv.put("datein", new DateBuilder().getNow());
            cv.put("dateout", new DateBuilder().getNow());
            Calendar calendar = Calendar.getInstance();
            cv.put("dayofweek", calendar.get(Calendar.DAY_OF_WEEK));
            cv.put("summazakaza", 0);
            cv.put("allowdiscount", 1);
            cv.put("comment", "New*");
            // добавим гео-координаты
            long delta = new DateBuilder().getNow() - MainActivity.posActual;
            if ((MainActivity.posLatitude > 0 && MainActivity.posLongitude > 0) && (delta <= MainActivity.maxDef) && checkEnabled()) {
                // Each coordinate is padded with zeros and cut to 10 characters, so 55.7 becomes
                // "55.7000000". The third field is the RetailInRoute result for this client and
                // territory.
                String slt = String.valueOf(MainActivity.posLatitude) + "0000000000";
                String slon = String.valueOf(MainActivity.posLongitude) + "0000000000";
                String rp = slt.substring(0, 10) + "," + slon.substring(0, 10) + "," + Retails.RetailInRoute(cont, terCode, sid, new DateBuilder().getNow());
                cv.put("geogps", rp);
            } else {
                String rp = "0.0,0.0," + Retails.RetailInRoute(cont, terCode, sid, new DateBuilder().getNow());
                cv.put("geogps", rp);
            }
            cv.put("cons", dostupnostConsignacii(sid, terCode) ? 1 : 0);
            cv.put("schetfactura", 0);
            cv.put("status", 0);
            // Inserting Row
            uri = Uri.parse("content://com.provider.mobitrade/documents");
            getContentResolver().insert(uri, cv);
            // The row is read back by its UUID docid to get the _id that the editor needs.
            cc = getContentResolver().query(uri, null, "docid = ?", new String[]{newId}, null);
            if (cc.moveToFirst()) {
                int idColInd = cc.getColumnIndex("_id");
                id = cc.getInt(idColInd);
                openOldZakaz(id);
            }
            cc.close();
            updateFilter();
        }
    }

    /**
     * Shows the date picker, then refreshes.
     */
    public void fl_Click(View view) {
        showDialog(TEC_DATA_DIALOG);
        updateFilter();
    }

    /**
     * Checks the license, loads the promos valid for the selected document's date, and shows the
     * promo picker only when at least one is available.
     */
    public void addAkc() {
        // проверим лицензию
        LicControl licControl = new LicControl();
        if (!licControl.checkLicense(cont)) {
            Toast.makeText(cont, getString(R.string.licenziyaneobnaruzhena), Toast.LENGTH_LONG).show();
            return;
        }
        // собираем данные о документе
        updAkcList();
        if (codeOfAK.size() == 0) {
            Toast.makeText(this, R.string.netdostupnykhakciy, Toast.LENGTH_LONG).show();
            return;
        }
        removeDialog(ID_ADD_AKC);
        showDialog(ID_ADD_AKC);
    }

    /**
     * Opens the document in the editor with viewonly false.
     */
    public void openOldZakaz(int idzakaza) {
        Intent intent = new Intent(ZakazyActivity.this, ZakazActivity.class);
        intent.putExtra("mode", 0); // режим работы окна заказа(создание или редактирование)
        intent.putExtra("idzakaza", idzakaza); // id заказа для редактирования
        intent.putExtra("datafrom", 0);
        intent.putExtra("viewonly", false);
        startActivity(intent);
    }

    /**
     * Registers the three receivers each time the activity becomes visible, starts location
     * updates, and refreshes the list and the exchange button state. onPause unregisters the same
     * receivers.
     */
    @Override
    protected void onResume() {
        // Регистрируем приемник изменения статуса документов
        final IntentFilter pfilter = new IntentFilter(new IntentFilter(DOCSTATUS_UPDATE));
        BroadcastReceiver mReceiver = rec = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // обновим фильтр таблицы
                updateFilter();
            }
        };
        registerReceiver(mReceiver, pfilter);
        // Регистрируем приемник изменения статуса обмена
        final IntentFilter pfilter2 = new IntentFilter(new IntentFilter("com.priritix.mobitrade.EXSTATUS_CHANGED"));
        // On an exchange status change, shows either the plain or the highlighted exchange button
        // by whether an exchange is running, then refreshes, since the exchange may have changed
        // documents.
        BroadcastReceiver mReceiver2 = rec2 = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                RunExchange runExchange = new RunExchange();
                if (!runExchange.exchangeIsActive(cont)) {
                    exchButton.setVisibility(View.VISIBLE);
                    exchButtonColor.setVisibility(View.GONE);
                } else {
                    exchButton.setVisibility(View.GONE);
                    exchButtonColor.setVisibility(View.VISIBLE);
                }
                // обновим фильтр таблицы
                updateFilter();
            }
        };
        registerReceiver(mReceiver2, pfilter2);
        // Регистрируем приемник для получения служебных сообщений
        final IntentFilter pfilterToast = new IntentFilter(new IntentFilter("com.priritix.mobitrade.TOAST_UPDATED"));
        // Shows any "message" extra sent with TOAST_UPDATED.
        BroadcastReceiver mReceiverToast = toastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra("message");
                Toast.makeText(cont, message, Toast.LENGTH_LONG).show();
            }
        };
        registerReceiver(mReceiverToast, pfilterToast);
        super.onResume();
        // запросим данные по геолокации
        updateGeo();
        // обновим фильтр таблицы
        updateFilter();
        // обновим визибилити кнопок
        butVisible();
    }

    /**
     * Requests location updates from both the GPS and the network provider (at most every 10000 ms
     * or 10 m). This runs only in positioning modes 0 or 2, where locationManager exists. Access
     * is refused only when both fine and coarse permission are denied on API 23+. gpsCounter is
     * reset so showLocation stops updates again after two fixes.
     */
    public void updateGeo() {
        // получим данные геолокации
        if (MainActivity.posEnable == 0 || MainActivity.posEnable == 2) {
            // проверим доступность
            boolean mbCheckAccess = true;
            if (Build.VERSION.SDK_INT >= 23 &&
                    ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                mbCheckAccess = false;
            }
            if (mbCheckAccess) {
                gpsCounter = 0;
                // запросим данные
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, locationListener);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, locationListener);
            }
        }
    }

    /**
     * Shows the plain exchange button when no exchange runs and the highlighted one while it runs.
     */
    private void butVisible() {
        RunExchange runExchange = new RunExchange();
        if (!runExchange.exchangeIsActive(cont)) {
            exchButton.setVisibility(View.VISIBLE);
            exchButtonColor.setVisibility(View.GONE);
        } else {
            exchButton.setVisibility(View.GONE);
            exchButtonColor.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Undoes onResume: unregisters the three receivers and stops location updates under the same
     * mode and permission check used to start them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // отменим регистрацию приемников, зарегистрированных в onResume
        unregisterReceiver(rec);
        unregisterReceiver(rec2);
        unregisterReceiver(toastReceiver);
        // остановим запрос геолокации
        if (MainActivity.posEnable == 0 || MainActivity.posEnable == 2) {
            // проверим доступность
            boolean mbCheckAccess = true;
            if (Build.VERSION.SDK_INT >= 23 &&
                    ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                mbCheckAccess = false;
            }
            if (mbCheckAccess) {
                // остановим запрос
                locationManager.removeUpdates(locationListener);
            }
        }
    }

    /**
     * Builds every dialog of this screen from the current fields. Callers use removeDialog first,
     * so the content reflects the latest selection.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder adb = new AlertDialog.Builder(cont, R.style.ThemeDialogCustom);
        switch (id) {
            // The two item labels are the ones myClickListenerSDN reads by index.
            case ID_DO_SDN:
                String[] sdn = {"Яндекс карты", "Google Maps"};
                adb.setTitle("Выбор приложения");
                adb.setItems(sdn, myClickListenerSDN);
                break;
            case TEC_DATA_DELIVERY:
                ArrayList<String> sd = new ArrayList<String>();
                ArrayList<Long> dd = new DateBuilder().getDateList(cont);
                for (int i = 0; i < dd.size(); i++) {
                    sd.add(new DateBuilder().getReadable(dd.get(i)));
                }
                adb.setTitle(R.string.datadostavki2);
                ArrayAdapter<String> adapterc = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, sd);
                adb.setAdapter(adapterc, myClickListenerDd);
                break;
            // The action list depends on selectedStat and, for status 0, on the row's tszakaza.
            // Each array's order must match the listener it is paired with.
            case TEC_DELETE_DIALOG:
                if (selectedStat == 1) {
                    String[] items = {getString(R.string.prosmotr), getString(R.string.dobavitakciyu), getString(R.string.udalitzakaz), getString(R.string.sozdatkopiyu), "Местоположение"};
                    adb.setTitle(R.string.deystviyecdokumentom);
                    adb.setItems(items, myClickListener00);
                } else if (selectedStat == 2) {
                    String[] items = {getString(R.string.prosmotr), getString(R.string.sozdatkopiyu), "Местоположение"};
                    adb.setTitle(R.string.deystviyecdokumentom);
                    adb.setItems(items, myClickListener01);
                } else if (selectedStat == 3) {
                    String[] items = {getString(R.string.prosmotr), getString(R.string.sozdatkopiyu), "Местоположение"};
                    adb.setTitle(R.string.deystviyecdokumentom);
                    adb.setItems(items, myClickListener02);
                } else if (selectedStat == 0 && selectedRow.tszakaza == 0) {
                    String[] items = {getString(R.string.izmenitzakaz), getString(R.string.dobavitakciyu), getString(R.string.udalitzakaz), getString(R.string.sozdatkopiyu), "Местоположение"};
                    adb.setTitle(R.string.deystviyecdokumentom);
                    adb.setItems(items, myClickListener03);
                } else if (selectedStat == 0 && selectedRow.tszakaza == 1) {
                    String[] items = {getString(R.string.prosmotr), getString(R.string.dobavitakciyu), getString(R.string.udalitzakaz), getString(R.string.sozdatkopiyu), getString(R.string.otmenitotpravku), "Местоположение"};
                    adb.setTitle(R.string.deystviyecdokumentom);
                    adb.setItems(items, myClickListener04);
                } else {
                    String[] items = {getString(R.string.prosmotr), getString(R.string.sozdatkopiyu), "Местоположение"};
                    adb.setTitle(R.string.deystviyecdokumentom);
                    adb.setItems(items, myClickListener02);
                }
                break;
            case TEK_DELETE_DIALOG:
                adb.setTitle(R.string.udaleniyezakaza);
                adb.setMessage(getString(R.string.vykhotiteudalitzakazkliyenta) + selectedItem + getString(R.string.nasummu) + selectedSumm + "?");
                // Not cancelable, so the dialog closes only through Yes or No.
                adb.setCancelable(false);
                adb.setIcon(android.R.drawable.ic_dialog_info);
                adb.setPositiveButton(getString(R.string.textYes), myClickListenerVp);
                adb.setNegativeButton(getString(R.string.textNo), myClickListenerVp);
                break;
            // Returns a DatePickerDialog directly, opened at journalFilter's date; myCallBackDeliv
            // handles the result.
            case TEC_DATA_DIALOG:
                Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                calendar.setTimeInMillis(journalFilter * 1000);
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                return new DatePickerDialog(this, R.style.ThemeDP, myCallBackDeliv, year, month, day);
            // TEC_DATE_DIALOG shares the promo picker branch. The list is nameOfAK as filled by
            // the last updAkcList.
            case TEC_DATE_DIALOG:
            case ID_ADD_AKC:
                adb.setTitle(R.string.vyborakcii);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, nameOfAK);
                adb.setAdapter(adapter, myClickListenerAK);
                break;
        }
        return adb.create();
    }

    /**
     * Opens the date picker rebuilt at journalFilter.
     */
    public void butDateDeliverySelect(View view) {
        removeDialog(TEC_DATA_DIALOG);
        showDialog(TEC_DATA_DIALOG);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) { // в этом методе ничего не меняется
    }

    public void putTable(String table) {
    }

    public void butStartExchangeColor_Click(View view) {

    }

    // создаем новый фильтр
    private void createNewFilter() {
        // сформируем дату для фильтра
        DateBuilder dateBuilder = new DateBuilder();
        // Sets journaldate and tday to today together, so onCreate does not reset the journal
        // again until the date changes.
        MTUtils mtUtils = new MTUtils();
        mtUtils.setSystemParameter(cont, "journaldate", dateBuilder.getDate(cont));
        mtUtils.setSystemParameter(cont, "tday", dateBuilder.getDate(cont));
    }

    // отменяем отправку
    private void otmenitOtpravku() {
        // Sets targstatus to 0 for the selected document. fill then counts it as draft instead of
        // queued to send.
        Uri uri = Uri.parse("content://com.provider.mobitrade/documents/" + tecVizit);
        ContentValues values = new ContentValues();
        values.put("targstatus", 0);
        getContentResolver().update(uri, values, null, null);
        updateFilter();
    }

    // создаем копию
    private void createCopy() {
        // проверим лицензию
        LicControl licControl = new LicControl();
        // Copies the selected document into a new draft dated today, never a promo document, and
        // opens it. It needs a license and, when "needposition" is set, an enabled location
        // provider.
        if (!licControl.checkLicense(cont)) {
            Toast.makeText(cont, getString(R.string.licenziyaneobnaruzhena), Toast.LENGTH_LONG).show();
            return;
        }
        if (!checkEnabled() && new MTUtils().getSystemParameterBoolean(cont, "needposition")) {
            Toast.makeText(cont, "Включите определение местоположения!", Toast.LENGTH_LONG).show();
            return;
        }
        // считаем текущий заказ
        Uri uri = Uri.parse("content://com.provider.mobitrade/documents/" + tecVizit);
        Cursor c = getContentResolver().query(uri, null, null, null, null);
        if (c.moveToFirst()) {
            String promo = c.getString(c.getColumnIndex("promo"));
            if (promo == null) promo = "";
            // Documents carrying a promo sid cannot be copied.
            if (promo.length() != 0) {
                Toast.makeText(this, R.string.nelzyasozdavatkopiyuakciy, Toast.LENGTH_LONG).show();
                return;
            }
            // генерируем код закака
            String newid = UUID.randomUUID().toString();
            ContentValues cv = new ContentValues();
            cv.put("retail", c.getString(c.getColumnIndex("retail")));
            cv.put("territory", c.getString(c.getColumnIndex("territory")));
            cv.put("docid", newid);
            // The copy gets today's date, not the journal day, and promozakaz 0, so it is listed
            // as a top-level row.
            cv.put("datazakaza", new DateBuilder().getDate(this));
            cv.put("price", c.getString(c.getColumnIndex("price")));
            cv.put("datein", new DateBuilder().getNow());
            cv.put("dateout", new DateBuilder().getNow());
            cv.put("promozakaz", 0);
            cv.put("summazakaza", c.getDouble(c.getColumnIndex("summazakaza")));
            cv.put("allowdiscount", c.getInt(c.getColumnIndex("allowdiscount")));
            cv.put("comment", "Copy*");
            // проверим на доступность консигнации для клиента
            if (dostupnostConsignacii(c.getString(c.getColumnIndex("retail")), c.getString(c.getColumnIndex("territory")))) {
                cv.put("cons", c.getInt(c.getColumnIndex("cons")));
            } else {
                cv.put("cons", 0);
            }
            cv.put("schetfactura", c.getInt(c.getColumnIndex("schetfactura")));
            cv.put("status", 0);
            // добавим гео-координаты
            long delta = new DateBuilder().getNow() - MainActivity.posActual;
            // Same coordinate rule as onActivityResult, except the fix must be no older than 60
            // units of DateBuilder.getNow instead of MainActivity.maxDef.
            if ((MainActivity.posLatitude > 0 && MainActivity.posLongitude > 0) && (delta <= 60) && checkEnabled()) {
                String slt = String.valueOf(MainActivity.posLatitude) + "0000000000";
                String slon = String.valueOf(MainActivity.posLongitude) + "0000000000";
                String rp = slt.substring(0, 10) + "," + slon.substring(0, 10) + "," + Retails.RetailInRoute(cont, c.getString(c.getColumnIndex("territory")), c.getString(c.getColumnIndex("retail")), new DateBuilder().getNow());
                cv.put("geogps", rp);
            } else {
                String rp = "0.0,0.0," + Retails.RetailInRoute(cont, c.getString(c.getColumnIndex("territory")), c.getString(c.getColumnIndex("retail")), new DateBuilder().getNow());
                cv.put("geogps", rp);
            }
            // Inserting Row
            uri = Uri.parse("content://com.provider.mobitrade/documents");
            getContentResolver().insert(uri, cv);
            int idc = 0;
            Cursor cn = getContentResolver().query(uri, null, "docid = ?", new String[]{newid}, null);
            if (cn.moveToFirst()) {
                int idColInd = cn.getColumnIndex("_id");
                idc = cn.getInt(idColInd);
            }
            cn.close();
            // Переносим содержимое заказа
            double sz = 0;
            Uri uric = Uri.parse("content://com.provider.mobitrade/doccontents/" + tecVizit);
            Uri uric2 = Uri.parse("content://com.provider.mobitrade/doccontents");
            Cursor cc = getContentResolver().query(uric, null, null, null, null);
            ContentValues cvc = new ContentValues();
            if (cc.moveToFirst()) {
                int good_ColInd = cc.getColumnIndex("good");
                int territory_ColInd = cc.getColumnIndex("territory");
                int zakaz_ColInd = cc.getColumnIndex("zakaz");
                int price_ColInd = cc.getColumnIndex("price");
                do {
                    cvc.clear();
                    cvc.put("zakazcode", idc);
                    cvc.put("good", cc.getString(good_ColInd));
                    cvc.put("territory", cc.getString(territory_ColInd));
                    cvc.put("zakaz", cc.getDouble(zakaz_ColInd));
                    cvc.put("price", cc.getDouble(price_ColInd));
                    cvc.put("discount", 0.0);
                    sz = sz + cc.getDouble(price_ColInd) * cc.getDouble(zakaz_ColInd);
                    getContentResolver().insert(uric2, cvc);
                }
                while (cc.moveToNext());
            }
            cc.close();
            Uri urisz = Uri.parse("content://com.provider.mobitrade/documents/" + String.valueOf(idc));
            cv.clear();
            cv.put("summazakaza", sz);
            getContentResolver().update(urisz, cv, null, null);
            updateFilter();
            // idc stays 0 when the inserted row could not be read back. In that case no editor is
            // opened.
            if (idc > 0) {
                openOldZakaz(idc);
            }
        }
        c.close();
    }

    // возможность просмотра точки на карте
    private void openMap() {
        // проверим лицензию
        LicControl licControl = new LicControl();
        if (!licControl.checkLicense(cont)) {
            Toast.makeText(cont, getString(R.string.licenziyaneobnaruzhena), Toast.LENGTH_LONG).show();
            return;
        }
        Uri uri = Uri.parse("content://com.provider.mobitrade/documents/" + tecVizit);
        Cursor c = getContentResolver().query(uri, null, null, null, null);
        if (c.moveToFirst()) {
            String geogps = c.getString(c.getColumnIndex("geogps"));
            if (geogps.isEmpty()) {
                Toast.makeText(cont, getString(R.string.zakaz_netkoordinat), Toast.LENGTH_LONG).show();
            } else {
                if (geogps.contains("0.0,0.0")) {
                    Toast.makeText(cont, getString(R.string.zakaz_netkoordinat), Toast.LENGTH_LONG).show();
                } else {
                    int mp = new MTUtils().getSystemParameterInt(cont, "mapprovider");
                    switch (mp) {
                        default: {
                            removeDialog(ID_DO_SDN);
                            showDialog(ID_DO_SDN);
                            break;
                        }
                        case 1: {
                            String[] ll = geogps.split(",");
                            // This branch opens the map when geogps holds at least latitude and
                            // longitude; a third part (the route mark) is not used.
                            if (ll.length >= 2) {
                                String url = "https://yandex.ru/maps/?ll=" + ll[1].trim() + "," + ll[0].trim() + "&pt=" + ll[1].trim() + "," + ll[0].trim() + "&z=18&l=map";
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                            }
                            break;
                        }
                        case 2: {
                            // The whole geogps text is appended to the place path.
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://www.google.kz/maps/place/" + geogps));
                            startActivity(intent);
                            break;
                        }
                    }
                }
            }
        }
        c.close();
    }

    // Обновляет таблицу резервов
    public void updateReserv() {
        Uri uric = Uri.parse("content://com.provider.mobitrade/reserv");
        getContentResolver().delete(uric, "not zakazcode in (SELECT _id FROM vizits WHERE vizits.status = 0)", null);
    }

    // Проверяет на допустимость консигнаци для покупателя
    private Boolean dostupnostConsignacii(String retail, String territory) {
        Uri uri = Uri.parse("content://com.provider.mobitrade/spiskons");
        Cursor c = getContentResolver().query(uri, null, "retail = ? AND territory = ? AND day > 0 AND docum > 0", new String[]{retail, territory}, null);
        boolean cnt = (c.getCount() > 0);
        c.close();
        return cnt;
    }

    // обновим список доступных акций
    private void updAkcList() {
        String datedoc = "";
        int promzk = 0;
        // посмотрим что текущий документ
        Uri uri = Uri.parse("content://com.provider.mobitrade/documents/" + tecVizit);
        Cursor c = getContentResolver().query(uri, null, null, null, null);
        if (c.moveToFirst()) {
            datedoc = c.getString(c.getColumnIndex("datazakaza"));
            promzk = c.getInt(c.getColumnIndex("promozakaz"));
        }
        c.close();
        // соединяемся с таблицей акций и поехали
        uri = Uri.parse("content://com.provider.mobitrade/promoakcii");
        // datedoc is passed as a string bind argument for both bounds.
        c = getContentResolver().query(uri, null, "territory = ? and datestart <= ? and datestop >= ?", new String[]{terCode, datedoc, datedoc}, null);
        int ncol = c.getColumnIndex("name");
        int scol = c.getColumnIndex("sid");
        nameOfAK.clear();
        codeOfAK.clear();
        if (promzk == 0 && c.moveToFirst()) { // исключим вложение акции в акцию
            do {
                nameOfAK.add(c.getString(ncol));
                codeOfAK.add(c.getString(scol));
            } while (c.moveToNext());
        }
        c.close();
    }

    /**
     * Same as butFilterClose_Click.
     */
    public void butFilterClose_click(View view) {
        SwipeRight();
    }

    /**
     * Shows the previous flipper child with the reverse animations.
     */
    private void SwipeLeft() {
        flipper.setInAnimation(animFlipInBackward);
        flipper.setOutAnimation(animFlipOutBackward);
        flipper.showPrevious();
    }

    /**
     * Shows the next flipper child with the forward animations.
     */
    private void SwipeRight() {
        flipper.setInAnimation(animFlipInForward);
        flipper.setOutAnimation(animFlipOutForward);
        flipper.showNext();
    }

    GestureDetector.SimpleOnGestureListener simpleOnGestureListener
            = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float sens = 80;
            if ((e1.getX() - e2.getX()) > sens && flipper.getCurrentView() == findViewById(R.id.vizitListFilterWindow)) {
                SwipeLeft();
            } else if ((e2.getX() - e1.getX()) > sens && flipper.getCurrentView() == findViewById(R.id.vizitListFilterWindow)) {
                SwipeRight();
            }
            return true;
        }
    };

    /**
     * Receives the touch events that reach the activity itself through onTouchEvent.
     */
    GestureDetector gestureDetector = new GestureDetector(getBaseContext(), simpleOnGestureListener);

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    // геолокация
    private boolean checkEnabled() {
        if (locationManager == null) {
            return false;
        } else {
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    locationManager
                            .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
    }

    /**
     * Writes a fix into the MainActivity statics, and the same fields are written for both
     * providers. posActual is set to now, which is what the freshness checks in onActivityResult
     * and createCopy compare against. A null location, such as an empty last-known fix, is
     * ignored.
     */
    private void showLocation(Location location) {
        if (location == null)
            return;
        if (location.getProvider().equals(
                LocationManager.GPS_PROVIDER)) {
            MainActivity.posType = "S";
            MainActivity.posLatitude = location.getLatitude();
            MainActivity.posLongitude = location.getLongitude();
            MainActivity.posSpeed = location.getSpeed();
            MainActivity.posTime = location.getTime();
            MainActivity.position = new ConvertNumber().dataToNMEA0183(location, MainActivity.posStatus);
            MainActivity.posActual = new DateBuilder().getNow();
        } else if (location.getProvider().equals(
                LocationManager.NETWORK_PROVIDER)) {
            MainActivity.posType = "S";
            MainActivity.posLatitude = location.getLatitude();
            MainActivity.posLongitude = location.getLongitude();
            MainActivity.posSpeed = location.getSpeed();
            MainActivity.posTime = location.getTime();
            MainActivity.position = new ConvertNumber().dataToNMEA0183(location, MainActivity.posStatus);
            MainActivity.posActual = new DateBuilder().getNow();
        }
        // After the second fix since updateGeo, updates are removed to save power until the next
        // onResume. The empty branch leaves them running when permission is missing.
        gpsCounter++;
        if (gpsCounter > 1) {
            if (Build.VERSION.SDK_INT >= 23 &&
                    ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            } else {
                // остановим запрос
                locationManager.removeUpdates(locationListener);
            }
        }
    }

    /**
     * Forwards fixes to showLocation. When a provider is turned on, its last known fix is used
     * right away.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            showLocation(location);
        }

        @Override
        public void onProviderEnabled(String provider) {
            boolean mbCheckAccess = true;
            if (Build.VERSION.SDK_INT >= 23 &&
                    ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                mbCheckAccess = false;
            }
            if (mbCheckAccess) {
                showLocation(locationManager.getLastKnownLocation(
                        provider));
            }
        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {
            // The latest provider status is kept in MainActivity.posStatus, which dataToNMEA0183
            // receives with each fix.
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                MainActivity.posStatus = status;
            } else if (provider
                    .equals(LocationManager.NETWORK_PROVIDER)) {
                MainActivity.posStatus = status;
            }
        }
    };
}
