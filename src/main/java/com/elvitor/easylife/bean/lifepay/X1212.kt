/*
 * Same fields as Park, but price is untyped and counts are strings.
 */
package com.elvitor.easylife.bean.lifepay

data class X1212(

    val co: String,

    val distance: String,

    val parkId: String,

    val parkName: String,

    val price: Any,

    val spare: String,

    val time: String,

    val total: String
)
