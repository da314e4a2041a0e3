/*
 * Holds one payment's user id, grade, price and subject together.
 */
package com.renlalio.baselibrary.bean

data class PayBean(val userId: String, val grade: String, val price: Float, val subject: String)
