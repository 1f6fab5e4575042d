/*
 * Drives LocationModule end to end under Robolectric through a PageHost, as a uni-app page would:
 * calling its methods, answering the permission dialog, simulating device fixes and running the
 * main looper's clock. Each test then reads the host's ordered received list, where each entry is
 * a callback or event name, a space and the JSON payload. Time moves only inside deviceFix and
 * idle, so timeouts and update intervals are checked against exact durations.
 */
package com.example.gaodelocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

/**
 * GeocoderShadow replaces the device geocoder, so an address is "网格 " plus the coordinates rounded
 * to two decimals: 39.9087,116.3975 gives 39.91,116.40.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderShadow.class)
public class LocationModuleTest {
    /**
     * JUnit builds a new instance for each test method, so each test starts with its own Activity,
     * service controller and empty received list.
     */
    private final PageHost host = new PageHost();

    private static JSONObject options(String json) {
        return JSONObject.parseObject(json);
    }

    /** The JSON a page got, after checking which callback or event it came from. */
    private JSONObject received(int index, String name) {
        // For the entry "single {...}" and the name "single", the prefix check passes and parsing
        // starts after the space, at index 7.
        String entry = host.received.get(index);
        assertTrue(entry, entry.startsWith(name + " "));
        return JSONObject.parseObject(entry.substring(name.length() + 1));
    }

    /**
     * Granting in the shadow makes the module's permission check pass at once, so no dialog is
     * shown.
     */
    private void grantLocation() {
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Permission comes first so startLocation starts the service instead of asking. The "start"
     * callback then takes entry 0, and later entries start at index 1.
     */
    private void startService(String json) {
        grantLocation();
        host.module.startLocation(options(json), host.callback("start"));
        host.runStartedService();
    }

    /**
     * True while a client still has a listener registered with the shadow LocationManager.
     */
    private boolean deviceListened() {
        return !shadowOf(host.locationManager).getLocationUpdateListeners().isEmpty();
    }

    @Test
    public void singleLocationAsksPermissionThenGivesTheDeviceFix() {
        host.module.singleLocation(options("{}"), host.callback("single"));
        assertEquals(1013, host.answerPermissionDialog(true));
        host.deviceFix(39.9087, 116.3975, 0f, Duration.ZERO);

        assertEquals(1, host.received.size());
        JSONObject fix = received(0, "single");
        assertEquals(39.9087, fix.getDoubleValue("latitude"), 1e-9);
        assertEquals(116.3975, fix.getDoubleValue("longitude"), 1e-9);
        // PageHost gives every simulated fix an accuracy of 8, and a GPS-provider fix gives
        // location type 1.
        assertEquals(8.0, fix.getDoubleValue("accuracy"), 1e-9);
        assertEquals("网格 39.91,116.40", fix.getString("address"));
        assertEquals(1, fix.getIntValue("locationType"));
        assertTrue(fix.getLongValue("time") > 0);
        assertFalse("the client is released after its one result", deviceListened());
    }

    @Test
    public void singleLocationReportsDenialAndLocationOff() {
        host.module.singleLocation(options("{}"), host.callback("single"));
        host.answerPermissionDialog(false);
        assertEquals(403, received(0, "single").getIntValue("error"));

        grantLocation();
        shadowOf(host.locationManager).setLocationEnabled(false);
        host.module.singleLocation(options("{}"), host.callback("single"));
        assertEquals(10001, received(1, "single").getIntValue("error"));
        // With the switch off, the module answers 10001 before any client registers a listener.
        assertFalse("no client is made", deviceListened());
    }

    @Test
    public void singleLocationTimesOutWithAMapError() {
        grantLocation();
        host.module.singleLocation(options("{\"timeout\":3000}"), host.callback("first"));
        host.module.singleLocation(options("{\"timeout\":3000}"), host.callback("second"));
        // Only the second call's listener remains, so the first callback never receives anything,
        // as the size check of 1 confirms.
        assertEquals("the second call replaces the first client",
                1, shadowOf(host.locationManager).getLocationUpdateListeners().size());
        host.idle(Duration.ofMillis(3000));
        assertEquals(1, host.received.size());
        assertEquals(14, received(0, "second").getIntValue("error"));

        // A timeout of 0 falls back to 20 s: there is nothing at 19 999 ms, and error 14 arrives
        // at exactly 20 000 ms.
        host.module.singleLocation(options("{\"timeout\":0}"), host.callback("default"));
        host.idle(Duration.ofMillis(19999));
        assertEquals(1, host.received.size());
        host.idle(Duration.ofMillis(1));
        assertEquals(14, received(1, "default").getIntValue("error"));
    }

    @Test
    public void startLocationRunsTheServiceAtTheGivenInterval() {
        host.module.setLocationCallback(host.callback("callback"));
        host.module.startLocation(options("{\"interval\":10000}"), host.callback("start"));
        assertEquals(1011, host.answerPermissionDialog(true));
        host.runStartedService();
        assertEquals("service_started", received(0, "start").getString("status"));
        // The service runs in the foreground with notification 1001 on location_channel and holds
        // a wake lock while tracking.
        Notification notification = shadowOf(host.service.get()).getLastForegroundNotification();
        assertEquals("location_channel", notification.getChannelId());
        assertEquals(1001, shadowOf(host.service.get()).getLastForegroundNotificationId());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Fixes arrive 5 s apart at 31.23, 32.23, 33.23 and 34.23. With a 10 s interval only the
        // first and third reach the page, giving 5 entries with the start callback.
        for (int i = 0; i < 4; i++) {
            host.deviceFix(31.23 + i, 121.47, 4.5f, Duration.ofSeconds(5));
        }
        assertEquals(5, host.received.size());
        JSONObject event = received(1, "onLocationUpdate");
        assertEquals(31.23, event.getDoubleValue("latitude"), 1e-9);
        assertEquals(4.5, event.getDoubleValue("speed"), 1e-9);
        assertEquals("网格 31.23,121.47", event.getString("address"));
        // Each delivered fix goes out as the onLocationUpdate event and then to the location
        // callback, with equal payloads.
        assertEquals(event, received(2, "callback"));
        assertEquals(33.23, received(3, "onLocationUpdate").getDoubleValue("latitude"), 1e-9);
        assertEquals(33.23, received(4, "callback").getDoubleValue("latitude"), 1e-9);
    }

    @Test
    public void serviceDefaultsToFiveSecondsAndFiresAMapErrors() {
        startService("{\"interval\":0}");
        host.deviceFix(31.23, 121.47, 1f, Duration.ofSeconds(5));
        // No callback is set, so fixes appear only as events. The 20 s without a fix after 31.24
        // yields one error 14.
        host.deviceFix(31.24, 121.47, 1f, Duration.ofSeconds(20));
        assertEquals(4, host.received.size());
        assertEquals(31.24, received(2, "onLocationUpdate").getDoubleValue("latitude"), 1e-9);
        assertEquals(14, received(3, "onLocationError").getIntValue("error"));

        // New options on the running service take effect without a restart: of four fixes 5 s
        // apart two pass, the last at latitude 34.
        host.service.get().setCurrentOptions(options("{\"interval\":10000}"));
        for (int i = 0; i < 4; i++) {
            host.deviceFix(32 + i, 121.47, 1f, Duration.ofSeconds(5));
        }
        assertEquals("a bound caller's new interval applies", 6, host.received.size());
        assertEquals(34, received(5, "onLocationUpdate").getDoubleValue("latitude"), 1e-9);
    }

    @Test
    public void startLocationReportsDenialAndLocationOff() {
        host.module.startLocation(options("{}"), host.callback("start"));
        host.answerPermissionDialog(false);
        // Denial here gives 10002, not the 403 that singleLocation reports.
        assertEquals(10002, received(0, "start").getIntValue("error"));

        grantLocation();
        shadowOf(host.locationManager).setLocationEnabled(false);
        host.module.startLocation(options("{}"), host.callback("start"));
        assertEquals(10001, received(1, "start").getIntValue("error"));
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void stopLocationStopsTrackingAndTheService() {
        startService("{}");
        host.module.stopLocation(host.callback("stop"));
        assertEquals("service_stopped", received(1, "stop").getString("status"));
        assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());
        assertEquals(LocationService.class.getName(),
                shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
        assertFalse(deviceListened());

        // Once the service is destroyed its wake lock is released, and a fix 30 s later reaches no
        // one.
        host.service.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        host.deviceFix(31.23, 121.47, 1f, Duration.ofSeconds(30));
        assertEquals(2, host.received.size());
    }

    @Test
    public void activityDestroyReleasesTheSingleClientAndTheService() {
        startService("{}");
        // A pending single request with the default 20 s timeout. Idling 30 s after teardown
        // yields no error, so that client was destroyed too.
        host.module.singleLocation(options("{}"), host.callback("single"));
        host.module.onActivityDestroy();
        host.service.destroy();
        assertFalse(deviceListened());
        assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());
        assertNotNull(shadowOf(host.app).getNextStoppedService());
        host.idle(Duration.ofSeconds(30));
        assertEquals(1, host.received.size());
    }

    @Test
    public void openLocationSettingsFallsBackToTheGeneralSettings() {
        // By default Robolectric records started activities without resolving them, so the
        // location settings intent shows with only FLAG_ACTIVITY_NEW_TASK set.
        host.module.openLocationSettings();
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, opened.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.getFlags());

        // From here startActivity throws for an intent no app resolves. Only the general settings
        // intent is made resolvable, so the module falls back to it.
        shadowOf(host.app).checkActivities(true);
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "Settings";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_SETTINGS), settings);
        host.module.openLocationSettings();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(host.app).getNextStartedActivity().getAction());
    }
}
