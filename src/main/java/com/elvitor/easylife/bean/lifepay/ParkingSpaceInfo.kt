/*
 * Immutable record of one parking lot's details, nearly all held as strings.
 */
package com.elvitor.easylife.bean.lifepay

/**
 * Price is typed Any, so readers must check its runtime type before use.
 */
data class ParkingSpaceInfo(
    val co: String,
    val distance: String,
    val parkId: String,
    val parkName: String,
    val price: Any,
    val spare: String,
    val time: String,
    val total: String
)
