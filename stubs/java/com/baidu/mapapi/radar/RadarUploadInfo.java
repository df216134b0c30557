// Stand-in for the Baidu radar SDK (com.baidu.mapapi.radar) RadarUploadInfo: what the user uploads.
package com.baidu.mapapi.radar;

import com.baidu.mapapi.model.LatLng;

public class RadarUploadInfo {

    public String comments;
    public LatLng pt;

    public RadarUploadInfo() {
    }
}
