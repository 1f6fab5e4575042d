package com.example.gaodelocation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.alibaba.fastjson.JSON;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowSystem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays the uni-app runtime and Android under Robolectric: it attaches a page instance to a real
 * LocationModule, answers the permission dialog, runs LocationService as Android would and
 * records, in order, what the page receives.
 */
class PageHost {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final Application app = activity.getApplication();
    final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    final ServiceController<LocationService> service = Robolectric.buildService(LocationService.class);
    final LocationModule module = new LocationModule();
    /** What the page received: "name JSON", one entry a callback call or global event. */
    final List<String> received = new ArrayList<>();

    PageHost() {
        module.attachInstance(new UniSDKInstance(activity,
                (event, params) -> received.add(event + " " + JSON.toJSONString(params))));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(activity, LocationService.class), service.get().onBind(null));
    }

    UniJSCallback callback(String name) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                received.add(name + " " + (data instanceof String ? data : JSON.toJSONString(data)));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
    }

    /** The user answers the last permission dialog; the Activity forwards the result to the module. */
    int answerPermissionDialog(boolean grant) {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return request.requestCode;
    }

    /** Android creates and starts the service with the intent the module started, then connects it. */
    void runStartedService() {
        service.withIntent(shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        idle(Duration.ZERO);
    }

    /** The device reports a fix, then the given time passes. */
    void deviceFix(double latitude, double longitude, float speed, Duration after) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(8f);
        fix.setSpeed(speed);
        fix.setTime(ShadowSystem.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
        idle(after);
    }

    void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
