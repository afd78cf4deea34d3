/*
 * Checks that starting MainActivity registers TradeApi as a TradeApiController that answers a
 * call, and supplies the callback recorder and web view lookup that TradeApiControllerTest reuses.
 */
package com.sytenia.ycgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellerix.trade.TradeApiController;

import java.lang.reflect.Field;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The part the app's JavaScript plays: it records each result that the plugin sends. */
    public static class RecordingCallback extends CallbackContext {
        /**
         * A blocking queue, so that results sent from a background thread can be awaited with a
         * timed poll.
         */
        public final LinkedBlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

        public RecordingCallback(CordovaWebView webView) {
            super("TradeApi0", webView);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            results.add(pluginResult);
            // Passing the result on to the superclass keeps Cordova's normal handling, so
            // isFinished still reflects whether keepCallback was set.
            super.sendPluginResult(pluginResult);
        }
    }

    /** The web view that Cordova made for the activity, which holds its PluginManager. */
    public static CordovaWebView webView(CordovaActivity activity) throws Exception {
        // Cordova keeps the web view in CordovaActivity's appView field, which a test class can't
        // reach directly, so it is read by reflection; renaming the field breaks this with
        // NoSuchFieldException.
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        return (CordovaWebView) appView.get(activity);
    }

    @Test
    public void startsWithTheTradeApiPluginRegistered() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CordovaWebView webView = webView(activity);
        CordovaPlugin plugin = webView.getPluginManager().getPlugin("TradeApi");
        // instanceof also fails the test when no plugin is registered under TradeApi, since null
        // is not an instance.
        assertTrue(plugin instanceof TradeApiController);

        RecordingCallback callback = new RecordingCallback(webView);
        assertTrue(plugin.execute("isSupported", new JSONArray("[\"ctp\"]"), callback));
        assertEquals(PluginResult.Status.OK.ordinal(), callback.results.poll().getStatus());
    }
}
