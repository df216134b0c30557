/*
 * Mirrors ParkingSpotInfo field for field, yet an instance of one type never equals an instance of
 * the other.
 */
package com.elvitor.easylife.bean.lifepay

data class ParkingSpotSummary(
    val co: String,
    val distance: String,
    val parkId: String,// 停车场id
    val parkName: String,// 停车场名称
    val price: Any,
    val spare: String,// 可用车位
    val time: String,
    val total: String // 停车位
)
