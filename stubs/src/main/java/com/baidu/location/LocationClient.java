// Stand-in for the com.baidu.location SDK (not served by the registry), written for this app.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reports one result per start(), on a background thread: the device's last known fix (GPS first, then
 * network, as the mode allows), with the city from Geocoder when an address is asked for. Without a fix
 * (or without permission) the result has type TypeCriteriaException.
 */
public class LocationClient {

    private final Context context;
    private LocationClientOption option = new LocationClientOption();
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private volatile boolean started;

    public LocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        started = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                BDLocation location = locate();
                for (BDLocationListener listener : new ArrayList<>(listeners)) {
                    if (started) {
                        listener.onReceiveLocation(location);
                    }
                }
            }
        }).start();
    }

    public void stop() {
        started = false;
    }

    /**
     * This stub does no positioning of its own and reads only the device's last known fix, so a
     * phone without a recent fix always gets TypeCriteriaException; the Baidu SDK instead runs its
     * own GPS, network and Wi-Fi positioning.
     */
    private BDLocation locate() {
        BDLocation result = new BDLocation();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location fix = null;
        try {
            boolean gps = option.openGps && option.locationMode != LocationClientOption.LocationMode.Battery_Saving;
            if (gps && manager != null) {
                fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                result.setLocType(BDLocation.TypeGpsLocation);
            }
            if (fix == null && manager != null
                    && option.locationMode != LocationClientOption.LocationMode.Device_Sensors) {
                fix = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                result.setLocType(BDLocation.TypeNetWorkLocation);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            fix = null;
        }
        if (fix == null) {
            result.setLocType(BDLocation.TypeCriteriaException);
            return result;
        }
        result.setLatitude(fix.getLatitude());
        result.setLongitude(fix.getLongitude());
        if (option.isNeedAddress && Geocoder.isPresent()) {
            try {
                List<Address> addresses = new Geocoder(context, Locale.getDefault())
                        .getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    result.setCity(addresses.get(0).getLocality());
                }
            } catch (Exception e) {
                // no address: the city stays unknown
            }
        }
        return result;
    }
}
