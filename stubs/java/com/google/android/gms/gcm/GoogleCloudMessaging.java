// Stand-in for GCM's GoogleCloudMessaging, written for this project from the app's calls.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
