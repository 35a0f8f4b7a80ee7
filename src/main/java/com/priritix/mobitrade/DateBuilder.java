/*
 * Converts between three time forms used across the app: Unix epoch seconds held in a long,
 * java.util.Calendar, and 12-character strings of year, month, day, hour and minute digits. It
 * also formats dotted dates, times, and Russian month and weekday names for display. Every
 * conversion uses the device's default time zone, so the same seconds value can give a different
 * string on a device set to another zone. getDate and getDateList also read the specdate table
 * through the app's content provider, passing a whole SQL statement as the selection string. The
 * class keeps no fields, so each method stands alone and can be called in any order.
 */
package com.priritix.mobitrade;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class DateBuilder {

    // get 0:0:0 of date that store @dateneed
    public long getDate(Context context){
        // Starts from today's local midnight; this value both keys the query and is the base for
        // the fallback when no row matches.
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // Truncating to whole seconds matches the seconds stored in the datenow column, so the
        // equality test only finds rows written for exactly today's midnight.
        long datenow = calendar.getTimeInMillis(); datenow /= 1000;            // to seconds

        Uri CONTENT_URI = Uri.parse("content://com.provider.mobitrade/rawquery");
        // The rawquery path receives the full statement as the selection; only today's rows with
        // prioritet 1 count, and ORDER BY puts the earliest dateneed first.
        String sqlArgs = "SELECT * FROM specdate WHERE datenow = " + String.valueOf(datenow) + " and prioritet = 1 ORDER BY dateneed";

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(CONTENT_URI, null, sqlArgs, null, null);

        // moveToFirst is false on an empty result, which sends control to the fallback branch.
        if (cursor.moveToFirst()) {
            int dateneedIndex = cursor.getColumnIndex("dateneed");

            long dateneed = cursor.getLong(dateneedIndex);

            // With a matching row the result is that row's dateneed, converted to milliseconds and
            // back, so the return value equals the stored seconds.
            calendar.setTimeInMillis(dateneed * 1000);
        }
        else {
            // Without a row the calendar still holds today's midnight, so this yields tomorrow's
            // midnight.
            calendar.add(Calendar.DAY_OF_MONTH, 1);

            // Calendar numbers Sunday as 1, so a next day that falls on Sunday is pushed on to
            // Monday; Saturday is kept.
            if(calendar.get(Calendar.DAY_OF_WEEK)==1){
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        cursor.close();

        long retval = calendar.getTimeInMillis();

        retval /= 1000;            // to seconds

        return retval;
    }

    // list of dates stored in @dateneed, or the next 9 days when none are stored
    public ArrayList<Long> getDateList(Context context){
        ArrayList<Long> retval = new ArrayList<Long>();

        // Today's midnight in seconds is the lower bound: rows whose datenow is today or later are
        // listed.
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        long datenow = calendar.getTimeInMillis(); datenow /= 1000;            // to seconds

        Uri CONTENT_URI = Uri.parse("content://com.provider.mobitrade/rawquery");
        String sqlArgs = "SELECT * FROM specdate WHERE datenow >= " + String.valueOf(datenow) + " ORDER BY dateneed";

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(CONTENT_URI, null, sqlArgs, null, null);

        if (cursor.moveToFirst()) {
            int dateneedIndex = cursor.getColumnIndex("dateneed");

            // Rows arrive sorted by dateneed and the contains check drops repeats, so the list
            // stays ascending with each date once; contains compares Long values with equals, so
            // equal numbers match even as separate objects.
            do{
                long dateneed = cursor.getLong(dateneedIndex);

                if(!retval.contains(dateneed))
                    retval.add(dateneed);
            }while (cursor.moveToNext());
        }
        else {
            // Fallback: nine consecutive local midnights in seconds, starting with today.
            Calendar cal = Calendar.getInstance(TimeZone.getDefault());

            for (int i=0;i<9;i++){
                // The time fields are zeroed on every pass so each stored value is a midnight;
                // adding a day keeps the wall-clock time.
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);

                retval.add(cal.getTimeInMillis()/1000);
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        cursor.close();


        return retval;
    }

    /**
     * Returns the current local time as "yyyy.MM.dd HH:mm", with every field after the year
     * zero-padded to two digits. Calendar months are 0-based, hence the +1.
     */
    public String getMoment(){

        Calendar c = Calendar.getInstance();

        String rightDate = Integer.toString(c.get(Calendar.YEAR)) + ".";

        int mon = c.get(Calendar.MONTH) + 1;
        if (mon < 10)
            rightDate = rightDate + "0" + Integer.toString(mon) + ".";
        else
            rightDate = rightDate + Integer.toString(mon) + ".";

        int d = c.get(Calendar.DAY_OF_MONTH);
        if (d < 10)
            rightDate = rightDate + "0" + Integer.toString(d) + " ";
        else
            rightDate = rightDate + Integer.toString(d) + " ";

        d = c.get(Calendar.HOUR_OF_DAY);
        if (d < 10)
            rightDate = rightDate + "0" + Integer.toString(d) + ":";
        else
            rightDate = rightDate + Integer.toString(d) + ":";

        d = c.get(Calendar.MINUTE);
        if (d < 10)
            rightDate = rightDate + "0" + Integer.toString(d);
        else
            rightDate = rightDate + Integer.toString(d);
        return rightDate;
    }

    /**
     * Current instant as epoch seconds; the time zone does not change this value, only the fields
     * read from a calendar.
     */
    public long getNow(){
        long now = Calendar.getInstance(TimeZone.getDefault()).getTimeInMillis(); now /= 1000;            // to seconds
        return now;
    }

    /**
     * Builds the 12-digit year-month-day-hour-minute string for the moment ms milliseconds before
     * now, the same layout stringToLong parses. For example ms of 3600000 gives the string for one
     * hour earlier, and a negative ms moves forward.
     */
    public String getNowMinusMS(long ms){
        Calendar c = Calendar.getInstance();
        long millis = c.getTimeInMillis();
        millis -= ms;
        c.setTimeInMillis(millis);
        String rightDate = "";

        rightDate = rightDate + Integer.toString(c.get(Calendar.YEAR));

        int mon = c.get(Calendar.MONTH) + 1;
        if (mon < 10)
            rightDate = rightDate + "0" + Integer.toString(mon);
        else
            rightDate = rightDate + Integer.toString(mon);

        int d = c.get(Calendar.DAY_OF_MONTH);
        if (d < 10)
            rightDate = rightDate + "0" + Integer.toString(d);
        else
            rightDate = rightDate + Integer.toString(d);

        d = c.get(Calendar.HOUR_OF_DAY);
        if (d < 10)
            rightDate = rightDate + "0" + Integer.toString(d);
        else
            rightDate = rightDate + Integer.toString(d);

        d = c.get(Calendar.MINUTE);
        if (d < 10)
            rightDate = rightDate + "0" + Integer.toString(d);
        else
            rightDate = rightDate + Integer.toString(d);
        return rightDate;
    }

    /**
     * Formats epoch seconds as "dd.MM.yyyy" in the default zone; the seconds are multiplied by
     * 1000 because Calendar works in milliseconds.
     */
    public String getReadable(long dateSeconds){
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTimeInMillis(dateSeconds * 1000);

        String retval = "";

        if(calendar.get(Calendar.DAY_OF_MONTH) > 9)
            retval = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) + ".";
        else
            retval = "0" + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) + ".";

        // MONTH is 0-based, so a value above 8 (indices 9 to 11) is already two digits after
        // adding 1, while lower values get a leading zero; index 2 gives "03".
        if(calendar.get(Calendar.MONTH) > 8)
            retval = retval + String.valueOf(calendar.get(Calendar.MONTH) + 1) + ".";
        else
            retval = retval + "0" + String.valueOf(calendar.get(Calendar.MONTH) + 1) + ".";

        retval = retval + String.valueOf(calendar.get(Calendar.YEAR));

        return retval;
    }

    /**
     * Gives the same "dd.MM.yyyy" output as the seconds overload, but reads the given calendar in
     * its own time zone and does not change it.
     */
    public String getReadable(Calendar dateTime){
        String retval = "";

        if(dateTime.get(Calendar.DAY_OF_MONTH) > 9)
            retval = String.valueOf(dateTime.get(Calendar.DAY_OF_MONTH)) + ".";
        else
            retval = "0" + String.valueOf(dateTime.get(Calendar.DAY_OF_MONTH)) + ".";

        if(dateTime.get(Calendar.MONTH) > 8)
            retval = retval + String.valueOf(dateTime.get(Calendar.MONTH) + 1) + ".";
        else
            retval = retval + "0" + String.valueOf(dateTime.get(Calendar.MONTH) + 1) + ".";

        retval = retval + String.valueOf(dateTime.get(Calendar.YEAR));

        return retval;
    }

    /**
     * Formats the calendar's hour and minute as "HH:mm" on the 24-hour clock, with zero padding.
     */
    public String getReadableTime(Calendar dateTime){
        String retval = "";

        if(dateTime.get(Calendar.HOUR_OF_DAY) > 9)
            retval = String.valueOf(dateTime.get(Calendar.HOUR_OF_DAY)) + ":";
        else
            retval = "0" + String.valueOf(dateTime.get(Calendar.HOUR_OF_DAY)) + ":";

        if(dateTime.get(Calendar.MINUTE) > 9)
            retval = retval + String.valueOf(dateTime.get(Calendar.MINUTE));
        else
            retval = retval + "0" + String.valueOf(dateTime.get(Calendar.MINUTE));

        return retval;
    }

    /**
     * Seconds variant of the "HH:mm" formatter, read in the default zone.
     */
    public String getReadableTime(long dateTimeSeconds){
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTimeInMillis(dateTimeSeconds * 1000);

        String retval = "";

        if(calendar.get(Calendar.HOUR_OF_DAY) > 9)
            retval = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)) + ":";
        else
            retval = "0" + String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)) + ":";

        if(calendar.get(Calendar.MINUTE) > 9)
            retval = retval + String.valueOf(calendar.get(Calendar.MINUTE));
        else
            retval = retval + "0" + String.valueOf(calendar.get(Calendar.MINUTE));

        return retval;
    }

    /**
     * Combines the date and time formatting into "dd.MM.yyyy HH:mm" for epoch seconds.
     */
    public String getReadableDateTime(long dateTimeSeconds){
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTimeInMillis(dateTimeSeconds * 1000);

        String retval = "";

        if(calendar.get(Calendar.DAY_OF_MONTH) > 9)
            retval = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) + ".";
        else
            retval = "0" + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) + ".";

        if(calendar.get(Calendar.MONTH) > 8)
            retval = retval + String.valueOf(calendar.get(Calendar.MONTH) + 1) + ".";
        else
            retval = retval + "0" + String.valueOf(calendar.get(Calendar.MONTH) + 1) + ".";

        retval = retval + String.valueOf(calendar.get(Calendar.YEAR)) + " ";

        if(calendar.get(Calendar.HOUR_OF_DAY) > 9)
            retval = retval + String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)) + ":";
        else
            retval = retval + "0" + String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)) + ":";

        if(calendar.get(Calendar.MINUTE) > 9)
            retval = retval + String.valueOf(calendar.get(Calendar.MINUTE));
        else
            retval = retval + "0" + String.valueOf(calendar.get(Calendar.MINUTE));

        return retval;
    }

    /**
     * Maps Calendar's Sunday-first numbering (Sunday 1 to Saturday 7) onto a Monday-first scale.
     * Subtracting 1 gives Sunday 0 and Monday 1, then 0 becomes 7, so Monday is 1 and Sunday 7,
     * the numbering dayOfWeekIntToString accepts.
     */
    public int dayOfWeek(long dateSeconds){
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTimeInMillis(dateSeconds * 1000);
        int day = calendar.get(Calendar.DAY_OF_WEEK)-1;

        if(day==0)
            day = 7;

        return day;
    }

    /**
     * Returns the Russian nominative name for the calendar's 0-based month. When withYear is
     * true, the calendar's year follows after a comma and a space; an index outside 0 to 11 leaves
     * the name empty.
     */
    public String getMonthName(Calendar dateTime, boolean withYear){
        String month = "";
        switch (dateTime.get(Calendar.MONTH)){
            case 0:
                month = "Январь";
                break;
            case 1:
                month = "Февраль";
                break;
            case 2:
                month = "Март";
                break;
            case 3:
                month = "Апрель";
                break;
            case 4:
                month = "Май";
                break;
            case 5:
                month = "Июнь";
                break;
            case 6:
                month = "Июль";
                break;
            case 7:
                month = "Август";
                break;
            case 8:
                month = "Сентябрь";
                break;
            case 9:
                month = "Октябрь";
                break;
            case 10:
                month = "Ноябрь";
                break;
            case 11:
                month = "Декабрь";
                break;
        }

        if(withYear)
            month = month + ", " + String.valueOf(dateTime.get(Calendar.YEAR));

        return month;
    }

    /**
     * Today as a 12-digit string with hour and minute fixed at "0000", the start of the current
     * day in the layout that stringToLong and stringToCalendar read.
     */
    public String getNowDateOnly(){
        Calendar c = Calendar.getInstance();

        String rightDate = Integer.toString(c.get(Calendar.YEAR));

        int mon = c.get(Calendar.MONTH) + 1;
        if (mon < 10)
            rightDate = rightDate + "0" + Integer.toString(mon);
        else
            rightDate = rightDate + Integer.toString(mon);

        int d = c.get(Calendar.DAY_OF_MONTH);
        if (d < 10)
            rightDate = rightDate + "0" + Integer.toString(d);
        else
            rightDate = rightDate + Integer.toString(d);



        return rightDate + "0000";
    }

    public String getNowDateOnly(int offset, int dimension){
        Calendar c = Calendar.getInstance();

        // Calendar.add clamps the day to the target month's length, so day 31 moved into a 30-day
        // month gives day 30.
        c.add(Calendar.MONTH, offset);

        String rightDate = Integer.toString(c.get(Calendar.YEAR));

        int mon = c.get(Calendar.MONTH) + 1;
        if (mon < 10)
            rightDate = rightDate + "0" + Integer.toString(mon);
        else
            rightDate = rightDate + Integer.toString(mon);

        int d = c.get(Calendar.DAY_OF_MONTH);
        if (d < 10)
            rightDate = rightDate + "0" + Integer.toString(d);
        else
            rightDate = rightDate + Integer.toString(d);



        return rightDate + "0000";
    }

    /**
     * Takes a 1-based month, moves to the first of the following month and steps back one day, so
     * the day field becomes the target month's length. Month 2 gives 29 in a leap year and 28
     * otherwise; month 12 rolls into the next January and steps back to 31.
     */
    public int dayInMonth(int year, int month){
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.set(year, month - 1, 1);

        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.DAY_OF_MONTH, -1);

        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Month is 1-based; count 0 takes the first set of string resources, and any other count takes
     * the second set. With big false the text is lowercased, and a month outside 1 to 12 returns
     * an empty string.
     */
    public String monthToString(int month, boolean big, int count, Context c){
        String result = "";

        if(count==0) {
            switch (month){
                case 1:
                    result = c.getString(R.string.yanvar);
                    break;
                case 2:
                    result = c.getString(R.string.fevral);
                    break;
                case 3:
                    result = c.getString(R.string.mart);
                    break;
                case 4:
                    result = c.getString(R.string.aprel);
                    break;
                case 5:
                    result = c.getString(R.string.may);
                    break;
                case 6:
                    result = c.getString(R.string.nyun);
                    break;
                case 7:
                    result = c.getString(R.string.iyul);
                    break;
                case 8:
                    result = c.getString(R.string.avgust);
                    break;
                case 9:
                    result = c.getString(R.string.sentabr);
                    break;
                case 10:
                    result = c.getString(R.string.oktabr);
                    break;
                case 11:
                    result = c.getString(R.string.noyabr);
                    break;
                case 12:
                    result = c.getString(R.string.dekabr);
                    break;
            }
        }
        else{
            switch (month){
                case 1:
                    result = c.getString(R.string.yanvarya);
                    break;
                case 2:
                    result = c.getString(R.string.fevralya);
                    break;
                case 3:
                    result = c.getString(R.string.marta);
                    break;
                case 4:
                    result = c.getString(R.string.aprelya);
                    break;
                case 5:
                    result = c.getString(R.string.maya);
                    break;
                case 6:
                    result = c.getString(R.string.iyunya);
                    break;
                case 7:
                    result = c.getString(R.string.iyulya);
                    break;
                case 8:
                    result = c.getString(R.string.avgusta);
                    break;
                case 9:
                    result = c.getString(R.string.sentyabrya);
                    break;
                case 10:
                    result = c.getString(R.string.oktyabrya);
                    break;
                case 11:
                    result = c.getString(R.string.noyabrya);
                    break;
                case 12:
                    result = c.getString(R.string.dekabrya);
                    break;
            }
        }

        if(!big)
            result = result.toLowerCase();

        return result;
    }

    /**
     * For a 12-character string, returns the capitalised month from the first resource set, then
     * "' " and the four-digit year; any other length is returned unchanged. Non-digit month
     * characters make parseInt throw NumberFormatException.
     */
    public String getMonthAndYear(String date, Context c)
    {
        if(date.length()==12) {
            String result = "";
            result = monthToString(Integer.parseInt(date.substring(4, 6)), true, 0, c) + "' ";
            result = result + date.substring(0, 4);
            return result;
        }
        return date;
    }

    /**
     * For a 12-character string, gives the two day digits, a space, the lowercased month from the
     * second resource set, "' " and the year. Other lengths pass through unchanged.
     */
    public String getDateAndMonthAndYear(String date, Context c)
    {
        if(date.length()==12) {
            String result = "";
            result = date.substring(6, 8) + " ";
            result = result + monthToString(Integer.parseInt(date.substring(4, 6)), false, 1, c);
            result = result + "' ";
            result = result + date.substring(0, 4);
            return result;
        }
        return date;
    }

    /**
     * Adds offset months to today, so a negative offset gives an earlier month. The output is the
     * same midnight-style 12-digit string as getNowDateOnly, with the same day clamping.
     */
    public String getDateMinusMonth(int offset){
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, offset);

        String rightDate = Integer.toString(c.get(Calendar.YEAR));

        int mon = c.get(Calendar.MONTH) + 1;
        if (mon < 10)
            rightDate = rightDate + "0" + Integer.toString(mon);
        else
            rightDate = rightDate + Integer.toString(mon);

        int d = c.get(Calendar.DAY_OF_MONTH);
        if (d < 10)
            rightDate = rightDate + "0" + Integer.toString(d);
        else
            rightDate = rightDate + Integer.toString(d);



        return rightDate + "0000";
    }

    /**
     * Parses the 12-digit layout into a calendar in the default zone. Seconds and milliseconds are
     * not set, so they keep their values from the moment of the call; with no length check, a
     * shorter string throws StringIndexOutOfBoundsException.
     */
    public Calendar stringToCalendar(String date){
        //201601090000
        Calendar retval = Calendar.getInstance(TimeZone.getDefault());

        retval.set(Calendar.YEAR, Integer.parseInt(date.substring(0, 4)));

        retval.set(Calendar.MONTH, Integer.parseInt(date.substring(4, 6)) - 1);

        retval.set(Calendar.DAY_OF_MONTH, Integer.parseInt(date.substring(6, 8)));

        retval.set(Calendar.HOUR_OF_DAY, Integer.parseInt(date.substring(8, 10)));

        retval.set(Calendar.MINUTE, Integer.parseInt(date.substring(10, 12)));


        return retval;
    }

    /**
     * Inverse of longToString: returns 0 for any length other than 12. Otherwise it returns epoch
     * seconds for the given local minute with seconds and milliseconds zeroed, so the same string
     * always yields the same value.
     */
    public long stringToLong(String date){
        //201601090000
        if(date.length()!=12)
            return 0;

        Calendar c = Calendar.getInstance(TimeZone.getDefault());

        c.set(Calendar.YEAR, Integer.parseInt(date.substring(0, 4)));

        c.set(Calendar.MONTH, Integer.parseInt(date.substring(4, 6)) - 1);

        c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(date.substring(6, 8)));

        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(date.substring(8, 10)));

        c.set(Calendar.MINUTE, Integer.parseInt(date.substring(10, 12)));

        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c.getTimeInMillis() / 1000;
    }

    /**
     * Converts epoch seconds to the 12-digit string in the default zone. Seconds are dropped, so
     * passing the result to stringToLong gives the input rounded down to the whole minute.
     */
    public String longToString(long date)
    {
      Calendar c = Calendar.getInstance(TimeZone.getDefault());
        c.setTimeInMillis(date * 1000);
      String rightDate = Integer.toString(c.get(Calendar.YEAR));

      int mon = c.get(Calendar.MONTH) + 1;
      if (mon < 10)
          rightDate = rightDate + "0" + Integer.toString(mon);
      else
          rightDate = rightDate + Integer.toString(mon);

      int d = c.get(Calendar.DAY_OF_MONTH);
      if (d < 10)
          rightDate = rightDate + "0" + Integer.toString(d);
      else
          rightDate = rightDate + Integer.toString(d);

      d = c.get(Calendar.HOUR_OF_DAY);
      if (d < 10)
          rightDate = rightDate + "0" + Integer.toString(d);
      else
          rightDate = rightDate + Integer.toString(d);

      d = c.get(Calendar.MINUTE);
      if (d < 10)
          rightDate = rightDate + "0" + Integer.toString(d);
      else
          rightDate = rightDate + Integer.toString(d);

      return rightDate;
    }

    /**
     * Rearranges the 12-digit string into "dd.MM.yyyy" by slicing, without parsing; any other
     * length returns null.
     */
    public String getDateFromFullString(String date){
        //201601090000
        String result = null;

        if(date.length() ==12){
            result = date.substring(6, 8) + "." + date.substring(4, 6) + "."
                    + date.substring(0, 4);
        }

        return result;
    }

    /**
     * Slicing variant that produces "dd.MM.yyyy HH:mm"; it also returns null unless the input has
     * exactly 12 characters.
     */
    public String getDateTimeFromFullString(String date){
        //201601090000
        String result = null;

        if(date.length() ==12){
            result = date.substring(6, 8) + "." + date.substring(4, 6) + "."
                    + date.substring(0, 4) + " " + date.substring(8, 10)
                    + ":" + date.substring(10, 12);
        }

        return result;
    }

    /**
     * Replaces the hour and minute digits with "0000"; strings of other lengths are returned
     * unchanged.
     */
    public String getBeginOfDay(String date){
        //201601090000
        if(date.length() ==12){
            date = date.substring(0, 8) + "0000";
        }

        return date;
    }

    /**
     * Midnight of the local day that contains the given epoch seconds.
     */
    public long getBeginOfDay(long date){
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        c.setTimeInMillis(date * 1000);

        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c.getTimeInMillis()/1000;
    }

    /**
     * Sets 23:59:59.999 of the same local day, and dividing by 1000 drops the milliseconds. The
     * result is the day's last whole second, 86399 seconds after getBeginOfDay on a day without a
     * clock change.
     */
    public long getEndOfDay(long date){
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        c.setTimeInMillis(date * 1000);

        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);

        return c.getTimeInMillis()/1000;
    }


    /**
     * Keeps year and month, sets the day to "01" and the time to "0000"; other lengths pass
     * through unchanged.
     */
    public String getBeginOfMonth(String date){
        //201601090000
        if(date.length() ==12){
            date = date.substring(0, 6) + "010000";
        }

        return date;
    }

    /**
     * Builds the day digits, the month text chosen by month number, the year and a trailing
     * resource suffix. A month outside 1 to 12 adds no month text, and strings that are not 12
     * long are returned unchanged.
     */
    public String getDayOfString(String date, Context c){
        //201601090000
        String result = date;

        if(date.length() ==12){
            String day = date.substring(6, 8);

            switch (Integer.parseInt(date.substring(4, 6))){
                case 1:
                    day = day + c.getString(R.string.yanvarya2);
                    break;
                case 2:
                    day = day + c.getString(R.string.fevralya2);
                    break;
                case 3:
                    day = day + c.getString(R.string.marta2);
                    break;
                case 4:
                    day = day + c.getString(R.string.aprelya2);
                    break;
                case 5:
                    day = day + c.getString(R.string.maya2);
                    break;
                case 6:
                    day = day + c.getString(R.string.iyunya2);
                    break;
                case 7:
                    day = day + c.getString(R.string.iyulya2);
                    break;
                case 8:
                    day = day + c.getString(R.string.avgusta2);
                    break;
                case 9:
                    day = day + c.getString(R.string.sentabrya2);
                    break;
                case 10:
                    day = day + c.getString(R.string.oktyabrya2);
                    break;
                case 11:
                    day = day + c.getString(R.string.noyabrya2);
                    break;
                case 12:
                    day = day + c.getString(R.string.dekabrya2);
                    break;
            }

            result = day + date.substring(0, 4) + c.getString(R.string.kratkiygog);
        }

        return result;
    }

    /**
     * Strips '-', ':' and 'T', then keeps the first 12 characters, so a "YYYY-MM-DDTHH:MM:SS"
     * value becomes the 12-digit layout with seconds dropped. Input that leaves fewer than 12
     * characters makes substring throw.
     */
    public String convertFromWS(String date){

        String result = date.replace("-", "");

        result = result.replace(":", "");

        result = result.replace("T", "");

        result = result.substring(0, 12);

        return result;
    }

    /**
     * Today's local midnight in epoch seconds, the same value getDate uses as its datenow key.
     */
    public long getNowDate() {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis()/1000;
    }

    /**
     * m is written straight into Calendar.MONTH, so it is 0-based, and the time is set to
     * midnight. The resulting seconds are stored under the "zakazyjournaldate" preference and also
     * returned; Calendar is lenient by default, so an out-of-range day rolls into the next month.
     */
    public long setZakazJournalFilter(Context c, int y, int m, int d){
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.set(Calendar.YEAR, y);
        calendar.set(Calendar.MONTH, m);
        calendar.set(Calendar.DAY_OF_MONTH, d);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        MyPreferences mp = new MyPreferences();
        mp.setLong(c, "zakazyjournaldate", calendar.getTimeInMillis()/1000);

        return calendar.getTimeInMillis()/1000;
    }

    /**
     * Monday-first names for positions 1 to 7, matching dayOfWeek's output; any other value gives
     * an empty string.
     */
    public String dayOfWeekIntToString(int position) {
        String retval = "";

        switch (position){
            case 1:
                retval = "Понедельник";
                break;
            case 2:
                retval = "Вторник";
                break;
            case 3:
                retval = "Среда";
                break;
            case 4:
                retval = "Четверг";
                break;
            case 5:
                retval = "Пятница";
                break;
            case 6:
                retval = "Суббота";
                break;
            case 7:
                retval = "Воскресенье";
                break;
        }

        return retval;
    }
}
