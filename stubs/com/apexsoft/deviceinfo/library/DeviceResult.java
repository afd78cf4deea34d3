/*
 * Stand-in for the APEX broker's closed device-information library, which no registry serves:
 * the result of one collection.
 */
package com.apexsoft.deviceinfo.library;

public class DeviceResult {
    private final int code;
    private final String rsaVersion;
    private final String result;

    DeviceResult(int code, String rsaVersion, String result) {
        this.code = code;
        this.rsaVersion = rsaVersion;
        this.result = result;
    }

    /** 0 when the record was collected, non-zero when not. */
    public int getCode() {
        return code;
    }

    /** The name of the record's format; this stand-in writes plain JSON. */
    public String getRsaVersion() {
        return rsaVersion;
    }

    /** The record, or why it could not be collected. */
    public String getResult() {
        return result;
    }
}
