/*
 * Fetches a push-message token on the service's worker thread, saves it under GCMToken in the
 * app's preferences and in the static MainActivity.GCMToken, sets SENT_TOKEN_TO_SERVER in the
 * default shared preferences, then broadcasts REGISTRATION_COMPLETE.
 */
package com.priritix.mobitrade;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

/**
 * Registers for push messages: the token goes to preference GCMToken and MainActivity.GCMToken,
 * which the licence request sends.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String token = InstanceID.getInstance(this).getToken(getPackageName(), GoogleCloudMessaging.INSTANCE_ID_SCOPE);
        new MyPreferences().setString(this, "GCMToken", token);
        MainActivity.GCMToken = token;
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true).apply();
        // The broadcast is sent last, so a receiver that reads the flag or the token finds both
        // already written.
        sendBroadcast(new Intent(QuickstartPreferences.REGISTRATION_COMPLETE));
    }
}
