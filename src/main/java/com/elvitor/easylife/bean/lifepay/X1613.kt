/*
 * Holds eight read-only values, all strings except price, which takes any non-null type.
 */
package com.elvitor.easylife.bean.lifepay

data class X1613(
    val co: String,
    val distance: String,
    val parkId: String,
    val parkName: String,
    val price: Any,
    val spare: String,
    val time: String,
    val total: String
)
