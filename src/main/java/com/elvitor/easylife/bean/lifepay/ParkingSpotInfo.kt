/*
 * Carries one parking lot's data as strings; only price is typed Any, so it accepts a value of any
 * type.
 */
package com.elvitor.easylife.bean.lifepay

data class ParkingSpotInfo(
    val co: String,
    val distance: String,
    val parkId: String,// 停车场id
    val parkName: String,// 停车场名称
    val price: Any,
    val spare: String,// 可用车位
    val time: String,
    val total: String // 停车位
)
