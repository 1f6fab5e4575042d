/*
 * Reports whether the device's system location switch is on, so callers can refuse to locate while
 * it is off.
 */
package com.example.gaodelocation;

import android.content.Context;
import android.location.LocationManager;

import androidx.core.location.LocationManagerCompat;

/**
 * 系统定位工具
 */
public class LocationUtils {

    /**
     * 系统定位开关是否开启
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing location service counts as off.
        return locationManager != null && LocationManagerCompat.isLocationEnabled(locationManager);
    }
}
