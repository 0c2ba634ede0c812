/*
 * Drives the FakeGpsDetector plugin through the bridge and checks its two calls. checkFakeGps is
 * tested against installed packages, the mock location app op and the last known GPS fix.
 * getCurrentPosition is tested against permission requests, simulated fixes, its timeout and
 * disabled providers. Helpers build fixes with a chosen age and mock flag, install fake packages,
 * and unwrap a checkFakeGps reply. Waiting tests first post a call and confirm there is no reply
 * yet. They then change the shadow state or clock and call reply again with the same callbackId.
 */
package com.ralterix.absensi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;

/** The FakeGpsDetector plugin called through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class FakeGpsPluginTest extends BridgeCase {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;

    private ShadowLocationManager locations() {
        return shadowOf(activity.getSystemService(LocationManager.class));
    }

    /**
     * Builds a fix that is ageMs old on both the wall clock and the elapsed realtime clock, so an
     * age computed from either clock comes out the same.
     */
    private static Location fix(String provider, long ageMs, boolean mock) {
        Location location = new Location(provider);
        location.setLatitude(-6.2);
        location.setLongitude(106.8);
        location.setAccuracy(8f);
        location.setTime(System.currentTimeMillis() - ageMs);
        // Milliseconds become nanoseconds in long arithmetic; for example, 2000 ms puts the fix
        // 2,000,000,000 ns before now.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - ageMs * 1_000_000L);
        location.setMock(mock);
        return location;
    }

    /**
     * Registers a package with the given requested permissions. Its uid is 10100 plus the name's
     * length, so "org.example.mocker" gets 10118, and the app op mode below is keyed on that uid
     * and name.
     */
    private PackageInfo install(String packageName, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = 10_100 + packageName.length();
        shadowOf(activity.getPackageManager()).installPackage(info);
        return info;
    }

    private JSONObject checkFakeGps() throws Exception {
        return call("FakeGpsDetector", "checkFakeGps", "{}").getJSONObject("data");
    }

    @Test
    public void checkFakeGpsFindsNothingOnCleanDevice() throws Exception {
        JSONObject data = checkFakeGps();
        // On a clean device every flag is false, both text fields are empty, and no coordinates
        // are sent because no fix is reported.
        for (String flag : new String[] { "isFakeGps", "isMockLocation", "isAppInstalled", "isMockSettingEnabled" }) {
            assertFalse(flag, data.getBoolean(flag));
        }
        assertEquals("", data.getString("detectedAppName"));
        assertEquals("", data.getString("reason"));
        assertFalse(data.has("latitude"));
    }

    @Test
    public void checkFakeGpsFindsListedAppAndAllowedMockLocationApp() throws Exception {
        // A package the plugin is expected to recognise by name alone, with no permissions
        // requested.
        install("com.lexa.fakegps");
        JSONObject data = checkFakeGps();
        assertTrue(data.getBoolean("isFakeGps"));
        assertTrue(data.getBoolean("isAppInstalled"));
        assertEquals("com.lexa.fakegps", data.getString("detectedAppName"));
        assertEquals("Aplikasi pemalsu lokasi (com.lexa.fakegps) terpasang di perangkat.", data.getString("reason"));
        assertFalse(data.getBoolean("isMockSettingEnabled"));

        // A package that requests ACCESS_MOCK_LOCATION and whose mock location op is allowed for
        // its uid and name must set isMockSettingEnabled.
        PackageInfo mocker = install("org.example.mocker", Manifest.permission.ACCESS_MOCK_LOCATION);
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MOCK_LOCATION, mocker.applicationInfo.uid,
            mocker.packageName, AppOpsManager.MODE_ALLOWED);
        data = checkFakeGps();
        assertTrue(data.getBoolean("isMockSettingEnabled"));
        // The reason still names the installed app, so that finding takes precedence over the mock
        // setting in the reason text.
        assertEquals("Aplikasi pemalsu lokasi (com.lexa.fakegps) terpasang di perangkat.", data.getString("reason"));
    }

    @Test
    public void checkFakeGpsFlagsRecentMockFixOnly() throws Exception {
        // Advancing ten minutes keeps elapsed realtime positive after the fixes below subtract up
        // to 301 seconds.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        shadowOf(activity.getApplication()).grantPermissions(FINE);
        // A mocked last known fix that is 301 s old must be ignored, while one that is 2 s old
        // must be flagged.
        locations().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 301_000, true));
        assertFalse(checkFakeGps().getBoolean("isMockLocation"));

        locations().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 2_000, true));
        JSONObject data = checkFakeGps();
        assertTrue(data.getBoolean("isFakeGps"));
        assertTrue(data.getBoolean("isMockLocation"));
        assertEquals("Sinyal GPS terdeteksi dimanipulasi oleh Mock Provider (isMock=true).", data.getString("reason"));
        // The flagged fix's coordinates and accuracy are echoed in the result.
        assertEquals(-6.2, data.getDouble("latitude"), 0);
        assertEquals(106.8, data.getDouble("longitude"), 0);
        assertEquals(8.0, data.getDouble("accuracy"), 0);
    }

    @Test
    public void getCurrentPositionAsksForPermissionAndRejectsDenial() throws Exception {
        String callbackId = post("FakeGpsDetector", "getCurrentPosition", "{}");
        // Without granted permissions the call waits on a permission request, so no answer exists
        // yet.
        assertNull(reply(callbackId));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // containsAll lets the request hold other permissions besides the two location ones.
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(FINE, COARSE)));
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // Denying every permission through the activity callback must reject the pending call with
        // the same callbackId.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        assertEquals("PERMISSION_DENIED", errorCode(reply(callbackId)));
    }

    @Test
    public void getCurrentPositionResolvesGpsFix() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(FINE, COARSE);
        // With the network provider off, only a GPS fix can answer the call.
        locations().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        String callbackId = post("FakeGpsDetector", "getCurrentPosition", "{\"timeout\":10000}");
        assertNull(reply(callbackId));
        // simulateLocation delivers the fix to registered listeners; the following reply runs the
        // loopers that carry it back.
        locations().simulateLocation(fix(LocationManager.GPS_PROVIDER, 250, false));

        JSONObject data = reply(callbackId).getJSONObject("data");
        assertEquals(-6.2, data.getDouble("latitude"), 0);
        assertEquals(106.8, data.getDouble("longitude"), 0);
        assertEquals(8.0, data.getDouble("accuracy"), 0);
        assertEquals("gps", data.getString("provider"));
        assertFalse(data.getBoolean("isMock"));
        // The age is exactly 250 because the shadow clock does not move between building the fix
        // and the plugin reading it.
        assertEquals(250, data.getLong("ageMs"));
        assertTrue(data.getLong("timestamp") <= System.currentTimeMillis() - 250);
    }

    @Test
    public void getCurrentPositionTimesOutOrFallsBackToNetwork() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(FINE, COARSE);
        locations().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        String callbackId = post("FakeGpsDetector", "getCurrentPosition", "{\"timeout\":10000}");
        assertNull(reply(callbackId));
        // Idling the main looper for the full 10000 ms timeout with no fix delivered must reject
        // the call as TIMEOUT.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        assertEquals("TIMEOUT", errorCode(reply(callbackId)));

        callbackId = post("FakeGpsDetector", "getCurrentPosition", "{\"timeout\":10000}");
        assertNull(reply(callbackId));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
        // After 7 seconds without a fix, a network fix arrives; it must be accepted with its
        // provider named and its mock flag passed through rather than refused.
        locations().simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 0, true));
        JSONObject data = reply(callbackId).getJSONObject("data");
        assertEquals("network", data.getString("provider"));
        assertTrue(data.getBoolean("isMock"));

        locations().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With both providers off, the call must reject at once, since call reads the reply
        // without advancing the clock.
        assertEquals("LOCATION_DISABLED", errorCode(call("FakeGpsDetector", "getCurrentPosition", "{}")));
    }
}
