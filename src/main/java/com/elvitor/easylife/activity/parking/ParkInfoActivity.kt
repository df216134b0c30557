/*
 * Shows one park's details taken from the launching intent and lets the user start navigation to
 * it in one of two map apps. initView reads the coordinates into fields and fills the labels.
 * Tapping the guide icon opens a small chooser dialog. Each entry checks that its app is
 * installed, then hands the coordinates to MapNavigator, or shows a toast, and closes the dialog
 * either way.
 */
package com.elvitor.easylife.activity.parking

import android.app.AlertDialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.elvitor.easylife.R
import com.elvitor.easylife.activity.login.BaseActivity
import com.elvitor.easylife.util.BitmapUtils2

class ParkInfoActivity : BaseActivity(),View.OnClickListener{
    /**
     * Filled from the intent in initView, and read only when a map entry is tapped; they stay 0.0
     * when the extras are missing.
     */
    private var mClickLatitude:Double = 0.0
    private var mClickLongitude:Double =0.0

    /**
     * Built on the first showMapDialog call and reused on later calls.
     */
    private var mDialog: AlertDialog? = null

    private lateinit var mBaiduMap:TextView
    private lateinit var mGaodeMap:TextView

    override fun onClick(v: View?) {
        when (v?.id){
            R.id.main_back -> this.finish()

            R.id.guide_icon ->{
                showMapDialog()
            }
        }
    }


    private fun showMapDialog() {
        // A new chooser view is inflated and both entry fields are reassigned on every call.
        val cameraInflate = LayoutInflater.from(this).inflate(R.layout.mapchoose_item, null)
        mBaiduMap = cameraInflate.findViewById<TextView>(R.id.baidu_id)!!
        mGaodeMap = cameraInflate.findViewById<TextView>(R.id.gaode_id)!!
        if (mDialog == null) {
            mDialog = AlertDialog.Builder(this)
                    .setView(cameraInflate)
                    .create()
        }
        // After show(), the window is sized to 240 by 200 dp, converted to pixels by BitmapUtils2,
        // and centred.
        mDialog!!.show()
        val dialogWindow = mDialog!!.window
        val params = dialogWindow!!.attributes
        params.width = BitmapUtils2.dip2px(this, 240.0f)
        params.height = BitmapUtils2.dip2px(this, 200.0f)
        dialogWindow.setGravity(Gravity.CENTER)
        dialogWindow.attributes = params
        mBaiduMap.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (MapNavigator.isBaiduMapInstalled()) {
                    MapNavigator.navigateByBaidu(this@ParkInfoActivity, mClickLatitude, mClickLongitude)
                } else {
                    showToast("尚未安装百度地图")
                }
                // Dismissed whether or not navigation started, so a missing app still closes the
                // chooser.
                mDialog!!.dismiss()
            }
        })
        mGaodeMap.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (MapNavigator.isGaodeMapInstalled()) {
                    // the coordinates are converted before they are handed to Gaode
                    MapNavigator.navigateByGaode(this@ParkInfoActivity, MapNavigator.baiduToGaode(mClickLatitude, mClickLongitude).latitude, MapNavigator.baiduToGaode(mClickLatitude, mClickLongitude).longitude)
                } else {
                    showToast("尚未安装高德地图")
                }
                // Same as the first entry: the chooser closes after either branch.
                mDialog!!.dismiss()
            }
        })
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_parking_detail)

        initView()
    }

    private fun initView(){
        (findViewById(R.id.main_back) as TextView).visibility=View.VISIBLE
        (findViewById(R.id.title_txt) as TextView).text="智慧停车"

        (findViewById(R.id.main_back) as TextView).setOnClickListener(this)
        (findViewById(R.id.guide_icon) as ImageView).setOnClickListener(this)

        // Missing numeric extras fall back to 0.0 for the coordinates and 0 for the counts.
        mClickLatitude = intent.getDoubleExtra("latitude",0.0)
        mClickLongitude = intent.getDoubleExtra("longitude",0.0)
        val distance = intent.getStringExtra("distance")
        val parkname = intent.getStringExtra("parkname")
        // Spare and total are shown as given here, unlike the list row, which shows total whenever
        // spare exceeds it.
        val spare = intent.getIntExtra("spare",0)
        val total = intent.getIntExtra("total",0)

        (findViewById(R.id.distance_id) as TextView).text ="距您" +distance
        (findViewById(R.id.parkname_id) as TextView).text = parkname
        (findViewById(R.id.spare_id) as TextView).text = ""+spare.toString()
        (findViewById(R.id.total_id) as TextView).text =""+total.toString()



    }
}
