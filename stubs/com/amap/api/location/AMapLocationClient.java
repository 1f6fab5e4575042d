// Stand-in for the AMap location SDK (not its code): fixes from Android's LocationManager, once or at
// the option's interval, the address from Android's Geocoder, and AMap's error codes 12 and 14.
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;

public class AMapLocationClient {
    private static final int ERROR_NO_PERMISSION = 12;
    private static final int ERROR_NO_FIX = 14;

    private static boolean privacyShown = false;
    private static boolean privacyAgreed = false;

    private final Context context;
    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LocationListener deviceListener = this::onFix;
    private final Runnable timeout = this::onTimeout;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        privacyShown = isContains && isShow;
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        privacyAgreed = isAgree;
    }

    /** Refuses, as AMap's client does, until the privacy policy was shown and agreed to. */
    public AMapLocationClient(Context context) throws Exception {
        if (!privacyShown || !privacyAgreed) {
            throw new Exception("privacy compliance: call updatePrivacyShow and updatePrivacyAgree first");
        }
        this.context = context.getApplicationContext();
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        stopLocation();
        String provider = option.getLocationMode().provider;
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            deliver(new AMapLocation(provider, ERROR_NO_PERMISSION, "缺少定位权限"));
            return;
        }
        long interval = option.isOnceLocation() ? 0 : option.getInterval();
        // Fixes come only from Android's LocationManager for one provider, unlike the AMap SDK,
        // which also uses its own network positioning.
        locationManager.requestLocationUpdates(provider, interval, 0f, deviceListener, Looper.getMainLooper());
        handler.postDelayed(timeout, option.getHttpTimeOut());
    }

    public void stopLocation() {
        handler.removeCallbacks(timeout);
        locationManager.removeUpdates(deviceListener);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private void onFix(Location fix) {
        afterResult();
        deliver(new AMapLocation(fix, option.isNeedAddress() ? addressOf(fix) : ""));
    }

    private void onTimeout() {
        afterResult();
        deliver(new AMapLocation(option.getLocationMode().provider, ERROR_NO_FIX, "定位超时，未获得定位结果"));
    }

    /** A single request ends with its one result; a continuous one waits again for the next fix. */
    private void afterResult() {
        if (option.isOnceLocation()) {
            stopLocation();
        } else {
            handler.removeCallbacks(timeout);
            handler.postDelayed(timeout, option.getHttpTimeOut());
        }
    }

    private String addressOf(Location fix) {
        try {
            // The address comes from Android's Geocoder, unlike the AMap SDK, which returns
            // addresses from its own reverse geocoding.
            List<Address> found = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            if (found != null && !found.isEmpty() && found.get(0).getMaxAddressLineIndex() >= 0) {
                return found.get(0).getAddressLine(0);
            }
        } catch (IOException e) {
            // No geocoder answer: the fix is still delivered, without an address.
        }
        return "";
    }

    private void deliver(AMapLocation location) {
        if (listener != null) {
            listener.onLocationChanged(location);
        }
    }
}
