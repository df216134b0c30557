/*
 * Starts driving navigation in the Baidu or Gaode map app and converts Baidu (BD-09) coordinates
 * to Gaode (GCJ-02). The installed-app checks use the application context, so they can be called
 * without a Context. The navigation calls build a URI and send it only to the named package.
 */
package com.elvitor.easylife.activity.parking;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.elvitor.easylife.constant.AppConstant;

/**
 * 调起百度地图、高德地图导航。坐标为百度坐标（BD-09），交给高德前需先用baiduToGaode转换。
 */
public class MapNavigator {

    /**
     * Used both for the install check and with setPackage, so each intent goes only to that app.
     */
    private static final String BAIDU_MAP_PACKAGE = "com.baidu.BaiduMap";
    private static final String GAODE_MAP_PACKAGE = "com.autonavi.minimap";

    /**
     * The angle factor used by the small sine and cosine corrections in baiduToGaode.
     */
    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    /**
     * 一个经纬度坐标
     */
    public static class LatLng {
        public final double latitude;
        public final double longitude;

        public LatLng(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    public static boolean isBaiduMapInstalled() {
        return isInstalled(BAIDU_MAP_PACKAGE);
    }

    public static boolean isGaodeMapInstalled() {
        return isInstalled(GAODE_MAP_PACKAGE);
    }

    /**
     * Callers hold no Context, so the package manager is asked through the application's context.
     */
    private static boolean isInstalled(String packageName) {
        try {
            AppConstant.getAppContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 百度地图驾车导航到(latitude, longitude)，百度坐标
     */
    public static void navigateByBaidu(Context context, double latitude, double longitude) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage(BAIDU_MAP_PACKAGE);
        // coord_type=bd09ll tells the app that the destination is in BD-09, so callers pass Baidu
        // coordinates unchanged; src carries this app's package name.
        intent.setData(Uri.parse("baidumap://map/direction?destination=latlng:" + latitude + "," + longitude
                + "|name:目的地&coord_type=bd09ll&mode=driving&src=" + context.getPackageName()));
        context.startActivity(intent);
    }

    /**
     * 高德地图驾车导航到(latitude, longitude)，高德坐标（GCJ-02）
     */
    public static void navigateByGaode(Context context, double latitude, double longitude) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(GAODE_MAP_PACKAGE);
        // Unlike the Baidu URI, no coordinate type is passed, so callers must convert first.
        intent.setData(Uri.parse("androidamap://route?sourceApplication=" + context.getPackageName()
                + "&dlat=" + latitude + "&dlon=" + longitude + "&dev=0&t=0"));
        context.startActivity(intent);
    }

    /**
     * 百度坐标（BD-09）转高德坐标（GCJ-02）
     */
    public static LatLng baiduToGaode(double latitude, double longitude) {
        // Removes the fixed offsets, adjusts radius and angle in polar form, then converts back
        // with latitude = z sin θ. Example: (39.915, 116.404) gives x = 116.3975 and y = 39.909,
        // and the corrections move the result by only about 0.0004, to about (39.909, 116.397).
        double x = longitude - 0.0065;
        double y = latitude - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
        return new LatLng(z * Math.sin(theta), z * Math.cos(theta));
    }
}
