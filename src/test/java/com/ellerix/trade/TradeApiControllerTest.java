/*
 * Drives each TradeApi action through the plugin that Cordova creates when MainActivity starts
 * under Robolectric, with MainActivityTest's RecordingCallback playing the JavaScript side. Each
 * test gets a fresh activity, web view and plugin from startApp. It then calls execute through
 * call, which checks execute's boolean and returns the queue of results the plugin sent.
 * requestPermission and getDeviceInfo first send an open NO_RESULT and answer later on the same
 * callback, so their tests read two results.
 */
package com.ellerix.trade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import com.sfit.ctp.info.DeviceInfoManager;
import com.sytenia.ycgo.MainActivity;
import com.sytenia.ycgo.MainActivityTest;
import com.sytenia.ycgo.MainActivityTest.RecordingCallback;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Each TradeApi action, called on the plugin that Cordova created when MainActivity started. */
@RunWith(RobolectricTestRunner.class)
public class TradeApiControllerTest {
    /**
     * The permissions requestPermission must ask for, in this exact order, since the request is
     * compared array to array; hasPermission needs every one of them granted.
     */
    private static final String[] PERMISSIONS = {
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_WIFI_STATE",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.READ_PHONE_STATE",
            "android.permission.INTERNET",
            "android.permission.ACCESS_FINE_LOCATION",
    };

    private MainActivity activity;
    private CordovaWebView webView;
    private CordovaPlugin plugin;

    @Before
    public void startApp() throws Exception {
        // setup() runs the activity through create, start and resume, so onCreate has loaded
        // config.xml and Cordova has created its plugins before the lookup below.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = MainActivityTest.webView(activity);
        // TradeApi is the service name the plugin is registered under.
        plugin = webView.getPluginManager().getPlugin("TradeApi");
    }

    /** Runs the action and returns its first result; executeReturns is what execute must return. */
    private RecordingCallback call(String action, String args, boolean executeReturns) throws Exception {
        RecordingCallback callback = new RecordingCallback(webView);
        // Some bad arguments make execute return false and still send an ERROR result, so both the
        // return value and the queued results are checked.
        assertEquals(executeReturns, plugin.execute(action, new JSONArray(args), callback));
        return callback;
    }

    private static int status(RecordingCallback callback) {
        // poll removes the head result, so successive calls see successive results; on an empty
        // queue it returns null and the test fails with a NullPointerException.
        return callback.results.poll().getStatus();
    }

    /**
     * getStatus gives the status as an int, so the expected values are kept as enum ordinals.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();

    @Test
    public void isSupportedAcceptsTheThreeBrokersInAnyCase() throws Exception {
        assertEquals(OK, status(call("isSupported", "[\"ctp\"]", true)));
        assertEquals(OK, status(call("isSupported", "[\"Ufx\"]", true)));
        assertEquals(OK, status(call("isSupported", "[\"APEX\"]", true)));
        // An unknown broker is still handled, so execute returns true with an ERROR result, while
        // a missing or non-string argument makes execute return false.
        assertEquals(ERROR, status(call("isSupported", "[\"xyz\"]", true)));
        assertEquals(ERROR, status(call("isSupported", "[]", false)));
        assertEquals(ERROR, status(call("isSupported", "[5]", false)));
    }

    @Test
    public void hasPermissionIsOkOnlyOnceAllSevenAreGranted() throws Exception {
        String[] allButLast = Arrays.copyOf(PERMISSIONS, PERMISSIONS.length - 1);
        // Six of the seven must not be enough; grantPermissions adds to the existing grants, so
        // the second call only completes the set with the last permission.
        shadowOf(activity.getApplication()).grantPermissions(allButLast);
        assertEquals(ERROR, status(call("hasPermission", "[]", true)));

        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        assertEquals(OK, status(call("hasPermission", "[]", true)));
    }

    /** Asks through the plugin, then answers as Android does through the activity. */
    private int requestAndAnswer(int lastResult) throws Exception {
        RecordingCallback callback = call("requestPermission", "[]", true);
        PluginResult pending = callback.results.poll();
        // The first result is an open NO_RESULT with keepCallback, leaving the callback unfinished
        // until the answer below arrives.
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), pending.getStatus());
        assertTrue(pending.getKeepCallback());
        assertFalse(callback.isFinished());

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        // New int elements are 0, which is PERMISSION_GRANTED, so only the last entry decides the
        // outcome; for example, PERMISSION_DENIED there gives ERROR.
        int[] results = new int[PERMISSIONS.length];
        results[results.length - 1] = lastResult;
        // Delivered to the activity with the plugin's request code, the way Android returns a
        // permission answer; the plugin's final result lands on the same callback.
        activity.onRequestPermissionsResult(request.requestCode, PERMISSIONS, results);
        return status(callback);
    }

    @Test
    public void requestPermissionAnswersOkWhenAllAreGranted() throws Exception {
        assertEquals(OK, requestAndAnswer(PackageManager.PERMISSION_GRANTED));
    }

    @Test
    public void requestPermissionAnswersErrorWhenOneIsDenied() throws Exception {
        assertEquals(ERROR, requestAndAnswer(PackageManager.PERMISSION_DENIED));
    }

    /** Calls getDeviceInfo and waits for the background task's answer after the open NO_RESULT. */
    private PluginResult deviceInfo(String args, int expectedStatus) throws Exception {
        RecordingCallback callback = call("getDeviceInfo", args, true);
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), callback.results.poll().getStatus());
        // The answer comes from a background task, so this waits up to 10 seconds; on timeout poll
        // returns null and getStatus throws.
        PluginResult answer = callback.results.poll(10, TimeUnit.SECONDS);
        assertEquals(expectedStatus, answer.getStatus());
        return answer;
    }

    private static String decode(JSONObject answer, String name) throws Exception {
        return new String(Base64.decode(answer.getString(name), Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    @Test
    public void getDeviceInfoForCtpSendsTheEncodedRecordAndItsLength() throws Exception {
        JSONObject answer = new JSONObject(deviceInfo("[{\"brokerMode\":\"ctp\"}]", OK).getMessage());
        byte[] record = DeviceInfoManager.getCollectInfo(activity);
        // encodeInfo must decode to the same bytes the collector returns when called again, and
        // length counts those raw bytes, not Base64 characters: a 30-byte record gives 40
        // characters of encodeInfo and a length of 30.
        assertArrayEquals(record, Base64.decode(answer.getString("encodeInfo"), Base64.NO_WRAP));
        assertEquals(record.length, answer.getInt("length"));
    }

    @Test
    public void getDeviceInfoForUfxSendsTheEncodedInfoAndCompletion() throws Exception {
        JSONObject answer = new JSONObject(deviceInfo("[{\"brokerMode\":\"ufx\"}]", OK).getMessage());
        assertTrue(decode(answer, "systemInfo").contains("model=" + Build.MODEL));
        // completeIndex must hold only 1s and 0s; abnormalType and detailError only need to be
        // present, since they may be empty.
        assertTrue(decode(answer, "completeIndex").matches("[01]+"));
        assertTrue(answer.has("abnormalType"));
        assertTrue(answer.has("detailError"));
    }

    @Test
    public void getDeviceInfoForApexSendsTheCodeAndEncodedResult() throws Exception {
        JSONObject answer = new JSONObject(deviceInfo("[{\"brokerMode\":\"apex\"}]", OK).getMessage());
        // code is sent as the string "0", and result decodes to a JSON record whose model matches
        // the device's.
        assertEquals("0", answer.getString("code"));
        assertFalse(decode(answer, "version").isEmpty());
        assertEquals(Build.MODEL, new JSONObject(decode(answer, "result")).getString("model"));
    }

    @Test
    public void getDeviceInfoRejectsAMissingOrUnknownBrokerMode() throws Exception {
        // A missing brokerMode and a non-string one are both refused at once: execute returns
        // false and the only result is ERROR, with no NO_RESULT first.
        for (String args : new String[] {"[{}]", "[{\"brokerMode\":5}]"}) {
            PluginResult answer = call("getDeviceInfo", args, false).results.poll();
            assertEquals(ERROR, answer.getStatus());
            assertEquals("Get device information fail. BrokerMode is null",
                    new JSONObject(answer.getMessage()).getString("message"));
        }

        // A string brokerMode that names no broker takes the background path instead, so it gets
        // NO_RESULT first and then ERROR with a different message.
        PluginResult unknown = deviceInfo("[{\"brokerMode\":\"xyz\"}]", ERROR);
        assertEquals("取得裝置資訊失敗", new JSONObject(unknown.getMessage()).getString("message"));
    }

    @Test
    public void anUnknownActionIsNotHandled() throws Exception {
        // An action the plugin does not know makes execute return false; no result is checked.
        call("sell", "[]", false);
    }
}
