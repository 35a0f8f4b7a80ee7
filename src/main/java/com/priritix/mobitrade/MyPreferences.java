/*
 * Gives typed read and write access to the application's default SharedPreferences, plus the key
 * names the rest of the app passes in. The class keeps no state: each call fetches the preferences
 * from the given Context, so callers create a throwaway instance per call. Getters without a
 * default return an empty string, false or 0 when the key is absent, and every setter writes
 * through commit before returning.
 */
package com.priritix.mobitrade;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MyPreferences {

    // параметры ПРИЛОЖЕНИЯ
    private static final String APP_PREFERENCES = "settings";

    public static final String APP_PREFERENCES_EXFLAG = "exflag";
    public static final String APP_PREFERENCES_GPS_OK = "gpsok";
    public static final String APP_PREFERENCES_SHOWART = "showarticle";
    public static final String APP_PREFERENCES_SHOWBADIIN = "showbadiin";
    public static final String APP_PREFERENCES_SHOWBAR = "showbarcode";
    public static final String APP_PREFERENCES_USERCODE = "usercode";
    public static final String APP_PREFERENCES_USERMODE = "usermode";
    public static final String APP_PREFERENCES_IDDEVICE = "id";
    public static final String APP_PREFERENCES_TERRITORY = "territory";
    public static final String APP_PREFERENCES_MESTODEV = "mestodev";
    public static final String APP_PREFERENCES_WORKDATE = "workdate";
    /**
     * Default server address, used by NetInfo.GetFTPAddress whenever no Wi-Fi rule below matches.
     */
    public static final String APP_PREFERENCES_INETSERVER = "inetserver0";
    public static final String APP_PREFERENCES_INETPORT = "inetport";
    public static final String APP_PREFERENCES_INETDATA = "inetdata";
    /**
     * This key and the next three hold one rule each as "network name&address"; NetInfo compares
     * the name with the current SSID and checks the rules in order 1 to 4.
     */
    public static final String APP_PREFERENCES_INETSERVER1 = "inetserver1";
    public static final String APP_PREFERENCES_INETSERVER2 = "inetserver2";
    public static final String APP_PREFERENCES_INETSERVER3 = "inetserver3";
    public static final String APP_PREFERENCES_INETSERVER4 = "inetserver4";
    /**
     * User and password are read alongside the address by NetInfo.getWSAddress.
     */
    public static final String APP_PREFERENCES_INETUSER = "inetuser";
    public static final String APP_PREFERENCES_INETPASSWD = "inetpasswd";
    public static final String APP_PREFERENCES_EXTIMEPREV = "extimeprev";
    public static final String APP_PREFERENCES_SWVERINSRV = "swverinsrv";
    public static final String APP_PREFERENCES_ZAKAZOLDDEEP = "zakazolddeep";
    public static final String APP_PREFERENCES_FLTODAY = "fltoday";
    public static final String APP_PREFERENCES_FLDATEOFWORK = "dateofwork";
    public static final String APP_PREFERENCES_UPDATE = "update";
    public static final String APP_PREFERENCES_MESSAGEQUENIE = "messagequenie";
    public static final String APP_PREFERENCES_INETSETTINGSMANUAL = "inetsettingsmanual";
    public static final String APP_PREFERENCES_LICACTIVATED = "licactivated";
    public static final String APP_PREFERENCES_LICREACTIVATED = "licreactivated";
    public static final String APP_PREFERENCES_LICREQCOUNT = "licreccount";

    public static final String APP_PREFERENCES_LIC_LASTUPDATE = "liclastupdate";
    public static final String APP_PREFERENCES_LICDAYCOUNT = "licdaycount";
    public static final String APP_PREFERENCES_LIC_STOPEX = "licstopex";
    public static final String APP_PREFERENCES_LIC_STOPSEND = "licstopsend";
    public static final String APP_PREFERENCES_ZAKAZYJOURNALDATETODAY = "zakazyjournaldatetoday";
    public static final String APP_PREFERENCES_ZAKAZYJOURNALDATE = "zakazyjournaldate";
    public static final String APP_PREFERENCES_OLDOFSTOCKS = "oldofstocks";
    public static final String APP_PREFERENCES_FULLLASTEXCHANGE = "fulllastexchange";


    public static final String APP_PREFERENCES_ADMINPWD = "adminpwd";
    /**
     * When a ClearLicense command arrives, the license, organization and all server, port, path,
     * user and password keys are set to empty strings, the last-update value to 0, and the license
     * day count to 0.
     */
    public static final String APP_PREFERENCES_LICENSE = "license";
    public static final String APP_PREFERENCES_LICORGANIZATION = "licorganization";
    public static final String APP_PREFERENCES_DB_NEED_REINDEX = "dbneedreindex";
    public static final String APP_PREFERENCES_DBver = "dbver";
    public static final String APP_PREFERENCES_FIRSTTIME = "firsttime";

    public static final String APP_PREFERENCES_LASTEXCHANGE = "lastexchange";


    /**
     * A missing key yields ""; reading a key stored under another type throws ClassCastException,
     * as with every getter here.
     */
    public String getString(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }
    public String getString(Context context, String key, String defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
    }

    /**
     * A missing key yields false.
     */
    public boolean getBoolean(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }
    public boolean getBoolean(Context context, String key, boolean defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
    }

    /**
     * A missing key yields 0.
     */
    public int getInt(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, 0);
    }
    public int getInt(Context context, String key, int defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defValue);
    }

    /**
     * A missing key yields 0L; an int stored under the same key is not widened and throws
     * ClassCastException.
     */
    public long getLong(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, 0);
    }

    public long getLong(Context context, String key, long defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, defValue);
    }

    /**
     * commit writes synchronously, so the value is on disk when the method returns; each setter
     * edits a single key.
     */
    public void setString(Context context, String key, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Same single-key synchronous commit as setString.
     */
    public void setBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void setInt(Context context, String key, int value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void setLong(Context context, String key, long value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong(key, value);
        editor.commit();
    }

}
