/*
 * Fetches the push token on the IntentService's worker thread, saves it, and records in the
 * default preferences whether that worked. It then always broadcasts completion, so a waiting
 * screen hears back even when the fetch fails.
 */
package edu.mx.nemaxapp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

/**
 * Registers this app instance with the push service. The token is kept in "Cuentas" as
 * "GCMToken", and LoginActivity's receiver hears REGISTRATION_COMPLETE when it is done.
 */
public class RegistrationIntentService extends IntentService {
    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // The entity is the app's package name and the scope is "GCM". The call may block,
            // which the worker thread allows.
            String token = InstanceID.getInstance(this).getToken(getPackageName(), "GCM");
            Log.v(TAG, "GCM Registration Token: " + token);
            // commit writes synchronously, so both values are stored before the broadcast below
            // goes out.
            getSharedPreferences("Cuentas", Context.MODE_PRIVATE).edit().putString("GCMToken", token).commit();
            sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true).commit();
        } catch (Exception e) {
            Log.v(TAG, "Failed to complete token refresh", e);
            // Any failure clears the flag and leaves the stored token as it was.
            sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).commit();
        }
        // This is a local broadcast, so only receivers in this process hear it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(QuickstartPreferences.REGISTRATION_COMPLETE));
    }
}
