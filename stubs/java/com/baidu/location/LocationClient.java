// Stand-in for the Baidu location SDK (com.baidu.location) LocationClient, as a device with a fixed position:
// start() reports the position the stand-in holds to every registered listener on the main thread, then
// again every scan span (when it is 1000 ms or more) until stop(). The position is set with
// setDeviceLocation (a test can call it); the default is Tiananmen Square, Beijing.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocationClient {

    private static double deviceLatitude = 39.915119;
    private static double deviceLongitude = 116.403963;

    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            // Every fix is the same stored position and none fails, unlike the real client, whose
            // fixes can carry an error type.
            BDLocation location = currentLocation();
            for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
                listener.onReceiveLocation(location);
            }
            if (option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };

    /**
     * The context is ignored; the real client uses it to bind to the SDK's location service.
     */
    public LocationClient(Context context) {
    }

    /** Moves the device (coordinates as latitude/longitude in degrees). */
    public static synchronized void setDeviceLocation(double latitude, double longitude) {
        deviceLatitude = latitude;
        deviceLongitude = longitude;
    }

    private static synchronized BDLocation currentLocation() {
        return new BDLocation(deviceLatitude, deviceLongitude);
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        handler.post(report);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(report);
    }
}
