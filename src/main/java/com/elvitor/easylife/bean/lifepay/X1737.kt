/*
 * Immutable record of eight fields; only price is typed Any rather than String.
 */
package com.elvitor.easylife.bean.lifepay

data class X1737(
    val co: String,
    val distance: String,
    val parkId: String,
    val parkName: String,
    val price: Any,
    val spare: String,
    val time: String,
    val total: String
)
