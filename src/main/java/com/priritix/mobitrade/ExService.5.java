package com.priritix.mobitrade;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExService extends Service {

    public Context cont;

    public final Uri URIrawquery;

    public ArrayList<ConfirmData> cfData;

    public boolean needUpdateClients = false;
    public boolean needUpdateClientsList = false;
    public boolean needUpdateNomenclature = false;
    public boolean needUpdatePrices = false;
    public boolean needUpdateStocks = false;
    public boolean needUpdateSales = false;
    public boolean needUpdateCash = false;

    /**
     * Sends one object per pending ConfirmData entry, each mapping the table to the code, under
     * "cdata". The list is cleared before sending, so entries are dropped even if the send fails.
     * An empty list sends nothing.
     */
    public void cData() {
        if (cfData.size() > 0) {
            JSONArray arResp = new JSONArray();
            for (int i = 0; i < cfData.size(); i++) {
                JSONObject jOb = new JSONObject();
                try {
                    jOb.put(cfData.get(i).table,cfData.get(i).code);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                arResp.put(jOb);
            }
            // Entries are cleared whether or not they were added to the array.
            cfData.clear();
            JSONObject jBody = new JSONObject();
            try {
                jBody.put("cdata", arResp);
                goToWS(getString(R.string.confdata), "data", jBody.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Collects the ids of sale documents dated before today that have status 2 or a nonzero
     * backtype, and asks the server for them in one "reqsales" request. If nothing matches, no
     * request is made.
     */
    public void checkOldSales() {
        // The date is added to the SQL as a literal, not as a bound argument.
        String query = "SELECT iddoc FROM saledocs WHERE datedoc < " + new DateBuilder().getNowDate() + " and (status = 2 or backtype <> 0) ";

        Cursor cur = getContentResolver().query(URIrawquery, null, query, null, null);
        try {
            if (cur.moveToFirst()) {
                JSONArray jArray = new JSONArray();
                int dateInd = cur.getColumnIndex("iddoc");
                do {
                    JSONObject jOb = new JSONObject();
                    jOb.put("code", cur.getString(dateInd));
                    jArray.put(jOb);
                } while (cur.moveToNext());
                JSONObject jBodyOut = new JSONObject();
                jBodyOut.put("reqsales", jArray);
                goToWS("getsalesaln", "docid", jBodyOut.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The cursor is closed after the catch, so it is also closed when building the JSON fails.
        cur.close();
    }

    /**
     * API versions 0 and 1 load stocks one territory at a time (mode 1 territories); version 2 or
     * higher uses one getstocks call. Any other version counts as failure. In the loop, one failed
     * territory makes the result false but the others are still tried.
     */
    private boolean getStocksForAllTerritories() {
        boolean result = true;
        if (MainActivity.apiVersion == 0 | MainActivity.apiVersion == 1) {
            String command = "SELECT distinct sid FROM territory WHERE mode = 1";
            Cursor cur = getContentResolver().query(URIrawquery, null, command, null, null);
            if (cur.moveToFirst()) {
                int dataInd = cur.getColumnIndex("sid");
                do {
                    if (!getStocks(cur.getString(dataInd))) result = false;
                } while (cur.moveToNext());
            }
            cur.close();
        } else if (MainActivity.apiVersion >= 2) {
            result = goToWS("getstocks");
        } else {
            result = false;
        }
        return result;
    }

    private boolean getStocks(String territory) {
        String act = "getstocksforterritory";
        String tag = "code";
        String param = territory;

        boolean result = goToWS(act, tag, param);

        return result;
    }

    /**
     * Requests the debt report for each distinct mode 1 territory. All are tried; the result is
     * false if any one fails, and true if there are none.
     */
    private boolean getDebtForAllTerritories() {
        boolean result = true;
        String command = "SELECT distinct sid FROM territory WHERE mode = 1";
        Cursor cur = getContentResolver().query(URIrawquery, null, command, null, null);
        if (cur.moveToFirst()) {
            int dataInd = cur.getColumnIndex("sid");
            do {
                if (!getDebet(cur.getString(dataInd))) result = false;
            }
            while (cur.moveToNext());
        }
        cur.close();

        return result;
    }

    private boolean getDebet(String territory) {
        String act = "getdebtreportv5";
        String tag = "code";
        String param = territory;

        boolean result = goToWS(act, tag, param);

        return result;
    }

    /**
     * Exchange needs a non-blank inetserver0 setting and a network connection; the connection is
     * only checked when the setting is present.
     */
    private boolean checkParameters(Context context) {
        if (new MyPreferences().getString(context, "inetserver0").trim().length() == 0) return false;
        else {
            return new NetInfo().isOnline(context);
        }

    }

    /**
     * Upserts an order by docid: the vizits row with that docid is updated through
     * documents/<_id>, otherwise a new row is inserted. Only a JSONException returns false; a
     * non-numeric invoice, sum, stat or cons throws NumberFormatException to the caller.
     */
    private boolean insertOrder(JSONObject jOb) {
        Uri mURI = Uri.parse("content://com.provider.mobitrade/documents");
        String command = "SELECT _id FROM vizits WHERE docid = ?";
        Cursor cur;
        boolean result = true;
        int id = 0;
        try {
            cur = getContentResolver().query(URIrawquery, null, command, new String[]{jOb.getString("docid")}, null);
            LogUtil.log("resp1 New order");
            if (cur.moveToFirst()) {
                id = cur.getInt(cur.getColumnIndex("_id"));
            }
            cur.close();

            ContentValues cv = new ContentValues();
            cv.put("docid", jOb.getString("docid"));
            cv.put("promocode", jOb.getString("promocode"));
            // Orders from the server always get promozakaz 0.
            cv.put("promozakaz", 0);
            cv.put("checked", jOb.getString("promochecked"));
            cv.put("datazakaza", jOb.getString("datedelivery"));
            cv.put("tercode", jOb.getString("territory"));
            cv.put("retailcode", jOb.getString("clientcode"));
            cv.put("schetfactura", Integer.parseInt(jOb.getString("invoice")));
            cv.put("summazakaza", Double.parseDouble(jOb.getString("sum")));
            cv.put("nomerzakaza", jOb.getString("number"));
            cv.put("datein", jOb.getString("date"));
            cv.put("status", Integer.parseInt(jOb.getString("stat")));
            cv.put("osnzakaz", jOb.getString("masterid"));
            cv.put("pricecode", jOb.getString("top"));
            cv.put("cons", Integer.parseInt(jOb.getString("cons")));

            if (id == 0) getContentResolver().insert(mURI, cv);
            else {
                mURI = Uri.parse("content://com.provider.mobitrade/documents/" + id);
                getContentResolver().update(mURI, cv, null, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Upserts a sale by iddoc, as insertOrder does. Here result becomes true only after the write,
     * so any JSONException returns false.
     */
    private boolean insertSales(JSONObject jOb) {
        Uri mURI = Uri.parse("content://com.provider.mobitrade/saledocs");
        String command = "iddoc = ?";
        Cursor cur;
        boolean result = false;
        int id = 0;
        try {
            cur = getContentResolver().query(mURI, null, command, new String[]{jOb.getString("docid")}, null);
            LogUtil.log("resp1 111");
            if (cur.moveToFirst()) {
                id = cur.getInt(cur.getColumnIndex("_id"));
            }
            cur.close();
            ContentValues cv = new ContentValues();
            cv.put("rcode", jOb.getString("clientcode"));
            cv.put("tcode", jOb.getString("territory"));
            cv.put("iddoc", jOb.getString("docid"));
            String dd = new DateBuilder().convertFromWS(jOb.getString("date"));
            // The server date is converted and cut to the start of its day, which is what the date
            // comparison in checkOldSales works against.
            cv.put("datedoc", new DateBuilder().getBeginOfDay(dd));
            cv.put("pcode", jOb.getString("top"));
            cv.put("scode", jOb.getString("storiescode"));
            cv.put("osnzakaz", jOb.getString("promoheadid"));
            cv.put("orderdoc", jOb.getString("orderid"));
            cv.put("summadoc", Double.parseDouble(jOb.getString("sum")));
            cv.put("cons", Integer.parseInt(jOb.getString("cons")));
            cv.put("nomberdoc",jOb.getString("number"));
            cv.put("status", Integer.parseInt(jOb.getString("stat")));
            cv.put("backtype", Integer.parseInt(jOb.getString("backtype")));

            if (id == 0) getContentResolver().insert(mURI, cv);
            else {
                mURI = Uri.parse("content://com.provider.mobitrade/saledocs/" + id);
                getContentResolver().update(mURI, cv, null, null);
            }
            result = true;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * fmode selects what is uploaded: 0 and 1 send orders, 2 sends cash documents (PKO), 3 checks
     * old sales and then sends sales. Any other mode throws.
     */
    private void sendDataToOffice() {
        switch (MainActivity.fmode) {
            case 0:
            case 1:
                sendOrders(false);
                break;
            case 2:
                // выгружаем ПКО
                sendPKOs(false);
                break;
            case 3:
                int d = MainActivity.fmode;

                // Old sales are requested before local sales are sent.
                checkOldSales();
                sendSales(false);
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + MainActivity.fmode);
        }
    }

    /**
     * Non-promo orders are sent before promo orders; both groups need status 0 or 4 and targstatus
     * 1. A row with a null promo goes only into the first group.
     */
    private void sendOrders(boolean sendToOffice) {
        Cursor cur = getContentResolver().query(URIrawquery, null, "SELECT _id FROM vizits WHERE (status = 0 OR status = 4) AND targstatus = 1 AND (promo IS NULL OR promo = '')", null, null);

        if (cur.moveToFirst()) {
            int idInd = cur.getColumnIndex("_id");
            do {
                sendOrder(cur.getInt(idInd));
            } while (cur.moveToNext());
        }
        cur.close();

        cur = getContentResolver().query(URIrawquery, null, "SELECT _id FROM vizits WHERE (status = 0 OR status = 4) AND targstatus = 1 AND (promo IS NOT NULL AND promo <> '')", null, null);

        if (cur.moveToFirst()) {
            int idInd = cur.getColumnIndex("_id");
            do {
                sendOrder(cur.getInt(idInd));
            } while (cur.moveToNext());
        }
        cur.close();
    }

    private void sendPKOs(boolean sendToOffice) {
        // Null and 0 targstatus rows are both left out.
        Cursor cur = getContentResolver().query(URIrawquery, null, "SELECT _id FROM pko WHERE not targstatus is null  AND targstatus <> 0", null, null);

        if (cur.moveToFirst()) {
            int idInd = cur.getColumnIndex("_id");
            do {
                sendPKO(cur.getInt(idInd));
            } while (cur.moveToNext());
        }
        cur.close();
    }

    private void sendSales(boolean sendToOffice) {
        Cursor cur = getContentResolver().query(URIrawquery, null, "SELECT _id FROM saledocs WHERE targstatus <> 0 ", null, null);

        if (cur.moveToFirst()) {
            int idInd = cur.getColumnIndex("_id");
            do {
                sendSale(cur.getInt(idInd));
            } while (cur.moveToNext());
        }
        cur.close();
    }

    private void updateStock(String ourTerr) {
        Uri mURI;
        mURI = Uri.parse("content://com.provider.mobitrade/reserv");
        // Drops reserve rows whose order is no longer in status 0; ourTerr is not used.
        getContentResolver().delete(mURI, "not zakazcode in (SELECT _id FROM vizits WHERE vizits.status = 0)", null);
    }

    /**
     * Walks nomenclature groups under code depth first, sorted by name, and copies each one into
     * nomgroup with level = caller's level + 1. The all-zero sid is not copied but is still
     * descended into, and as a parent it is stored as "", which also marks the group as open. The
     * depth is bounded only by the data, so a cycle in parent links would recurse until the stack
     * overflows.
     */
    public void getIerarhy(String code, int level) {
        level++;
        sayStatus(getString(R.string.obnovleniyeiyerarkhii));
        Uri mURIT = Uri.parse("content://com.provider.mobitrade/nomenclature");
        Cursor cur = getContentResolver().query(mURIT, null, "parent = ? AND isgroup = 1", new String[]{code}, "name");
        cur.getCount();
        if (cur.moveToFirst()) {
            do {
                int nameInd = cur.getColumnIndex("name");
                int codeInd = cur.getColumnIndex("sid");
                String codeGr = cur.getString(codeInd);
                if (!codeGr.equals("00000000-0000-0000-0000-000000000000")) {
                    String pare = code;
                    if (pare.equals("00000000-0000-0000-0000-000000000000")) pare = "";
                    ContentValues cv = new ContentValues();
                    cv.put("sid", cur.getString(codeInd));
                    cv.put("code", cur.getString(codeInd));
                    cv.put("name", cur.getString(nameInd));
                    cv.put("parent", pare);
                    cv.put("uroven", level);
                    cv.put("havestock", 0);
                    if (pare.equals("")) cv.put("gruppaotkryta", 1);
                    else cv.put("gruppaotkryta", 0);
                    cv.put("ostatok", 0);
                    cv.put("rezerv", 0);
                    cv.put("price", 0);
                    cv.put("zakaz", 0);
                    cv.put("summa", 0);
                    mURIT = Uri.parse("content://com.provider.mobitrade/nomgroup");
                    getContentResolver().insert(mURIT, cv);
                }
                // The recursion runs for each child with the cursor still open; every level holds
                // its own cursor until it is finished.
                getIerarhy(cur.getString(codeInd), level);
            } while (cur.moveToNext());
        }
        cur.close();
    }

    private void getDataFromOffice() {

        // Progress counters for the long steps are cleared before any request, so stale values
        // from an earlier run are not shown.
        MainActivity.longOperPrices = 0;
        MainActivity.longOperStocks = 0;
        MainActivity.longOperGoods = 0;
        MainActivity.longOperRetails = 0;

        // The returned value is unused here.
        new MyPreferences().getBoolean(cont, "firsttime", true);
        // fmode 3000 skips the whole download.
        if (MainActivity.fmode != 3000) {
            if (new MTUtils().getSystemParameterBoolean(cont, "getdatawp")) {
                // With API version 2 or higher, an unfinished init (step 1) or archive load (step
                // 2) is requested before the main data; only one step runs per pass, and its
                // result is not checked.
                if (MainActivity.initComplete == false && MainActivity.apiVersion >= 2 || MainActivity.initArchive == false && MainActivity.apiVersion >= 2) {
                    if (MainActivity.initComplete == false) goToWS("init5","step","1");
                    else {
                        if (MainActivity.initArchive == false) goToWS("init5","step","2");
                    }
                    // on failure retry with smaller document limits
                    if (!goToWS("getdatawp", "doclimits", String.valueOf(getDocLimit()))) {
                        try {
                            TimeUnit.SECONDS.sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Storing the lowered limit before the retry means that even if the app
                        // stops now, the next run still starts at 100.
                        new MTUtils().setSystemParameter(cont, "lastdoclimit", 100);
                        new MTUtils().setSystemParameter(cont, "lastdoclimittime", new DateBuilder().getNow());
                        if (!goToWS("getdatawp", "doclimits", "100")) {
                            try {
                                TimeUnit.SECONDS.sleep(5);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            new MTUtils().setSystemParameter(cont, "lastdoclimit", 50);
                            new MTUtils().setSystemParameter(cont, "lastdoclimittime", new DateBuilder().getNow());
                            if (!goToWS("getdatawp", "doclimits", "50")) {
                                try {
                                    TimeUnit.SECONDS.sleep(5);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                new MTUtils().setSystemParameter(cont, "lastdoclimit", 10);
                                new MTUtils().setSystemParameter(cont, "lastdoclimittime", new DateBuilder().getNow());
                                if (!goToWS("getdatawp", "doclimits", "10")) {
                                    sayToast(getString(R.string.oshibkaservera));
                                    return;
                                }
                            }
                        }
                    }
                } else {
                    // Same fallback chain as the init branch, but without the init5 step.
                    if (!goToWS("getdatawp", "doclimits", String.valueOf(getDocLimit()))) {
                        try {
                            TimeUnit.SECONDS.sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        new MTUtils().setSystemParameter(cont, "lastdoclimit", 100);
                        new MTUtils().setSystemParameter(cont, "lastdoclimittime", new DateBuilder().getNow());
                        if (!goToWS("getdatawp", "doclimits", "100")) {
                            try {
                                TimeUnit.SECONDS.sleep(5);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            new MTUtils().setSystemParameter(cont, "lastdoclimit", 50);
                            new MTUtils().setSystemParameter(cont, "lastdoclimittime", new DateBuilder().getNow());
                            if (!goToWS("getdatawp", "doclimits", "50")) {
                                try {
                                    TimeUnit.SECONDS.sleep(5);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                new MTUtils().setSystemParameter(cont, "lastdoclimit", 10);
                                new MTUtils().setSystemParameter(cont, "lastdoclimittime", new DateBuilder().getNow());
                                if (!goToWS("getdatawp", "doclimits", "10")) {
                                    sayToast(getString(R.string.oshibkaservera));
                                    return;
                                }
                            }
                        }
                    }
                }
            } else {
                if (MainActivity.initComplete == false && MainActivity.apiVersion >= 2 || MainActivity.initArchive == false && MainActivity.apiVersion >= 2) {
                    if (MainActivity.initComplete == false) goToWS("init5","step","1");
                    else {
                        if (MainActivity.initArchive == false) goToWS("init5","step","2");
                    }
                    // Without getdatawp, getdata is tried up to three times, 5 seconds apart, with
                    // no document limit.
                    if (!goToWS("getdata")) {
                        try {
                            TimeUnit.SECONDS.sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (!goToWS("getdata")) {
                            try {
                                TimeUnit.SECONDS.sleep(5);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (!goToWS("getdata")) {
                                sayToast(getString(R.string.oshibkaservera));
                                return;
                            }
                        }
                    }
                } else {
                    if (!goToWS("getdata")) {
                        try {
                            TimeUnit.SECONDS.sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (!goToWS("getdata")) {
                            try {
                                TimeUnit.SECONDS.sleep(5);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (!goToWS("getdata")) {
                                sayToast(getString(R.string.oshibkaservera));
                                return;
                            }
                        }
                    }
                }
            }
            // Territories load in modes 1 and 4, before clients, which are loaded in every mode.
            if (MainActivity.fmode == 1 || MainActivity.fmode == 4) {
                if (!getTerritoryForUser()) {
                    sayToast(getString(R.string.oshibkaobmenaterritoryy));
                }
            }
            sayStatus(getString(R.string.zagruskaspravochnikapokupateli));

            // The flag is cleared before the first request and is checked afterwards; the do/while
            // keeps asking as long as it comes back true, so the flag works as a "more pages"
            // signal. A failed request clears it, which ends the loop instead of retrying forever.
            needUpdateClients = false;
            if (!goToWS("getclients")) {
                sayToast(getString(R.string.oshibkaobmenapokupateli));
            }
            if (needUpdateClients) {
                do {
                    needUpdateClients = false;
                    if (!goToWS("getclients")) {
                        sayToast(getString(R.string.oshibkaobmenapokupateli));
                        needUpdateClients = false;
                    }
                }
                while (needUpdateClients);
            }

            if (MainActivity.fmode == 1) {
                sayStatus(getString(R.string.zagruzkaspravochnikamarshruty));

                needUpdateClientsList = false;
                if (!goToWS("getclientslist")) {
                    sayToast(getString(R.string.oshibkaobmenamarshruty));
                }
                if (needUpdateClientsList) {
                    do {
                        needUpdateClientsList = false;
                        if (!goToWS("getclientslist")) {
                            sayToast(getString(R.string.oshibkaobmenamarshruty));
                            needUpdateClientsList = false;
                        }
                    } while (needUpdateClientsList);
                }
            }
            if (MainActivity.fmode == 1) {
                sayStatus(getString(R.string.zagruzkaspravochnikatovary));

                needUpdateNomenclature = false;
                if (!goToWS("getnomenclature")) {
                    sayToast(getString(R.string.oshibkaobmenatovary));
                }
                if (needUpdateNomenclature) {
                    do {
                        needUpdateNomenclature = false;
                        if (!goToWS("getnomenclature")) {
                            sayToast(getString(R.string.oshibkaobmenatovary));
                            needUpdateNomenclature = false;
                        }
                    } while (needUpdateNomenclature);
                }
            }

            if (MainActivity.fmode == 1) {
                sayStatus(getString(R.string.zagruzkaspravochnikaceny));

                needUpdatePrices = false;
                if (!goToWS("getprices")) {
                    sayToast(getString(R.string.oshibkaobmenaceny));
                }
                // Unlike clients, routes and goods, a failed request here leaves needUpdatePrices
                // unchanged, so the loop repeats for as long as the flag stays true.
                if (needUpdatePrices) {
                    do {
                        needUpdatePrices = false;
                        if (!goToWS("getprices")) {
                            sayToast(getString(R.string.oshibkaobmenaceny));
                        }
                    } while (needUpdatePrices);
                }
            }

            if (MainActivity.fmode == 2) {
                sayStatus(getString(R.string.zagruzkapko));

                // needUpdateCash is not cleared before this first request, so a true value left
                // over from an earlier run also starts the loop.
                if (!goToWS("cashgetdoc")) {
                    sayToast(getString(R.string.oshibkaobmenapko));
                }
                if (needUpdateCash) {
                    do {
                        needUpdateCash = false;
                        if (!goToWS("cashgetdoc")) {
                            sayToast(getString(R.string.oshibkaobmenapko));
                        }
                    } while (needUpdateCash);
                }
            }

            if (MainActivity.fmode == 1) {
                sayStatus(getString(R.string.zagruzkaostatkov2));

                needUpdateStocks = false;
                if (!getStocksForAllTerritories()) {
                    sayToast(getString(R.string.oshibkaobmenaostatki));
                }
                if (needUpdateStocks) {
                    do {
                        needUpdateStocks = false;
                        if (!getStocksForAllTerritories()) {
                            sayToast(getString(R.string.oshibkaobmenaostatki));
                        }
                    } while (needUpdateStocks);
                }
            }

            if (MainActivity.fmode == 3) {
                sayStatus(getString(R.string.zagruzkarealizacii));

                needUpdateSales = false;
                if (!goToWS("getsales", "docid", "")) {
                    sayToast(getString(R.string.oshibkaobmenarealizaciya));
                }
            }
            if (MainActivity.fmode == 1) {

                if (!goToWS("getspecdate")) {
                    sayToast(getString(R.string.oshibkaobmenadatydostavki));
                }
            }
            if (MainActivity.fmode == 1) {

                if (!goToWS("getpromo")) {
                    sayToast(getString(R.string.oshibkaobmenapromoakcii));
                }
            }
            sayStatus(getString(R.string.idetkontroldannykh));

            // The data check runs after every download step, even when some steps reported errors.
            checkDB();

            sayStatus("");
        }
    }

    /**
     * Returns the document limit for getdatawp: 200 normally, or the last lowered value (100, 50
     * or 10) until its window runs out.
     */
    private int getDocLimit() {
        int docLimit = new MTUtils().getSystemParameterInt(cont, "lastdoclimit");
        // A stored limit of 0 is treated as unset: it becomes the full limit of 200 with no
        // running window.
        if (docLimit == 0) {
            new MTUtils().setSystemParameter(cont, "lastdoclimit", 200);
            new MTUtils().setSystemParameter(cont, "lastdoclimittime", 0L);
            docLimit = 200;
        }
        // a lowered limit is reset to the full one once enough time has passed
        if (docLimit < 200) {
            long lastTime = new MTUtils().getSystemParameterLong(cont, "lastdoclimittime");
            // A stored time of 0 means no window has started yet, so the window starts now instead
            // of counting from zero and resetting at once.
            if (lastTime == 0) {
                lastTime = new DateBuilder().getNow();
                new MTUtils().setSystemParameter(cont, "lastdoclimittime", lastTime);
            }
            long now = new DateBuilder().getNow();
            // A lowered limit stays in force for more than 600 units of getNow() since it was set,
            // then returns to 200; the stored time is reset to 0 so the next lowering starts a
            // fresh window.
            if ((now - lastTime) > 600) {
                new MTUtils().setSystemParameter(cont, "lastdoclimit", 200);
                new MTUtils().setSystemParameter(cont, "lastdoclimittime", 0L);
                docLimit = 200;
            }
        }
        // The result never exceeds 200, even if a larger value was stored; for example, a stored
        // 500 is returned as 200.
        docLimit = Math.min(200, docLimit);
        return docLimit;
    }

    /**
     * Any exception from callWSIM is only logged, so the message check never stops the caller.
     */
    private void getMessage(){
        try {
            callWSIM();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
