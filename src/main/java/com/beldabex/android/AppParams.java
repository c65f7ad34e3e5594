/*
 * Keeps the OAuth token and secret in the app's default SharedPreferences behind a single lazily
 * created instance. The setters and the remover write with apply(), which returns before the disk
 * write finishes, and the getters return null when a value was never set or has been removed.
 */
package com.beldabex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppParams {
    private static AppParams instance;

    private SharedPreferences prefs;

    public static synchronized AppParams getParams(Context context) {
        // Uses the application context so that the shared instance does not hold on to an
        // activity; synchronized ensures only one instance is built.
        if(instance == null) instance = new AppParams(PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()));

        return instance;
    }

    private AppParams(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public void setToken(String token) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("OAUTH_TOKEN", token);
        edit.apply();
    }

    public void setTokenSecret(String tokenSecret) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("OAUTH_TOKEN_SECRET", tokenSecret);
        edit.apply();
    }

    public String getToken() {
        return prefs.getString("OAUTH_TOKEN", null);
    }

    public String getTokenSecret() {
        return prefs.getString("OAUTH_TOKEN_SECRET", null);
    }

    public void removeTokenValues() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove("OAUTH_TOKEN");
        edit.remove("OAUTH_TOKEN_SECRET");
        edit.apply();
    }
}
