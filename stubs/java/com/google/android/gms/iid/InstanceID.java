// Stand-in for Play services' InstanceID, written for this project: the token is a local UUID kept in prefs "gms_iid"; it registers with no server (there is none).
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.UUID;

public class InstanceID {
    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope) {
        synchronized (InstanceID.class) {
            SharedPreferences p = context.getSharedPreferences("gms_iid", Context.MODE_PRIVATE);
            String t = p.getString("token", null);
            if (t == null) {
                t = UUID.randomUUID().toString();
                p.edit().putString("token", t).commit();
            }
            return t;
        }
    }
}
