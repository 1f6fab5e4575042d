// Stand-in for the AMap location SDK (not its code): a device fix with its address, or an AMap error.
package com.amap.api.location;

import android.location.Location;
import android.location.LocationManager;

public class AMapLocation extends Location {
    /** AMap's location types for a satellite fix and for a network (Wi-Fi) fix. */
    private static final int LOCATION_TYPE_GPS = 1;
    private static final int LOCATION_TYPE_WIFI = 5;

    private final int errorCode;
    private final String errorInfo;
    private final String address;
    private final int locationType;

    /** A successful fix: error code 0. */
    AMapLocation(Location fix, String address) {
        super(fix);
        this.errorCode = 0;
        this.errorInfo = "success";
        this.address = address;
        this.locationType = LocationManager.GPS_PROVIDER.equals(fix.getProvider())
                ? LOCATION_TYPE_GPS : LOCATION_TYPE_WIFI;
    }

    /** A failure with one of AMap's error codes, and no coordinates. */
    AMapLocation(String provider, int errorCode, String errorInfo) {
        super(provider);
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
        this.address = "";
        this.locationType = 0;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public String getAddress() {
        return address;
    }

    public int getLocationType() {
        return locationType;
    }
}
