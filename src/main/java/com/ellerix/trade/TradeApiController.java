/*
 * Exposes device checks to a Cordova web layer: execute dispatches four actions that test a broker
 * mode, report or request a fixed permission set, and gather device information for a mode.
 * Permission requests and device collection finish later, so execute first sends a kept NO_RESULT,
 * and the final OK or ERROR comes from onRequestPermissionResult or from the background task.
 * Pending permission callbacks sit in a map keyed by request code, and the UFX helper's one-time
 * setup is tracked in a shared flag. Collected device data is Base64-encoded (NO_WRAP, so no line
 * breaks) before it is returned as JSON.
 */
package com.ellerix.trade;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.apexsoft.deviceinfo.library.DeviceInfo;
import com.apexsoft.deviceinfo.library.DeviceResult;
import com.hundsun.base.HsSysInfoUtils;
import com.sfit.ctp.info.DeviceInfoManager;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TradeApiController extends CordovaPlugin {
    private final String TAG = TradeApiController.class.getSimpleName();
    /**
     * Checked one by one by hasPermission and requested together by permissionCheck; every entry
     * must be granted for an OK result.
     */
    private final String[] permissionList = {
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_WIFI_STATE",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.READ_PHONE_STATE",
            "android.permission.INTERNET",
            "android.permission.ACCESS_FINE_LOCATION",
    };

    /**
     * Set after HsSysInfoUtils is initialized, so later UFX requests on this plugin instance skip
     * initialization.
     */
    private boolean isUFXInit = false;

    /**
     * Maps a request code, as a string, to the callback waiting for that permission result; filled
     * in permissionCheck and read in onRequestPermissionResult.
     */
    private HashMap<String, CallbackContext> reqPermissionMap = new HashMap<>();

    /**
     * Returns true when the action was handled, including when an exception is turned into a
     * JSON_EXCEPTION result. Returns false for unknown actions and for failed argument checks,
     * after an ERROR result has already been sent.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        try {
            switch (action) {
                case "isSupported":
                    // 判斷是否支援該交易系統的裝置資訊
                    if (args == null || args.length() == 0 || !(args.get(0) instanceof String)) {
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                        return false;
                    }

                    // Guards against sending a second result on a context that has already
                    // finished.
                    if (!callbackContext.isFinished()) {
                        String brokerMode = args.getString(0);
                        // Matching ignores case, so "ctp" upper-cases to "CTP" and passes; the
                        // break skips the ERROR below.
                        if (isSupported(brokerMode)) {
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                            break;
                        }
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                    }

                    break;
                case "hasPermission":
                    this.hasPermission(callbackContext);
                    break;
                case "requestPermission":
                    // NO_RESULT with keepCallback set through an instance initializer leaves the
                    // JavaScript callback open, so the permission outcome can be sent later from
                    // onRequestPermissionResult.
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.NO_RESULT) {
                        {
                            setKeepCallback(true);
                        }
                    });
                    this.permissionCheck(callbackContext);
                    break;
                case "getDeviceInfo":
                    // Requires args[0] to be an object holding a string brokerMode, e.g.
                    // {"brokerMode":"ctp"}; anything else gets an ERROR with a message.
                    if (
                            args == null
                                    || args.length() == 0
                                    || !(args.get(0) instanceof JSONObject)
                                    || !args.getJSONObject(0).has("brokerMode")
                                    || !(args.getJSONObject(0).get("brokerMode") instanceof String)
                    ) {
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, new JSONObject() {
                            {
                                try {
                                    put("message", "Get device information fail. BrokerMode is null");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }));
                        return false;
                    }

                    // Kept open as with requestPermission, because AsyncGetInfoTask sends the real
                    // result later.
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.NO_RESULT) {
                        {
                            setKeepCallback(true);
                        }
                    });
                    String brokerMode = args.getJSONObject(0).getString("brokerMode");
                    this.getDeviceInfo(brokerMode, callbackContext);
                    break;
                default:
                    return false;
            }

        } catch (Exception e) {
            // Any exception from the JSON accessors or the handlers ends here, and the action
            // still counts as handled.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
            return true;
        }

        return true;
    }

    /**
     * Upper-cases the mode and accepts exactly CTP, UFX or APEX, so "Ufx" passes while null, "" or
     * "CTPX" fail.
     */
    private boolean isSupported(String mode) {
        if (mode == null) {
            return false;
        }

        boolean ret = false;
        String modeCode = mode.toUpperCase();

        if ("CTP".equals(modeCode)) {
            ret = true;
        } else if ("UFX".equals(modeCode)) {
            ret = true;
        } else if ("APEX".equals(modeCode)) {
            ret = true;
        }

        return ret;
    }

    /**
     * Sends ERROR at the first permission not held. The break and the isFinished check below stop
     * a later OK, so OK is sent only when all listed permissions are held.
     */
    private void hasPermission(CallbackContext callbackContext) {
        for (String perm : permissionList) {
            if (!this.cordova.hasPermission(perm)) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                break;
            }
        }

        if (!callbackContext.isFinished()) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        }
    }

    private void permissionCheck(CallbackContext callbackContext) {
        // A random code from 0 to 99 tags this request; the callback is stored under it so
        // onRequestPermissionResult can find it.
        int requestCode = (int) (Math.random() * 100);
        this.cordova.requestPermissions(this, requestCode, permissionList);
        this.reqPermissionMap.put(String.valueOf(requestCode), callbackContext);
    }

    /**
     * Ignores request codes this plugin did not store. Any denied entry yields ERROR; otherwise OK
     * is sent, including when grantResults is empty.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        String strCode = String.valueOf(requestCode);
        if (!this.reqPermissionMap.containsKey(strCode)) {
            return;
        }

        CallbackContext callbackContext = this.reqPermissionMap.get(strCode);
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                return;
            }
        }

        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    /**
     * Upper-cases the mode so the task's exact CTP/UFX/APEX comparisons match, then starts the
     * task. A null mode, or a failure while starting the task, is reported here as ERROR with a
     * message.
     */
    private void getDeviceInfo(String brokerMode, CallbackContext callbackContext) {
        try {
            if (brokerMode == null) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, new JSONObject() {
                    {
                        try {
                            put("message", "Get device information fail. BrokerMode is null.");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, "Execute asynchronous task with error", e);
                        }
                    }
                }));
                return;
            }

            String brokerCode = brokerMode.toUpperCase();
            new AsyncGetInfoTask(callbackContext).execute(brokerCode);
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, new JSONObject() {
                {
                    try {
                        put("message", "Get device information fail.");
                        put("exception", e.getMessage());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "Execute asynchronous task with error", e);
                    }
                }
            }));
        }
    }

    /**
     * Collects device data off the main thread for one upper-cased broker code and answers the
     * stored callback. A recognized code with usable data ends in resolve, and every path then
     * calls reject. Reject sends ERROR only if no result was sent yet, so unknown codes and failed
     * collection produce the error, with any exception message.
     */
    @SuppressLint("StaticFieldLeak")
    private class AsyncGetInfoTask extends AsyncTask<String, Void, Void> {
        CallbackContext callbackContext;

        AsyncGetInfoTask(CallbackContext callbackContext) {
            this.callbackContext = callbackContext;
        }

        @Override
        protected Void doInBackground(String... strings) {
            // A missing code sends ERROR at once. Execution continues with a null brokerType that
            // matches no branch, and the final reject is skipped because the context is finished.
            if (strings == null || strings.length == 0) {
                this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, new JSONObject() {
                    {
                        try {
                            put("message", "無法識別交易系統，交易系統代號為 null");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }));
            }

            String brokerType = strings != null ? strings[0] : null;

            String errMsg = null;
            String encodeInfo = null;
            // Stays -1 unless CTP data was collected; the check below uses it to decide whether to
            // resolve.
            int srcLength = -1;
            if ("CTP".equals(brokerType)) {
                try {
                    // 取得裝置資訊
                    byte[] collectInfo = DeviceInfoManager.getCollectInfo(cordova.getContext());

                    // Base64 Encode
                    encodeInfo = new String(Base64.encode(collectInfo, Base64.NO_WRAP), StandardCharsets.UTF_8);
                    // length is the raw byte count, not the encoded size: 10 collected bytes give
                    // length 10 and a 16-character Base64 string. It stays -1 if collection throws
                    // or returns null, and then nothing is resolved.
                    srcLength = collectInfo != null ? collectInfo.length : -1;
                } catch (Exception e) {
                    Log.e(TAG, "Get device information fail", e);
                    errMsg = e.getMessage();
                }

                if (srcLength != -1) {
                    // Copied into effectively final locals because the anonymous JSONObject
                    // initializer captures them.
                    String finalEncodeInfo = encodeInfo;
                    int finalSrcLength = srcLength;
                    resolve(new JSONObject() {
                        {
                            try {
                                put("encodeInfo", finalEncodeInfo);
                                put("length", finalSrcLength);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } else if ("UFX".equals(brokerType)) {
                // Initializes the UFX helper with the app context only on this plugin instance's
                // first UFX request.
                if (!isUFXInit) {
                    HsSysInfoUtils.getInstance().init(cordova.getContext());
                    isUFXInit = true;
                }

                // 獲取手機環境參數
                String systemInfo = null;
                String systemInfoCompletion = null;
                String abnormalType = null;
                String detailError = null;
                // If any getter throws, the values after it stay null and the message is kept for
                // reject.
                try {
                    systemInfo = HsSysInfoUtils.getInstance().getSysInfo();
                    systemInfoCompletion = HsSysInfoUtils.getInstance().getSysInfoCompletion();
                    abnormalType = HsSysInfoUtils.getInstance().getAbnormalType();
                    detailError = HsSysInfoUtils.getInstance().getDetailError();
                } catch (Exception e) {
                    Log.e(TAG, "Get device information fail", e);
                    errMsg = e.getMessage();
                }

                // Only encode and resolve when both system info values were obtained; otherwise fall through to reject
                if (systemInfo != null && systemInfoCompletion != null) {
                    // android.util.Base64
                    systemInfo = new String(Base64.encode(systemInfo.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), StandardCharsets.UTF_8);
                    systemInfoCompletion = new String(Base64.encode(systemInfoCompletion.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), StandardCharsets.UTF_8);

                    String finalSystemInfo = systemInfo;
                    String finalSystemInfoCompletion = systemInfoCompletion;
                    // abnormalType and detailError are not required. A null value passed to
                    // JSONObject.put removes the key, so those fields may be missing from the
                    // result.
                    String finalAbnormalType = abnormalType;
                    String finalDetailError = detailError;
                    resolve(new JSONObject() {
                        {
                            try {
                                put("systemInfo", finalSystemInfo);
                                put("completeIndex", finalSystemInfoCompletion);
                                put("abnormalType", finalAbnormalType);
                                put("detailError", finalDetailError);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } else if ("APEX".equals(brokerType)) {
                // The result code is returned as a string, and the version and result strings are
                // Base64-encoded from their UTF-8 bytes. This branch resolves with no separate
                // success check.
                DeviceResult deviceResult =
                        DeviceInfo.getInstance(cordova.getContext()).getInfo(0, 0);

                String code = String.valueOf(deviceResult.getCode());
                String version = new String(Base64.encode(deviceResult.getRsaVersion().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), StandardCharsets.UTF_8);
                String result = new String(Base64.encode(deviceResult.getResult().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), StandardCharsets.UTF_8);

                resolve(new JSONObject() {
                    {
                        try {
                            put("code", code);
                            put("version", version);
                            put("result", result);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            // Reached on every path; after a successful resolve the context is finished and reject
            // sends nothing.
            String finalErrMsg = errMsg;
            reject(new JSONObject() {
                {
                    try {
                        put("message", "取得裝置資訊失敗");
                        if (finalErrMsg != null) {
                            put("exception", finalErrMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            return null;
        }

        /**
         * Sends OK only while a callback exists and no earlier result has finished it, so the
         * first resolve or reject wins.
         */
        private void resolve(JSONObject result) {
            if (this.callbackContext == null) {
                Log.i(TAG, "Callback is null");
                return;
            }

            if (this.callbackContext.isFinished()) {
                return;
            }

            this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
        }

        /**
         * Same guards as resolve, but the result is sent with ERROR status.
         */
        private void reject(JSONObject result) {
            if (this.callbackContext == null) {
                Log.i(TAG, "Callback is null");
                return;
            }

            if (this.callbackContext.isFinished()) {
                return;
            }

            this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, result));
        }
    }
}
