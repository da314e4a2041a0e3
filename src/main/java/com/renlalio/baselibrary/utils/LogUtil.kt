/*
 * Logs from any object, tagged with the caller's simple class name unless a tag is given; a null
 * msg is logged as null.
 */
package com.renlalio.baselibrary.utils

import android.util.Log

fun Any.eLog(msg: Any?, tag: String = javaClass.simpleName) {
    Log.e(tag, msg.toString())
}

fun Any.dLog(msg: Any?, tag: String = javaClass.simpleName) {
    Log.d(tag, msg.toString())
}

fun Any.iLog(msg: Any?, tag: String = javaClass.simpleName) {
    Log.i(tag, msg.toString())
}

@JvmName("iLogFor")
fun iLog(any: Any, msg: Any?, tag: String) = any.iLog(msg, tag)
