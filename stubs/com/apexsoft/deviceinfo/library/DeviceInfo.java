/*
 * Stand-in for the APEX broker's closed device-information library, which no registry serves.
 * It collects this device's information from Android when asked, as a plain JSON record, with no
 * keys and no encryption.
 */
package com.apexsoft.deviceinfo.library;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONObject;

public class DeviceInfo {
    static final String PLAIN_FORMAT = "plain-json";

    private final Context context;

    private DeviceInfo(Context context) {
        this.context = context;
    }

    public static DeviceInfo getInstance(Context context) {
        return new DeviceInfo(context);
    }

    /** Collects the record now; both arguments are accepted for the library's signature and not used. */
    public DeviceResult getInfo(int type, int flags) {
        try {
            JSONObject record = new JSONObject()
                    .put("manufacturer", Build.MANUFACTURER)
                    .put("model", Build.MODEL)
                    .put("release", Build.VERSION.RELEASE)
                    .put("androidId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            return new DeviceResult(0, PLAIN_FORMAT, record.toString());
        } catch (Exception e) {
            return new DeviceResult(1, PLAIN_FORMAT, String.valueOf(e.getMessage()));
        }
    }
}
