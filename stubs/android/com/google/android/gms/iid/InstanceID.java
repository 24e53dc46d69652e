package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for the push service's InstanceID, which is not served as a usable jar: the
 * registration token of this app instance is a random one, made on the first call and kept in
 * the app's own preferences.
 */
public class InstanceID {
    private final SharedPreferences store;

    private InstanceID(Context context) {
        store = context.getSharedPreferences("InstanceID", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /**
     * A random UUID kept locally; the library's getToken asks the server instead.
     */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        String token = store.getString(authorizedEntity + scope, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            store.edit().putString(authorizedEntity + scope, token).commit();
        }
        return token;
    }
}
