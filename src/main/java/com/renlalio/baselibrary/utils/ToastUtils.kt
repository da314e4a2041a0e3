/*
 * Shows short toasts built on the application context rather than on the caller; each call makes a
 * new ToastUtils, and all three top-level helpers lead to Context.toast.
 */
package com.renlalio.baselibrary.utils

import android.content.Context
import android.widget.Toast

class ToastUtils private constructor(private val context: Context) {
    companion object {
        fun getInstance(context: Context) = ToastUtils(context.applicationContext)
    }

    fun showShortToast(msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}

fun Context.toast(msg: String) = ToastUtils.getInstance(this).showShortToast(msg)

@JvmName("toastIn")
fun toast(context: Context, msg: String) = context.toast(msg)

fun toast(any: Any, context: Context, msg: String) = context.toast(msg)
