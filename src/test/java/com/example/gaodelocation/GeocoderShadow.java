package com.example.gaodelocation;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The device's geocoder under Robolectric: it names the grid cell a coordinate falls in. */
@Implements(Geocoder.class)
public class GeocoderShadow {
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Address address = new Address(Locale.CHINA);
        address.setAddressLine(0, String.format(Locale.ROOT, "网格 %.2f,%.2f", latitude, longitude));
        return Collections.singletonList(address);
    }
}
