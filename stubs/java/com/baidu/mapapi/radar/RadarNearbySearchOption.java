// Stand-in for the Baidu radar SDK (com.baidu.mapapi.radar) RadarNearbySearchOption: where, how far and
// when to look for nearby users.
package com.baidu.mapapi.radar;

import com.baidu.mapapi.model.LatLng;

import java.util.Date;

public class RadarNearbySearchOption {

    LatLng centerPt;
    int radius = 1000;
    Date startTime;
    Date endTime;
    RadarNearbySearchSortType sortType;

    public RadarNearbySearchOption() {
    }

    public RadarNearbySearchOption centerPt(LatLng centerPt) {
        this.centerPt = centerPt;
        return this;
    }

    /** Metres. */
    public RadarNearbySearchOption radius(int radius) {
        this.radius = radius;
        return this;
    }

    public RadarNearbySearchOption timeRange(Date startTime, Date endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
        return this;
    }

    public RadarNearbySearchOption sortType(RadarNearbySearchSortType sortType) {
        this.sortType = sortType;
        return this;
    }
}
