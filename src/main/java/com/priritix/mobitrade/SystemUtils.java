/*
 * Reads this app's version code and version name from the package manager's entry for its own
 * package, returning 0 and an empty string when that lookup throws NameNotFoundException.
 */
package com.priritix.mobitrade;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's own version as the package manager reports it.
 */
public class SystemUtils {

    public int getPackageVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public String getPackageVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
