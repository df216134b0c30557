// Stand-in for the Baidu radar SDK (com.baidu.mapapi.radar) RadarNearbyInfo: one user found nearby.
package com.baidu.mapapi.radar;

public class RadarNearbyInfo {

    public String userID;
    public String comments;
    /** Metres from the search centre. */
    public int distance;
}
