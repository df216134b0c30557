// Stand-in for the Baidu radar SDK (com.baidu.mapapi.radar) RadarSearchListener: answers of RadarSearchManager.
package com.baidu.mapapi.radar;

public interface RadarSearchListener {
    void onGetNearbyInfoList(RadarNearbyResult result, RadarSearchError error);

    void onGetUploadState(RadarSearchError error);

    void onGetClearInfoState(RadarSearchError error);
}
