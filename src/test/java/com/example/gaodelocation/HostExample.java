package com.example.gaodelocation;

import static org.robolectric.Shadows.shadowOf;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * The start: a page calls the plugin as uni-app would, and prints what it receives. Run with
 * mvn -q test -Dtest=HostExample (surefire's own run leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderShadow.class)
public class HostExample {
    @Test
    public void run() {
        PageHost host = new PageHost();
        host.module.singleLocation(JSONObject.parseObject("{\"timeout\":8000}"), host.callback("singleLocation"));
        System.out.println("permission dialog " + host.answerPermissionDialog(true) + ": granted");
        host.deviceFix(39.9087, 116.3975, 0f, Duration.ofSeconds(1));

        host.module.setLocationCallback(host.callback("locationCallback"));
        host.module.startLocation(JSONObject.parseObject("{\"interval\":10000}"), host.callback("startLocation"));
        host.runStartedService();
        // A fix every 5 s from the device; the page gets one every 10 s.
        for (int i = 0; i < 5; i++) {
            host.deviceFix(31.2304 + i * 0.01, 121.4737, 4.5f, Duration.ofSeconds(5));
        }
        host.module.stopLocation(host.callback("stopLocation"));
        host.module.openLocationSettings();
        host.received.forEach(System.out::println);
        System.out.println("activity started: " + shadowOf(host.app).getNextStartedActivity());
    }
}
