package com.norlavik.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * This device as the server and the test agents know it: uid, an id kept across runs of the
 * service, and deviceId, the device's Android id. Both are this run's random id until configure.
 */
public enum DeviceSession {
    INSTANCE;

    public volatile String uid = UUID.randomUUID().toString();
    public volatile String deviceId = uid;

    public synchronized void configure(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("device_session", Context.MODE_PRIVATE);
        if (!prefs.contains("uid")) {
            prefs.edit().putString("uid", uid).apply();
        }
        uid = prefs.getString("uid", uid);
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        deviceId = androidId != null ? androidId : uid;
    }
}
