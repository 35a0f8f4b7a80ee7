package com.priritix.mobitrade;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service that runs the database consistency check and fetches missing directory records through
 * goToWS requests.
 */
public class ExService extends Service {
    public final Uri URIrawquery;
    public boolean needUpdateIerarh = false;
    public Context cont;
    public String INFO_UPDATED = "com.priritix.mobitrade.INFO_UPDATED";

    /**
     * Consistency pass over the local database. For every table it finds references (territory,
     * price type, retail outlet, user, store, good) whose ids are missing from the matching
     * directory table, and requests those records by id. It also fills stock and price rows with
     * zeros and trims sale documents. Progress goes out as INFO_UPDATED broadcasts under
     * "infostatus", and an empty status is sent at the end.
     */
    private void checkDB() {

        Intent intent = new Intent(INFO_UPDATED);
        intent.putExtra("infostatus", getString(R.string.idetkontroldannykh));
        cont.sendBroadcast(intent);

        // Runs before the reference scans so that visits created here are included in the
        // territory, price and retail checks below.
        createVisitsFromOrders();

        ArrayList<String> ttp = new ArrayList<>();

        ArrayList<String> goods = new ArrayList<>();

        ArrayList<String> tps = new ArrayList<>();

        // In mode 1 the user's own territory is requested when no territory row has user equal to
        // the stored user code. A blank user code skips this request.
        if (MainActivity.fmode == 1) {
            MTUtils utils = new MTUtils();
            String my = utils.getSystemParameterStr(cont, "usercode").trim();
            if (my.length() > 0) {
                Uri raw = Uri.parse("content://com.provider.mobitrade/rawquery");
                Cursor cc = getContentResolver().query(raw, null, "SELECT * FROM territory WHERE user = ? ", new String[]{my}, null);
                // no territory known for the current user yet
                if (!cc.moveToFirst()) getTerritoryForUser();
                cc.close();
            }
        }


        Cursor p1 = getContentResolver().query(URIrawquery, null, "SELECT DISTINCT territory FROM saledocs WHERE territory not in (SELECT sid FROM territory)", null, null);
        if (p1.moveToFirst()) {
            int ct = p1.getColumnIndex("territory");
            do {

                intent.putExtra("infostatus", getString(R.string.kontrolspravochnikatp));
                cont.sendBroadcast(intent);

                // Only ids exactly as long as the 36-character GUID template (after trimming) are
                // requested, so empty or malformed references are never sent. Each missing
                // territory is requested on its own, one call per id.
                if (p1.getString(ct).trim().length() == "00000000-0000-0000-0000-000000000000".length()) {
                    goToWS("getterritorybyid", "id", p1.getString(ct));
                }
            } while (p1.moveToNext());
        }
        p1.close();

        Cursor p2 = getContentResolver().query(URIrawquery, null, "SELECT DISTINCT territory FROM pko WHERE territory not in (SELECT sid FROM territory)", null, null);
        if (p2.moveToFirst()) {
            int ct = p2.getColumnIndex("territory");
            do {

                intent.putExtra("infostatus", getString(R.string.zaguzkaspravochnikatp));
                cont.sendBroadcast(intent);

                if (p2.getString(ct).trim().length() == "00000000-0000-0000-0000-000000000000".length()) {
                    goToWS("getterritorybyid", "id", p2.getString(ct));
                }
            } while (p2.moveToNext());
        }
        p2.close();

        Cursor p3 = getContentResolver().query(URIrawquery, null, "SELECT DISTINCT territory FROM vizits WHERE territory not in (SELECT sid FROM territory)", null, null);
        if (p3.moveToFirst()) {
            int ct = p3.getColumnIndex("territory");
            do {

                intent.putExtra("infostatus", getString(R.string.zaguzkaspravochnikatp));
                cont.sendBroadcast(intent);

                if (p3.getString(ct).trim().length() == "00000000-0000-0000-0000-000000000000".length()) {
                    goToWS("getterritorybyid", "id", p3.getString(ct));
                }
            } while (p3.moveToNext());
        }
        p3.close();

        // Debts are scanned for missing territories only in mode 2.
        if (MainActivity.fmode == 2) {
            Cursor p4 = getContentResolver().query(URIrawquery, null, "SELECT DISTINCT territory FROM debts WHERE territory not in (SELECT sid FROM territory)", null, null);
            if (p4.moveToFirst()) {
                int ct = p4.getColumnIndex("territory");
                do {

                    intent.putExtra("infostatus", getString(R.string.zaguzkaspravochnikatp));
                    cont.sendBroadcast(intent);

                    if (p4.getString(ct).trim().length() == "00000000-0000-0000-0000-000000000000".length()) {
                        goToWS("getterritorybyid", "id", p4.getString(ct));
                    }
                } while (p4.moveToNext());
            }
            p4.close();
        }

        Uri raw = Uri.parse("content://com.provider.mobitrade/rawquery");
        ContentValues prz;
        // Links each visit that names a base order (osnzakaz) to the _id of the visit whose docid
        // equals that value. The promozakaz = 0 filter means each visit is linked at most once; a
        // visit whose base order is not found stays 0 and is retried on the next pass.
        Cursor ca=getContentResolver().query(raw, null, "SELECT * FROM vizits WHERE promozakaz = 0 and (osnzakaz not null and osnzakaz <> \'\')", null, null);
        if (ca.moveToFirst()){
            int id=ca.getColumnIndex("_id");
            do {
                Cursor cp=getContentResolver().query(raw, null, "SELECT * FROM vizits WHERE docid = ?", new String[]{ca.getString(ca.getColumnIndex("osnzakaz"))}, null);
                if (cp.moveToFirst()){
                    Uri ot = Uri.parse("content://com.provider.mobitrade/documents/"+ca.getInt(id));
                    prz=new ContentValues();
                    prz.put("promozakaz",cp.getInt(cp.getColumnIndex("_id")));
                    getContentResolver().update(ot, prz, null, null);
                }
                cp.close();
            } while (ca.moveToNext());
        }
        ca.close();

        Uri dd = Uri.parse("content://com.provider.mobitrade/territory");
        Cursor h = getContentResolver().query(dd, null, "code = ?", new String[]{MainActivity.terCode}, null);
        h.moveToFirst();
        h.close();

        Cursor pn1 = getContentResolver().query(URIrawquery, null, "SELECT DISTINCT gprice FROM territory WHERE gprice not in (SELECT sid FROM pricelist)", null, null);
        if (pn1.moveToFirst()) {
            int ct = pn1.getColumnIndex("gprice");
            do {
                ttp.add(pn1.getString(ct));
            } while (pn1.moveToNext());
        }
        pn1.close();

        Cursor pn2 = getContentResolver().query(URIrawquery, null, "SELECT DISTINCT price FROM vizits WHERE price not in (SELECT sid FROM pricelist)", null, null);
        if (pn2.moveToFirst()) {
            int ct = pn2.getColumnIndex("price");
            do {
                ttp.add(pn2.getString(ct));
            } while (pn2.moveToNext());
        }
        pn2.close();

        Cursor pn3 = getContentResolver().query(URIrawquery, null, "SELECT DISTINCT price FROM saledocs WHERE price not in (SELECT sid FROM pricelist)", null, null);
        if (pn3.moveToFirst()) {
            int ct = pn3.getColumnIndex("price");
            do {
                ttp.add(pn3.getString(ct));
            } while (pn3.moveToNext());
        }
        pn3.close();

        Cursor pn4 = getContentResolver().query(URIrawquery, null, "SELECT DISTINCT price FROM specprice WHERE price not in (SELECT sid FROM pricelist)", null, null);
        if (pn4.moveToFirst()) {
            int ct = pn4.getColumnIndex("price");
            do {
                ttp.add(pn4.getString(ct));
            } while (pn4.moveToNext());
        }
        pn4.close();

        Cursor c1 = getContentResolver().query(URIrawquery, null, "SELECT DISTINCT retail FROM pko WHERE retail not in (SELECT sid FROM retails)", null, null);

        if (c1.moveToFirst()) {
            int ct = c1.getColumnIndex("retail");
            do {
                tps.add(c1.getString(ct));
            } while (c1.moveToNext());
        }
        c1.close();

        // LIMIT caps how many unknown outlets one pass collects from retailmar. The rest surface
        // on later passes because the NOT IN test still matches them.
        Cursor pi=getContentResolver().query(URIrawquery, null, "SELECT DISTINCT retail FROM retailmar WHERE retail not in (SELECT sid FROM retails) LIMIT 300", null, null);
        if (pi.moveToFirst()) {
            int ct=pi.getColumnIndex("retail");
            do {
                tps.add(pi.getString(ct));
            } while (pi.moveToNext());
        }
        pi.close();

        Cursor c2 = getContentResolver().query(URIrawquery, null, "SELECT DISTINCT retail FROM debts WHERE retail not in (SELECT sid FROM retails)", null, null);
        if (c2.moveToFirst()) {
            int ct = c2.getColumnIndex("retail");
            do {
                tps.add(c2.getString(ct));
            } while (c2.moveToNext());
        }
        c2.close();

        Cursor rn1=getContentResolver().query(URIrawquery, null, "SELECT DISTINCT retail FROM vizits WHERE retail not in (SELECT sid FROM retails)", null, null);
        if (rn1.moveToFirst()) {
            int ct=rn1.getColumnIndex("retail");
            do {
                tps.add(rn1.getString(ct));
            } while (rn1.moveToNext());
        }
        rn1.close();

        Cursor rn2=getContentResolver().query(URIrawquery, null, "SELECT DISTINCT retail FROM saledocs WHERE retail not in (SELECT sid FROM retails)", null, null);
        if (rn2.moveToFirst()) {
            int ct=rn2.getColumnIndex("retail");
            do {
                tps.add(rn2.getString(ct));
            } while (rn2.moveToNext());
        }
        rn2.close();

        Cursor rn3 = getContentResolver().query(URIrawquery, null, "SELECT DISTINCT parent FROM retails WHERE parent not in (SELECT sid FROM retails)", null, null);
        if (rn3.moveToFirst()) {
            int ct = rn3.getColumnIndex("parent");
            do {
                String p = rn3.getString(ct);
                // Empty parent ids mark top-level outlets and are not requested.
                if (!p.equals("")) tps.add(p);
            } while (rn3.moveToNext());
        }
        rn3.close();

        Cursor u1 = getContentResolver().query(URIrawquery, null, "SELECT DISTINCT user FROM debts WHERE user not in (SELECT sid FROM users)", null, null);
        if (u1.moveToFirst()) {
            do {
                intent.putExtra("infostatus", getString(R.string.zagruzkaspravochnikafizlica));
                cont.sendBroadcast(intent);
                getUserByCode(u1.getString(u1.getColumnIndex("user")));
            } while (u1.moveToNext());
        }
        u1.close();

        Cursor b1=getContentResolver().query(URIrawquery, null, "SELECT DISTINCT store FROM saledocs WHERE store not in (SELECT sid FROM stores)", null, null);
        if (b1.moveToFirst()) {
            do {
                intent.putExtra("infostatus", getString(R.string.zagruzkaspravochnikasklady));
                cont.sendBroadcast(intent);
                getStoreByCode(b1.getString(b1.getColumnIndex("store")));
            } while (b1.moveToNext());
        }
        b1.close();

        Cursor b2=getContentResolver().query(URIrawquery, null, "SELECT DISTINCT store FROM territory WHERE store not in (SELECT sid FROM stores)", null, null);
        if (b2.moveToFirst()) {
            do {
                intent.putExtra("infostatus", getString(R.string.zagruzkaspravochnikasklady));
                cont.sendBroadcast(intent);
                getStoreByCode(b2.getString(b2.getColumnIndex("store")));
            } while (b2.moveToNext());
        }
        b2.close();

        // Goods are capped at 200 per source table per pass for the same reason as the retail
        // limit.
        Cursor g1=getContentResolver().query(URIrawquery, null, "SELECT DISTINCT good FROM ostatki WHERE good not in (SELECT sid FROM nomenclature) LIMIT 200", null, null);
        if (g1.moveToFirst()) {
            int ct=g1.getColumnIndex("good");
            do {
                goods.add(g1.getString(ct));
            } while (g1.moveToNext());
        }
        g1.close();


        Cursor g2=getContentResolver().query(URIrawquery, null, "SELECT DISTINCT good FROM zakaz WHERE good not in (SELECT sid FROM nomenclature) LIMIT 200", null, null);
        if (g2.moveToFirst()) {
            int ct=g2.getColumnIndex("good");
            do {
                goods.add(g2.getString(ct));
            } while (g2.moveToNext());
        }
        g2.close();

        // Missing parent groups of goods are also requested, so the goods hierarchy can be
        // completed. Empty parents are excluded in SQL.
        Cursor g3=getContentResolver().query(URIrawquery, null, "SELECT DISTINCT parent FROM nomenclature WHERE parent not in (SELECT sid FROM nomenclature) AND parent <> ''", null, null);
        if (g3.moveToFirst()) {
            int ct=g3.getColumnIndex("parent");
            do {
                goods.add(g3.getString(ct));
            } while (g3.moveToNext());
        }
        g3.close();

        Cursor pt=getContentResolver().query(URIrawquery, null, "SELECT DISTINCT sid FROM nomenclature WHERE sid not in (SELECT good FROM ostatki)", null, null);
        ArrayList<String> gd=new ArrayList<>();
        if (pt.moveToFirst()) {
            int ct=pt.getColumnIndex("sid");
            do {
                gd.add(pt.getString(ct));
            } while (pt.moveToNext());
        }
        pt.close();
        Uri st = Uri.parse("content://com.provider.mobitrade/sklad");
        Cursor prs = getContentResolver().query(st, null, null, null, null);
        ArrayList<String> ttx=new ArrayList<>();
        if (prs.moveToFirst()) {
            int ct=prs.getColumnIndex("sid");
            do {
                ttx.add(prs.getString(ct));
            } while (prs.moveToNext());
        }
        prs.close();
        // zero stock rows for goods that have no stock record in any store
        for (int i=0;i<gd.size();i++) for (int j=0;j<ttx.size();j++){
            ContentValues ost = new ContentValues();
            Uri te = Uri.parse("content://com.provider.mobitrade/ostatki");
            ost.put("good", gd.get(i));
            ost.put("store", ttx.get(j));
            ost.put("ostatok", Double.parseDouble("0"));
            ost.put("reserv", 0);
            getContentResolver().insert(te, ost);
        }

        if (tps.size() > 0) {
            JSONArray j = new JSONArray();
            // Outlet ids are collected only if they are 36 characters after trimming. Once the
            // list index passes 100, a follow-up CheckDB is queued and collection stops. The ids
            // gathered so far are still sent below, and the rest are picked up by the queued run.
            for (int i = 0; i < tps.size(); i++) if (tps.get(i).trim().length() == 36) {
                JSONObject jo = new JSONObject();
                try {
                    jo.put("code", tps.get(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                j.put(jo);
                // The test uses the list index, not the count of ids added. Skipped short ids
                // therefore still count toward the cut-off.
                if (i > 100) {
                    RunExchange ex = new RunExchange();
                    ex.addQuenie(cont, "", "CheckDB", MainActivity.terCode, 0, 0, 0, "", "");
                    break;
                }
            }
            JSONObject jo = new JSONObject();
            try {

                intent.putExtra("infostatus", getString(R.string.zagruzkaspravochnikapokupateli2));
                cont.sendBroadcast(intent);

                jo.put("reqclients", j);
                getClientByID(jo.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (goods.size() > 0) {
            JSONArray j = new JSONArray();
            // Unlike outlets and price types, goods ids are not filtered by length before sending.
            for (int i = 0; i < goods.size(); i++) {
                JSONObject jo = new JSONObject();
                try {
                    jo.put("code", goods.get(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                j.put(jo);
                if (i > 100) {
                    RunExchange ex = new RunExchange();
                    ex.addQuenie(cont, "", "CheckDB", MainActivity.terCode, 0, 0, 0, "", "");
                    break;
                }
            }
            JSONObject jo = new JSONObject();
            try {

                intent.putExtra("infostatus", getString(R.string.zagruzkaspravochnikatovary2));
                cont.sendBroadcast(intent);

                jo.put("reqnomenclature", j);
                getNomenclatureByID(jo.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (ttp.size() > 0) {
            JSONArray j = new JSONArray();
            // This length test is on the untrimmed value, unlike the outlet filter, so padded ids
            // are skipped here.
            for (int i = 0; i < ttp.size(); i++) if (ttp.get(i).length() == "00000000-0000-0000-0000-000000000000".length()) {
                JSONObject jo = new JSONObject();
                try {
                    jo.put("code", ttp.get(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                j.put(jo);
                if (i > 100) {
                    RunExchange ex = new RunExchange();
                    ex.addQuenie(cont, "", "CheckDB", MainActivity.terCode, 0, 0, 0, "", "");
                    break;
                }
            }
            JSONObject jo = new JSONObject();
            try {
                jo.put("reqpricelist", j);
                getPriceTypeByCode(jo.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        LogUtil.log("zpc Start test");
        Uri tp = Uri.parse("content://com.provider.mobitrade/price");
        // For each price type other than the all-zero id, adds a zero price row for every good
        // that has no price under that type. acreate = 1 marks these rows as auto-created
        // placeholders whose real value still has to be fetched.
        Cursor tptest = getContentResolver().query(URIrawquery, null, "SELECT sid FROM pricelist WHERE sid <> ?", new String[]{"00000000-0000-0000-0000-000000000000"}, null);
        if (tptest.moveToFirst()) {
            int ctp = tptest.getColumnIndex("sid");
            do {
                LogUtil.log("zpc " + tptest.getString(ctp));
                Cursor tpn = getContentResolver().query(URIrawquery, null, "SELECT sid FROM nomenclature WHERE not sid in (SELECT good FROM price WHERE price = ?) AND sid <> ?", new String[]{tptest.getString(ctp), "00000000-0000-0000-0000-000000000000"}, null);
                if (tpn.moveToFirst()) {
                    int cn = tpn.getColumnIndex("sid");
                    do {
                        LogUtil.log("zpc nom " + tpn.getString(cn));
                        ContentValues trs = new ContentValues();
                        trs.put("price", tptest.getString(ctp));
                        trs.put("good", tpn.getString(cn));
                        trs.put("value", 0.0);
                        trs.put("acreate", 1);
                        getContentResolver().insert(tp, trs);
                    } while (tpn.moveToNext());
                }
                tpn.close();
            } while (tptest.moveToNext());
        }
        tptest.close();

        // acreate holds 1 for a fresh placeholder, or the Unix second when its price was last
        // requested. Rows with a value between 0 and one minute ago are requested again. Example:
        // at timestamp 1000, actual is 940. A placeholder with 1 is selected, one stamped 990 is
        // not, and one stamped 900 is selected again.
        Calendar cq = Calendar.getInstance(TimeZone.getDefault());
        long timestamp = cq.getTimeInMillis() / 1000L;
        cq.add(Calendar.MINUTE, -1);
        long actual = cq.getTimeInMillis() / 1000L;
        // At most 500 price rows are requested per pass. The CheckDB queued below handles the
        // remainder.
        String pricesearch = "SELECT price,good FROM price WHERE acreate > 0 AND acreate < " + actual + " LIMIT 500";

        Cursor cr = getContentResolver().query(URIrawquery, null, pricesearch, null, null);
        if (cr.moveToFirst()) {
            int ci = cr.getColumnIndex("price");
            int cj = cr.getColumnIndex("good");

            JSONArray j = new JSONArray();

            do {
                String s = cr.getString(ci) + ":" + cr.getString(cj);
                // Only pairs where both ids are GUID-length are sent, 36 + 1 + 36 = 73 characters.
                // Shorter pairs are neither stamped nor requested, so they are selected again on
                // every pass.
                if (s.length() == "00000000-0000-0000-0000-000000000000".length() + 1 + "00000000-0000-0000-0000-000000000000".length()) {
                    ContentValues cv = new ContentValues();
                    // Stamping with the current second before the request keeps the same pair from
                    // being asked for again within the next minute.
                    cv.put("acreate", timestamp);
                    getContentResolver().update(tp, cv, "price = ? AND good = ?", new String[]{cr.getString(ci), cr.getString(cj)});
                    JSONObject jo = new JSONObject();
                    try {
                        jo.put("code", s);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    j.put(jo);
                }
            } while (cr.moveToNext());
            // Whenever any candidate price rows exist, another CheckDB is queued, even if none
            // passed the length test.
            RunExchange ex = new RunExchange();
            ex.addQuenie(cont, "", "CheckDB", MainActivity.terCode, 0, 0, 0, "", "");

            JSONObject jo = new JSONObject();
            try {

                intent.putExtra("infostatus", getString(R.string.zaguzkaspravochnikaceny));
                cont.sendBroadcast(intent);

                jo.put("reqprice", j);
                getPriceByCode(jo.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cr.close();


        // Rebuilds the goods group table. "Begin" and "Comit" are sent as raw queries to bracket
        // the rebuild. Any failure from either is ignored, so the delete and the reload run even
        // without them. The hierarchy is reloaded starting from the all-zero root id at level 0.
        if (needUpdateIerarh) {
            try {
                Cursor com1=getContentResolver().query(URIrawquery, null, "Begin", null, null);
                if (com1!=null) com1.close();
            } catch (Exception ec){}
            Uri ap=Uri.parse("content://com.provider.mobitrade/nomgroup");
            getContentResolver().delete(ap, null, null);
            String zero = "00000000-0000-0000-0000-000000000000";
            getIerarhy(zero, 0);
            try {
                Cursor com2=getContentResolver().query(URIrawquery, null, "Comit", null, null);
                if (com2!=null) com2.close();
            } catch (Exception ec){}
        }

        String today=new DateBuilder().getNowDateOnly();
        today=today.substring(0,8);
        Uri po=Uri.parse("content://com.provider.mobitrade/saledocs");
        // Removes sale documents with status other than 2 whose document date and nonzero
        // modification date are both earlier than now. Documents never modified (moddate 0) are
        // kept.
        getContentResolver().delete(po, "status <> 2 AND datedoc < " + new DateBuilder().getNowDate() + " AND moddate <> 0 AND moddate <"+new DateBuilder().getNowDate(), null);

        MTUtils mtUtils = new MTUtils();
        String myuser=mtUtils.getSystemParameterStr(cont,"usercode");
        // Removes sale documents whose store is not listed in stores for the current user code.
        // The delete is issued through the raw query URI rather than a delete call.
        getContentResolver().query(MainActivity.URIrawquery,null, "DELETE FROM saledocs WHERE not store in (SELECT sid FROM stores WHERE user = ?)", new String[]{myuser},null);

        intent.putExtra("infostatus", "");
        cont.sendBroadcast(intent);
    }

    /**
     * The argument is a JSON object holding a reqclients array of {"code": id} entries, not a
     * single id.
     */
    private void getClientByID(String a){
        goToWS("getclientbyid", "id", a);
    }

    private boolean getTerritoryForUser(){
        return goToWS("getterritoryforuser");
    }

    private void getStoreByCode(String a){
        goToWS("getstorebyid", "id", a);
    }

    private void getUserByCode(String a){
        goToWS("getuserbyid", "id", a);
    }

    /**
     * The argument is a JSON object with a reqnomenclature array, built the same way as the client
     * request.
     */
    private void getNomenclatureByID(String a){
        goToWS("getnomenclaturebyid", "id", a);
    }

    /**
     * The argument is a JSON object with a reqpricelist array and is passed under the "code"
     * parameter.
     */
    private void getPriceTypeByCode(String a){
        goToWS("gettp", "code", a);
    }

    /**
     * The argument is a JSON object with a reqprice array whose codes have the form "price:good".
     */
    private void getPriceByCode(String a){
        goToWS("getprice", "code", a);
    }

}
