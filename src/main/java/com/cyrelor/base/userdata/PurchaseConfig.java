/*
 * The stored JSON is read once, when the singleton is built; afterwards every getter reads the
 * in-memory user and setUser rewrites both copies. Reads and the write share the instance lock,
 * and only the observer call runs outside it.
 */
package com.cyrelor.base.userdata;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyrelor.base.net.models.User;
import com.google.gson.Gson;

import java.util.Observable;

/**
 * Singleton holding the signed-in user, kept in the "PurchaseConfig" shared preferences so that
 * the account survives restarts. Observers are notified on each change, on the thread that made
 * it.
 */
public class PurchaseConfig extends Observable {
    private static final String KEY_USER = "user";

    private static PurchaseConfig instance;

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();
    private User user;

    private PurchaseConfig(Context context) {
        prefs = context.getSharedPreferences("PurchaseConfig", Context.MODE_PRIVATE);
        String json = prefs.getString(KEY_USER, null);
        // No stored JSON means nobody is signed in.
        user = json == null ? null : gson.fromJson(json, User.class);
    }

    public static synchronized PurchaseConfig getInstance(Context context) {
        if (instance == null) {
            // Application context, so the singleton holds no activity.
            instance = new PurchaseConfig(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * @return the signed-in user, or null
     */
    public synchronized User getUser() {
        return user;
    }

    /**
     * Stores the user (null signs out) and notifies the observers.
     */
    public void setUser(User user) {
        synchronized (this) {
            this.user = user;
            // apply updates the preferences in memory at once and writes to disk in the
            // background; a null value removes the key, so sign-out reads back as null.
            prefs.edit().putString(KEY_USER, user == null ? null : gson.toJson(user)).apply();
            // notifyObservers does nothing unless this changed flag is set, so it must come first.
            setChanged();
        }
        // Observers run on the caller's thread after the lock is released, so a slow observer does
        // not block other threads reading the user.
        notifyObservers();
    }

    public void signOut() {
        setUser(null);
    }

    public synchronized boolean isLoggedIn() {
        return user != null;
    }

    /**
     * Purchases are kept per user on the server, so they are enabled while a signed-in user holds
     * a session.
     */
    public synchronized boolean isEnabled() {
        // A user without a token counts as logged in but not enabled: isLoggedIn true, isEnabled
        // false.
        return user != null && user.token != null;
    }

    /**
     * Marks an account that the server gives development rights.
     */
    public synchronized boolean isDevelopment() {
        return user != null && user.development;
    }

    public synchronized String getEmail() {
        return user == null ? null : user.email;
    }

    public synchronized String getUserName() {
        return user == null ? null : user.name;
    }
}
