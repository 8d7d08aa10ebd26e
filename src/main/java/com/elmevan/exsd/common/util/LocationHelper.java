/*
 * Requests a location fix through the Baidu LocationClient and hands it to a callback on the
 * Activity's UI thread. start builds, configures and starts a new client. The listener stops that
 * client on its first result and then posts the callback. stop can also end the request early.
 */
package com.elmevan.exsd.common.util;

import android.app.Activity;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class LocationHelper {

    private Activity activity;

    private LocationClient locationClient = null;

    private LocationClientOption locationOption;

    private LocationCallback callback;

    /**
     * Stops the client first, then uses runOnUiThread so the callback runs on the main thread.
     */
    private BDLocationListener listener = new BDLocationListener() {

        @Override
        public void onReceiveLocation(final BDLocation location) {
            LocationHelper.this.stop();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onLocationReceived(location);
                }
            });
        }

        @Override
        public void onConnectHotSpotMessage(String arg0, int arg1) {
        }

    };

    public LocationHelper(Activity activity, LocationCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Each call makes a new client bound to the application context. The field is overwritten, so
     * calling start twice without stop leaves the earlier client running with no reference kept to
     * it.
     */
    public void start() {
        locationClient = new LocationClient(activity.getApplicationContext());
        locationOption = new LocationClientOption();
        // Uses high-accuracy mode with GPS on and bd09ll coordinates, and asks for an address and
        // a location description with the fix.
        locationOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        locationOption.setCoorType("bd09ll");
        locationOption.setIsNeedAddress(true);
        locationOption.setOpenGps(true);
        locationOption.setLocationNotify(true);
        locationOption.setIgnoreKillProcess(false);
        locationOption.setIsNeedLocationDescribe(true);
        locationClient.setLocOption(locationOption);

        locationClient.registerLocationListener(listener);
        locationClient.start();
    }

    /**
     * Does nothing before start or once the client has stopped.
     */
    public void stop() {
        if (locationClient != null && locationClient.isStarted()) {
            locationClient.stop();
        }
    }

    public interface LocationCallback {
        void onLocationReceived(BDLocation location);
    }

}
