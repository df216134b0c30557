// Stand-in for the Baidu radar SDK (com.baidu.mapapi.radar) RadarNearbyResult: the users a search found.
package com.baidu.mapapi.radar;

import java.util.ArrayList;
import java.util.List;

public class RadarNearbyResult {

    public List<RadarNearbyInfo> infoList = new ArrayList<RadarNearbyInfo>();
}
