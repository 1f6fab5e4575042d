/*
 * Checks and requests location permissions: the two foreground ones together, and background
 * location as a separate request from Android 10 on.
 */
package com.example.gaodelocation;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * 定位权限工具
 */
public class PermissionUtils {

    /**
     * 前台定位所需权限：精确与粗略定位
     */
    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * 精确与粗略定位权限都已授予时返回 true
     */
    public static boolean checkLocationPermission(Context context) {
        // Stops at the first permission not granted, so a user who granted only coarse location
        // gets false.
        for (String permission : LOCATION_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 申请前台定位权限，结果回到 Activity 的 onRequestPermissionsResult
     */
    public static void requestLocationPermission(Activity activity, int requestCode) {
        // The answer arrives later rather than as a return value, tagged with requestCode so the
        // Activity can tell requests apart.
        ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, requestCode);
    }

    /**
     * 申请后台定位权限（Android 10 起才有此权限）
     */
    public static void requestBackgroundLocationPermission(Activity activity, int requestCode) {
        // Below Android 10 nothing is requested, so no result ever reaches
        // onRequestPermissionsResult for this requestCode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, requestCode);
        }
    }
}
