/*
 * Keeps the workspace URL, username and password as one JSON entry in the app's private
 * preferences. load returns null when nothing is saved; a saved entry is returned as it was
 * written, so callers decide what a missing field means.
 */
package com.oblavo.liveui;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

final class CredentialStore {
    private static final String KEY = "account";
    private final SharedPreferences prefs;

    CredentialStore(Context context) {
        prefs = context.getSharedPreferences("credentials", Context.MODE_PRIVATE);
    }

    JSONObject load() throws JSONException {
        String value = prefs.getString(KEY, null);
        return value == null ? null : new JSONObject(value);
    }

    void save(String url, String user, String password) throws JSONException {
        prefs.edit().putString(KEY, new JSONObject().put("url", url).put("user", user)
            .put("password", password).toString()).commit();
    }

    void clear() {
        prefs.edit().remove(KEY).commit();
    }
}
