/*
 * Reads and writes retail-outlet data through the app's content provider, and each static method
 * opens its own cursor and closes it before returning. insertRetail adds or updates one kontragent
 * row keyed by sid. getDayPlanVisits and RetailInRoute work out the weekday of a given date and
 * match it against the dayN columns of retailmar, the route plan. getDayPlanVisits also joins
 * vizits to count planned, visited and off-plan retailers.
 */
package com.priritix.mobitrade;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

public class Retails {
   /**
    * Upserts one kontragent row keyed by sid: the lookup on sid decides between insert and update,
    * and if several rows share that sid, all of them are updated. retailname must be non-null,
    * because toLowerCase is called on it to fill namelc alongside name.
    */
   static public void insertRetail(Context context, String retailcode, String retailname, String retailaddress, String retailparent, int retailisgroup, int retailvirtual, String retailreq, String retailsid,String retailposition,String retailcomment,String retailcategory) {
        Cursor cursor;

        Uri uri = Uri.parse("content://com.provider.mobitrade/kontragent");
        cursor = context.getContentResolver().query(uri, null, "sid = ?", new String[]{retailsid}, null);
        ContentValues values = new ContentValues();
        values.put("sid", retailsid);
        values.put("code", retailcode);
        values.put("name", retailname);
        values.put("namelc", retailname.toLowerCase());
        values.put("addres", retailaddress);
        values.put("parent", retailparent);
        values.put("isgroup", retailisgroup);
        values.put("regnom",retailreq);
        values.put("virtual",0);
        values.put("position",retailposition);
       values.put("category",retailcategory);
        values.put("comment",retailcomment);
        if (cursor.getCount() == 0) {
            context.getContentResolver().insert(uri, values);
        } else {
            context.getContentResolver().update(uri, values, "sid = ?", new String[]{retailsid});
        }
        cursor.close();
    }

    static public ArrayList<OrderInfo> getPreOrder(Context context,String retail,String territory,long docdate) {
        ArrayList<OrderInfo> array_data = new ArrayList<OrderInfo>();

        Cursor cursor;
        String query;

        query = "Select vizits.* " + "From vizits AS vizits " + "WHERE vizits.retail = ? AND vizits.territory = ? AND vizits.datazakaza < '"+String.valueOf(docdate)+"'";

        cursor = context.getContentResolver().query(MainActivity.URIrawquery, null, query, new String[]{retail,territory}, null);
        if (cursor.moveToFirst()) {
            int colID = cursor.getColumnIndex("docid");
            int colNom = cursor.getColumnIndex("nomerzakaza");
            int colDate = cursor.getColumnIndex("datazakaza");
            int colDelDate = cursor.getColumnIndex("delivdate");
            int colStatus = cursor.getColumnIndex("status");
            int coldStatus = cursor.getColumnIndex("delivstatus");

            do {
            } while (cursor.moveToNext());
        }
        cursor.close();

        return array_data;
    }

    /**
     * Returns three counts of distinct retailers for the territory on the weekday of mestodate.
     * Index 0 counts retailers planned in retailmar for that day. Index 1 counts planned retailers
     * with a vizits row at or after mestodate whose osnzakaz matches the fixed value passed. Index
     * 2 counts such visited retailers outside the day's plan. GROUP BY retail makes getCount count
     * retailers rather than rows.
     */
    static public int[] getDayPlanVisits(Context context,String territory,long mestodate){
        Cursor cursor;
        String query;
        String numday;

        int[] result = {0,0,0};

        // The weekday number is spliced into the column name, so DateBuilder.dayOfWeek must return
        // an N for which retailmar has a dayN column; for example, 3 yields the condition day3 >
        // 0.
        numday = String.valueOf(new DateBuilder().dayOfWeek(mestodate));
        query = "SELECT retail FROM vizits "+
                "WHERE territory = ? AND osnzakaz = ? AND datein >= ? AND retail in (SELECT retail FROM retailmar WHERE territory = ? AND day"+numday+" > 0 GROUP BY retail) "+
                "GROUP BY retail";
        // Arguments bind in this order: territory, the osnzakaz value, mestodate as text for the
        // datein lower bound, then territory again for the subquery.
        cursor = context.getContentResolver().query(MainActivity.URIrawquery, null, query, new String[]{territory,"00000000-0000-0000-0000-000000000000",String.valueOf(mestodate),territory}, null);
        result[1] = cursor.getCount();
        cursor.close();

        query = "SELECT retail FROM retailmar "+
                "WHERE territory = ? AND day"+numday+" > 0 "+
                "GROUP BY retail";
        cursor = context.getContentResolver().query(MainActivity.URIrawquery, null, query, new String[]{territory}, null);
        result[0] = cursor.getCount();
        cursor.close();

        // The same query as for index 1, except the subquery is negated, so it counts visited
        // retailers that are not in the day's plan.
        query = "SELECT retail FROM vizits "+
                "WHERE territory = ? AND osnzakaz = ? AND datein >= ? AND NOT retail in (SELECT retail FROM retailmar WHERE territory = ? AND day"+numday+" > 0 GROUP BY retail) "+
                "GROUP BY retail";
        cursor = context.getContentResolver().query(MainActivity.URIrawquery, null, query, new String[]{territory,"00000000-0000-0000-0000-000000000000",String.valueOf(mestodate),territory}, null);
        result[2] = cursor.getCount();
        cursor.close();

        return result;
    }

    /**
     * Answers "1" when the retailer is scheduled in retailmar for this territory on docDate's
     * weekday (its dayN column is above zero), and "0" otherwise. The flag is returned as a
     * string, not a boolean.
     */
    static public String RetailInRoute(Context context,String territoryCode,String retailCode,long docDate){
        Cursor cursor;
        String query;
        String numday;

        String result;

        numday = String.valueOf(new DateBuilder().dayOfWeek(docDate));
        query = "SELECT retail FROM retailmar "+
                "WHERE territory = ? AND retail = ? AND day"+numday+" > 0";
        cursor = context.getContentResolver().query(MainActivity.URIrawquery, null, query, new String[]{territoryCode,retailCode}, null);
        if(cursor.getCount() > 0){
            result="1";
        }else{
            result="0";
        }
        cursor.close();

        return result;
    }
}
