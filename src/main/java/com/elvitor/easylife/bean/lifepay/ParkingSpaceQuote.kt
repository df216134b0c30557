/*
 * Immutable record with the same eight fields and types as ParkingSpaceInfo.
 */
package com.elvitor.easylife.bean.lifepay

/**
 * As a separate data class, it never equals a ParkingSpaceInfo, even with matching values.
 */
data class ParkingSpaceQuote(
    val co: String,
    val distance: String,
    val parkId: String,
    val parkName: String,
    val price: Any,
    val spare: String,
    val time: String,
    val total: String
)
