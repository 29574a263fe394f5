/*
 * A Cordova plugin answers the "get" action with a device identifier: the IMEI on telephony
 * devices up to Android 9, otherwise the ANDROID_ID setting. When the IMEI is wanted but
 * READ_PHONE_STATE is not granted, execute requests it and leaves the call pending with NO_RESULT,
 * and onRequestPermissionResult finishes it later. The latest CallbackContext is kept in a field,
 * so each later reply goes to the most recent call.
 */
package com.peldator;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class DeviceIdentifierPlugin extends CordovaPlugin {

    private static final String LOG_TAG = "IMEI";
    public static final int REQUEST_CODE = 0;
    static final int MAX_IMEI_SDK = Build.VERSION_CODES.P;

    private String[] permissions = { Manifest.permission.READ_PHONE_STATE };
    private CallbackContext callbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // Stored so that getDeviceIdentifier and the permission callback, which may run later,
        // reply on the same channel.
        this.callbackContext = callbackContext;

        if (action.equals("get")) {
            if (useIMEI() && !hasPermission()) {
                requestPermission(REQUEST_CODE);
                // NO_RESULT with keepCallback leaves the JavaScript callback open until the
                // permission answer arrives; returning true marks the action as handled.
                PluginResult proceedPluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
                proceedPluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(proceedPluginResult);
                return true;
            }

            return getDeviceIdentifier();
        } else {
            // Any action other than "get" gets an ERROR result and returns false.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
            return false;
        }
    }

    public boolean getDeviceIdentifier() {
        String deviceId = null;
        if (useIMEI()) {
            TelephonyManager telephonyManager = (TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);

            // Checked again because getDeviceIdentifier is also called directly; without the grant
            // deviceId stays null and the caller gets ERROR.
            if (ActivityCompat.checkSelfPermission(this.cordova.getActivity().getApplicationContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                deviceId = null;
            } else {
                deviceId = telephonyManager.getDeviceId();
            }
        } else {
            deviceId = Settings.Secure.getString(cordova.getActivity().getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }

        // A null identifier, from a missing permission or a lookup that returns none, is reported
        // as ERROR.
        if (deviceId != null) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, deviceId));
            return true;
        } else {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
            return false;
        }
    }

    // The IMEI is only read on telephony devices up to Android 9; otherwise ANDROID_ID is used
    private boolean useIMEI()
    {
        return Build.VERSION.SDK_INT <= MAX_IMEI_SDK && this.cordova.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public boolean hasPermission() {
        for (String p : permissions) {
            if (!PermissionHelper.hasPermission(this, p)) {
                return false;
            }
        }
        return true;
    }

    public void requestPermission(int requestCode) {
        PermissionHelper.requestPermissions(this, requestCode, permissions);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
        // A single denied entry ends the request with ILLEGAL_ACCESS_EXCEPTION, and the identifier
        // is not read.
        for(int r:grantResults)
        {
            if(r == PackageManager.PERMISSION_DENIED)
            {
                Log.d(LOG_TAG, "Permission Denied for IMEI plugin!");
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION));
                return;
            }
        }
        // Only results for REQUEST_CODE (0) go on to read the identifier; any other code sends
        // nothing.
        if (requestCode == REQUEST_CODE)
            getDeviceIdentifier();
    }
}
