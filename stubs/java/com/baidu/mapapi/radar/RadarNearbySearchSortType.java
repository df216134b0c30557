// Stand-in for the Baidu radar SDK (com.baidu.mapapi.radar) RadarNearbySearchSortType: result order
// (without one, results go nearest first).
package com.baidu.mapapi.radar;

public enum RadarNearbySearchSortType {
    time_from_recent_to_past
}
