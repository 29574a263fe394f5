/*
 * Robolectric tests for the Cordova plugin registered as "DeviceIdentifier", which is built
 * through the app's config parser and a PluginManager before each test. Every result the plugin
 * sends lands in one list, and the tests check it by index in send order. Android 9 is simulated
 * by overwriting the static SDK_INT, and the original value is put back after each test.
 */
package com.peldator;

import static android.Manifest.permission.READ_PHONE_STATE;
import static org.apache.cordova.PluginResult.Status.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.List;
import org.apache.cordova.*;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdentifierPluginTest {
    private static final String IMEI = "356938035643809", ANDROID_ID = "9774d56d682e549c";
    /**
     * Captured when the test instance is created so that restoreSdk can undo the static change
     * androidNine makes, which would otherwise carry over into later tests.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    private final List<PluginResult> results = new ArrayList<>();
    /**
     * Overrides sendPluginResult to record each result instead of passing it on, so the null web
     * view is never used.
     */
    private final CallbackContext callback = new CallbackContext("id", null) {
        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }
    };
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
    /**
     * Held in a field because the permission test hands request results to it directly.
     */
    private final CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
    private CordovaPlugin plugin;

    @Before
    public void loadPlugin() {
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(activity);
        plugin = new PluginManager(new CordovaWebViewImpl(new SystemWebViewEngine(activity, parser.getPreferences())),
                cordova, parser.getPluginEntries()).getPlugin("DeviceIdentifier");
    }

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /**
     * getStatus returns an int, so the expected status is compared by its ordinal before the
     * message is returned.
     */
    private String resultOf(PluginResult.Status status, int index) {
        assertEquals(status.ordinal(), results.get(index).getStatus());
        return results.get(index).getStrMessage();
    }

    /**
     * Permission state is left alone here, so each test decides whether READ_PHONE_STATE is
     * granted.
     */
    private void androidNine(boolean telephony) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, telephony);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId(IMEI);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
    }

    @Test
    public void getGivesAndroidIdOnAndroidTen() throws Exception {
        // No ANDROID_ID has been stored yet, so the plugin answers false with an ERROR at index 0.
        assertFalse(plugin.execute("get", new JSONArray(), callback));
        resultOf(ERROR, 0);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        assertTrue(plugin.execute("get", new JSONArray(), callback));
        assertEquals(ANDROID_ID, resultOf(OK, 1));
    }

    @Test
    public void getGivesImeiOnAndroidNineWithTelephony() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(READ_PHONE_STATE);
        androidNine(true);
        plugin.execute("get", new JSONArray(), callback);
        // The permission stays granted, and only the telephony feature changes between the two
        // calls.
        androidNine(false);
        plugin.execute("get", new JSONArray(), callback);
        assertEquals(IMEI, resultOf(OK, 0));
        assertEquals(ANDROID_ID, resultOf(OK, 1));
    }

    @Test
    public void getAsksForPhoneStateAndAnswersOnTheResult() throws Exception {
        androidNine(true);
        // Denied comes first. The first pass yields index 0 (kept NO_RESULT) and index 1
        // (ILLEGAL_ACCESS_EXCEPTION). The second pass yields index 2 (kept NO_RESULT) and index 3
        // (OK with the IMEI).
        for (int grant : new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED }) {
            assertTrue(plugin.execute("get", new JSONArray(), callback));
            assertTrue(results.get(results.size() - 1).getKeepCallback());
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(new String[] { READ_PHONE_STATE }, request.requestedPermissions);
            if (grant == PackageManager.PERMISSION_GRANTED) {
                // The grant is recorded before the result is delivered, so the app's permission
                // state agrees with the granted answer.
                shadowOf(activity.getApplication()).grantPermissions(READ_PHONE_STATE);
            }
            cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions, new int[] { grant });
        }
        resultOf(NO_RESULT, 0);
        resultOf(ILLEGAL_ACCESS_EXCEPTION, 1);
        assertEquals(IMEI, resultOf(OK, 3));
    }

    @Test
    public void otherActionIsAnError() throws Exception {
        // Any action other than "get" is rejected with false and an ERROR result.
        assertFalse(plugin.execute("set", new JSONArray(), callback));
        resultOf(ERROR, 0);
    }
}
