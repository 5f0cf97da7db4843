/*
 * Persists two endpoint ARN strings and a Firebase token in Android SharedPreferences through one
 * eagerly created shared instance. Each setter writes its key, or removes it when given null, and
 * applies asynchronously. Each getter reads the same key back and returns null when it is absent.
 * The two ARNs share the file named by SETTINGS_FILE, while the token is kept in a separate file
 * named by the same constant as its key.
 */
package io.zalvolix.smartplan.Model;

import android.content.Context;
import android.content.SharedPreferences;

import io.zalvolix.smartplan.AppDelegate;

public class Settings {
    // Singleton
    private static final Settings instance = new Settings();

    private static final String SETTINGS_FILE = "settings_file";
    private static final String LAST_SEND_ENDPOINT_ARN = "last_send_endpoint_arn";
    private static final String ENDPOINT_ARN = "endpoint_arn";
    /**
     * Serves both as the preferences file name and as the key inside that file for the token.
     */
    private static final String FIREBASE_TOKEN_KEY = "firebase_token_key";

    /**
     * The instance is built when the class loads, so this never returns null and needs no locking.
     */
    public static Settings getInstance() {
        return instance;
    }

    public void setEndpointArn(String endpoint) {
        SharedPreferences settings = AppDelegate.getContext().getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        if (endpoint != null) {
            editor.putString(ENDPOINT_ARN, endpoint);
        } else {
            editor.remove(ENDPOINT_ARN);
        }

        // apply() updates the in-memory values at once, so a getter called right after sees the
        // new value before the disk write finishes.
        editor.apply();
    }

    public String getEndpointArn() {
        SharedPreferences settings = AppDelegate.getContext().getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
        String endpoint = settings.getString(ENDPOINT_ARN, null);

        return endpoint;
    }

    public void setLastSendEndpointArn(String endpoint) {
        SharedPreferences settings = AppDelegate.getContext().getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        if (endpoint != null) {
            editor.putString(LAST_SEND_ENDPOINT_ARN, endpoint);
        } else {
            editor.remove(LAST_SEND_ENDPOINT_ARN);
        }

        editor.apply();
    }

    public String getLastSendEndpointArn() {
        SharedPreferences settings = AppDelegate.getContext().getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
        String endpoint = settings.getString(LAST_SEND_ENDPOINT_ARN, null);

        return endpoint;
    }

    public void setFirebaseToken(String token) {
        SharedPreferences settings = AppDelegate.getContext().getSharedPreferences(FIREBASE_TOKEN_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        if (token != null) {
            editor.putString(FIREBASE_TOKEN_KEY, token);
        } else {
            editor.remove(FIREBASE_TOKEN_KEY);
        }

        editor.apply();
    }

    public String getFirebaseToken() {
        SharedPreferences settings = AppDelegate.getContext().getSharedPreferences(FIREBASE_TOKEN_KEY, Context.MODE_PRIVATE);
        String token = settings.getString(FIREBASE_TOKEN_KEY, null);

        return token;
    }
}
