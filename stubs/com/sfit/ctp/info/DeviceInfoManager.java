/*
 * Stand-in for the CTP broker's closed device-information library, which no registry serves.
 * It collects this device's information from Android when called and returns it as plain text,
 * in a format of its own, with no keys and no encryption.
 */
package com.sfit.ctp.info;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;

public final class DeviceInfoManager {
    private DeviceInfoManager() {
    }

    /** The record "manufacturer|model|release|androidId", UTF-8 encoded. */
    public static byte[] getCollectInfo(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String record = String.join("|", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, String.valueOf(androidId));
        return record.getBytes(StandardCharsets.UTF_8);
    }
}
