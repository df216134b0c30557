/*
 * Gets one Baidu location fix, queries the server for parking lots near it, and lists them. Each
 * row opens a detail screen, and its map icon starts navigation. onReceiveLocation stores the fix
 * in AppConstant and calls requestParks, and ParkListCallback parses each lot in the JSON object
 * into a Park for the adapter. The located flag makes only the first fix trigger a query. Each
 * lot's "latitude,longitude" co string is split by parseCoordinate both for the details and for
 * navigation.
 */
package com.elvitor.easylife.activity.parking;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.bean.lifepay.Park;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.AsyncHttpRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 智慧停车：定位后查询附近的停车场并列表显示，点一行查看详情，点地图图标导航。
 * 坐标为百度坐标，查询参数 co 与返回的停车场 co 都是“纬度,经度”。
 * 查询结果是以停车场编号为键的对象，每个值是一个停车场。
 */
public class ParkActivity extends BaseActivity implements View.OnClickListener, BDLocationListener {

    /**
     * Views and the adapter are set up in onCreate; the location client is stopped after the first
     * fix and again in onDestroy.
     */
    private RecyclerView parkListView;
    private TextView hintText;
    private ParkAdapter adapter;
    private LocationClient locationClient;
    // 只用第一次定位的结果查询
    private boolean located = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_park);

        TextView backView = (TextView) findViewById(R.id.main_back);
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(this);
        ((TextView) findViewById(R.id.title_txt)).setText("智慧停车");
        hintText = (TextView) findViewById(R.id.tv_park_hint);

        parkListView = (RecyclerView) findViewById(R.id.rv_park_list);
        parkListView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ParkAdapter(this);
        // Clicks on a row and on its map icon are sent to openParkInfo and navigateToPark.
        adapter.setOnItemClickListener(new ParkAdapter.ItemClickListener() {
            @Override
            public void onItemClick(Park park) {
                openParkInfo(park);
            }
        });
        adapter.setOnMapClickListener(new ParkAdapter.MapClickListener() {
            @Override
            public void onMapClick(Park park) {
                navigateToPark(park);
            }
        });
        parkListView.setAdapter(adapter);

        // 定位
        hintText.setText("正在定位...");
        locationClient = new LocationClient(this);
        locationClient.registerLocationListener(this);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        // bd09ll makes the fix Baidu coordinates, which matches what the parking query and
        // MapNavigator.navigateByBaidu expect.
        option.setCoorType("bd09ll");
        // 0 表示只定位一次
        option.setScanSpan(0);
        locationClient.setLocOption(option);
        locationClient.start();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.main_back) {
            finish();
        }
    }

    /**
     * 百度位置监听
     */
    @Override
    public void onReceiveLocation(BDLocation location) {
        // Null fixes and any fix after the first are ignored.
        if (location == null || located) {
            return;
        }
        located = true;
        locationClient.stop();
        // The fix is also kept in the shared AppConstant fields, where other code can read it.
        AppConstant.latitude = location.getLatitude();
        AppConstant.longitude = location.getLongitude();
        // Sent as "latitude,longitude", e.g. "39.9,116.4".
        requestParks(AppConstant.latitude + "," + AppConstant.longitude);
    }

    private void requestParks(String location) {
        hintText.setText("正在查询附近停车场...");
        showLoadingDialog();
        new AsyncHttpRequest(this).get2(ServerUrls.getInstance().parkingUrl(location), "", new ParkListCallback());
    }

    /**
     * Runs with the raw response text; the loading dialog is dismissed first so it closes on every
     * path below.
     */
    class ParkListCallback implements AsyncHttpRequest.ResultCallback {
        @Override
        public void callBack(String result) {
            dismissLoadingDialog();
            // Anything that is not a JSON object, including null, counts as a failure before
            // parsing.
            if (result == null || !result.startsWith("{")) {
                hintText.setText("获取停车场信息失败");
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(result);
                // An error reply carries actionErrors, and its message is shown instead of a list.
                if (jsonObject.has("actionErrors")) {
                    hintText.setText(jsonObject.optString("message"));
                    return;
                }
                List<Park> parks = new ArrayList<Park>();
                // Lots come in key iteration order, which JSONObject does not guarantee to be
                // sorted.
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONObject item = jsonObject.optJSONObject(key);
                    // Keys whose values are not objects are skipped.
                    if (item == null) {
                        continue;
                    }
                    // parkId falls back to the key, price defaults to 0, and missing spare or
                    // total give 0.
                    parks.add(new Park(item.optString("co"), item.optString("distance"),
                            item.optString("parkId", key), item.optString("parkName"),
                            item.optDouble("price", 0), item.optInt("spare"),
                            item.optString("time"), item.optInt("total")));
                }
                // The hint stays visible only for an empty result.
                hintText.setText(parks.isEmpty() ? "附近没有停车场" : "");
                hintText.setVisibility(parks.isEmpty() ? View.VISIBLE : View.GONE);
                adapter.setData(parks);
            } catch (JSONException e) {
                e.printStackTrace();
                hintText.setText("获取停车场信息失败");
            }
        }
    }

    /**
     * Parses the "latitude,longitude" co field; a missing or bad value gives 0.
     */
    private static double[] parseCoordinate(String co) {
        double[] coordinate = new double[2];
        if (co == null) {
            return coordinate;
        }
        String[] parts = co.split(",");
        if (parts.length == 2) {
            try {
                coordinate[0] = Double.parseDouble(parts[0].trim());
                coordinate[1] = Double.parseDouble(parts[1].trim());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return coordinate;
    }

    /**
     * The detail screen gets the parsed coordinates plus the distance, name, and the spare and
     * total counts.
     */
    private void openParkInfo(Park park) {
        double[] coordinate = parseCoordinate(park.getCo());
        Intent intent = new Intent(this, ParkInfoActivity.class);
        intent.putExtra("latitude", coordinate[0]);
        intent.putExtra("longitude", coordinate[1]);
        intent.putExtra("distance", park.getDistance());
        intent.putExtra("parkname", park.getParkName());
        intent.putExtra("spare", park.getSpare());
        intent.putExtra("total", park.getTotal());
        startActivity(intent);
    }

    /**
     * Baidu is tried first and takes BD-09 coordinates unchanged; Gaode gets them converted with
     * baiduToGaode.
     */
    private void navigateToPark(Park park) {
        double[] coordinate = parseCoordinate(park.getCo());
        if (MapNavigator.isBaiduMapInstalled()) {
            MapNavigator.navigateByBaidu(this, coordinate[0], coordinate[1]);
        } else if (MapNavigator.isGaodeMapInstalled()) {
            MapNavigator.LatLng gaode = MapNavigator.baiduToGaode(coordinate[0], coordinate[1]);
            MapNavigator.navigateByGaode(this, gaode.latitude, gaode.longitude);
        } else {
            showToast("尚未安装百度地图或高德地图");
        }
    }

    @Override
    protected void onDestroy() {
        // Also stops the client when no fix ever came in.
        locationClient.stop();
        super.onDestroy();
    }
}
