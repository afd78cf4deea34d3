/*
 * Stand-in for the UFX broker's closed system-information library, which no registry serves.
 * It collects this device's information from Android when asked, as plain "name=value" lines in a
 * format of its own, with no keys and no encryption.
 */
package com.hundsun.base;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.LinkedHashMap;
import java.util.Map;

public final class HsSysInfoUtils {
    private static final HsSysInfoUtils INSTANCE = new HsSysInfoUtils();

    private Context context;
    private final StringBuilder completion = new StringBuilder();
    private final StringBuilder abnormalType = new StringBuilder();
    private final StringBuilder detailError = new StringBuilder();

    private HsSysInfoUtils() {
    }

    public static HsSysInfoUtils getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
    }

    /**
     * Reads each field now. A field that could not be read is left out of the record, marked 0 in
     * the completion and named in the abnormal type and detail error.
     */
    public synchronized String getSysInfo() {
        if (context == null) {
            throw new IllegalStateException("HsSysInfoUtils is not initialised");
        }
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("manufacturer", Build.MANUFACTURER);
        fields.put("model", Build.MODEL);
        fields.put("release", Build.VERSION.RELEASE);
        fields.put("androidId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

        StringBuilder info = new StringBuilder();
        completion.setLength(0);
        abnormalType.setLength(0);
        detailError.setLength(0);
        for (Map.Entry<String, String> field : fields.entrySet()) {
            String value = field.getValue();
            boolean read = value != null && !value.isEmpty();
            completion.append(read ? '1' : '0');
            if (read) {
                info.append(field.getKey()).append('=').append(value).append('\n');
            } else {
                abnormalType.append(abnormalType.length() == 0 ? "" : ",").append(field.getKey());
                detailError.append(field.getKey()).append(" is not available;");
            }
        }
        return info.toString();
    }

    /** One digit a field of the last record: 1 read, 0 not read. */
    public synchronized String getSysInfoCompletion() {
        return completion.toString();
    }

    /** The fields of the last record that could not be read, comma-separated; empty when all were. */
    public synchronized String getAbnormalType() {
        return abnormalType.toString();
    }

    /** Why those fields could not be read; empty when all were. */
    public synchronized String getDetailError() {
        return detailError.toString();
    }
}
