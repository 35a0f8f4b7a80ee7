package com.priritix.mobitrade;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

/** What a real device gives the app before it starts: its Android ID and the granted permissions. */
final class DeviceSetup {

    static final String[] PERMISSIONS = {"android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_CONTACTS", "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.CAMERA"};

    static Application device() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        return app;
    }
}
