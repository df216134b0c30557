// Stand-in for the Baidu radar SDK (com.baidu.mapapi.radar) RadarSearchManager, with the radar server kept
// in this process: uploadInfoRequest stores the user's comments and position (under the user ID),
// nearbyInfoRequest finds the other stored users within the radius (and time range), clearUserInfo removes
// the user's record. Each answers its listeners on the main thread with RADAR_NO_ERROR. Nobody else is
// there unless a test adds someone with addNearbyUser.
package com.baidu.mapapi.radar;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Every request is answered from memory in this process and reports success, whereas the Baidu SDK
 * sends uploads, searches and clears to its radar service over the network, where they can fail
 * and reach listeners as RADAR_NETWORK_ERROR or RADAR_NETWORK_TIMEOUT.
 */
public class RadarSearchManager {

    private static RadarSearchManager instance;
    /** The server's records: user ID -> {comments, position, upload time}. */
    private static final Map<String, Object[]> USERS = new LinkedHashMap<String, Object[]>();

    private final List<RadarSearchListener> listeners = new CopyOnWriteArrayList<RadarSearchListener>();
    private final String deviceId = UUID.randomUUID().toString();
    private volatile String userID;

    private RadarSearchManager() {
    }

    public static synchronized RadarSearchManager getInstance() {
        if (instance == null) {
            instance = new RadarSearchManager();
        }
        return instance;
    }

    /** Puts another user on the radar, uploaded now. */
    public static void addNearbyUser(String userID, String comments, LatLng pt) {
        synchronized (USERS) {
            USERS.put(userID, new Object[]{comments, pt, System.currentTimeMillis()});
        }
    }

    /** Empties the radar. */
    public static void clearNearbyUsers() {
        synchronized (USERS) {
            USERS.clear();
        }
    }

    public void addNearbyInfoListener(RadarSearchListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeNearbyInfoListener(RadarSearchListener listener) {
        listeners.remove(listener);
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public void uploadInfoRequest(RadarUploadInfo info) {
        addNearbyUser(ownId(), info.comments, info.pt);
        post(new Runnable() {
            @Override
            public void run() {
                for (RadarSearchListener listener : listeners) {
                    listener.onGetUploadState(RadarSearchError.RADAR_NO_ERROR);
                }
            }
        });
    }

    public void nearbyInfoRequest(final RadarNearbySearchOption option) {
        final List<Object[]> found = new ArrayList<Object[]>();
        synchronized (USERS) {
            for (Map.Entry<String, Object[]> entry : USERS.entrySet()) {
                Object[] record = entry.getValue();
                long time = (Long) record[2];
                if (entry.getKey().equals(ownId()) || record[1] == null || option.centerPt == null
                        || option.startTime != null && time < option.startTime.getTime()
                        || option.endTime != null && time > option.endTime.getTime()) {
                    continue;
                }
                double distance = distance(option.centerPt, (LatLng) record[1]);
                if (distance <= option.radius) {
                    found.add(new Object[]{entry.getKey(), record[0], distance, time});
                }
            }
        }
        Collections.sort(found, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                if (option.sortType == RadarNearbySearchSortType.time_from_recent_to_past) {
                    return Long.compare((Long) b[3], (Long) a[3]);
                }
                return Double.compare((Double) a[2], (Double) b[2]);
            }
        });
        final RadarNearbyResult result = new RadarNearbyResult();
        for (Object[] user : found) {
            RadarNearbyInfo info = new RadarNearbyInfo();
            info.userID = (String) user[0];
            info.comments = (String) user[1];
            info.distance = (int) Math.round((Double) user[2]);
            result.infoList.add(info);
        }
        post(new Runnable() {
            @Override
            public void run() {
                for (RadarSearchListener listener : listeners) {
                    listener.onGetNearbyInfoList(result, RadarSearchError.RADAR_NO_ERROR);
                }
            }
        });
    }

    public void clearUserInfo() {
        synchronized (USERS) {
            USERS.remove(ownId());
        }
        post(new Runnable() {
            @Override
            public void run() {
                for (RadarSearchListener listener : listeners) {
                    listener.onGetClearInfoState(RadarSearchError.RADAR_NO_ERROR);
                }
            }
        });
    }

    public void destroy() {
        listeners.clear();
        synchronized (RadarSearchManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    /** Without a user ID the device stands for the user. */
    private String ownId() {
        String id = userID;
        return id != null ? id : deviceId;
    }

    /** Great-circle distance in metres. */
    private static double distance(LatLng a, LatLng b) {
        double lat1 = Math.toRadians(a.latitude);
        double lat2 = Math.toRadians(b.latitude);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6378137.0 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
