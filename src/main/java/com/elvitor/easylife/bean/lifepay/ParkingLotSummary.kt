package com.elvitor.easylife.bean.lifepay

/**
 * 停车场概要信息Bean
 */
data class ParkingLotSummary(
    val co: String,//运营商
    val distance: String,//距离
    val parkId: String,//停车场ID
    val parkName: String,//停车场名称
    val price: Any,//停车价格
    val spare: String,//空余车位
    val time: String,//营业时间
    val total: String//总车位数
)
