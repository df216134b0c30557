package com.elvitor.easylife.bean.lifepay

//停车场数据
data class Park(val co: String, val distance: String, val parkId: String,
                val parkName: String, val price: Double, val spare: Int, val time: String, val total: Int)
