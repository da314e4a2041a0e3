/** Stand-in for the GDT ad SDK, which can't be had here. */
package com.qq.e.comm.compliance

import android.app.Activity

interface DownloadConfirmListener {
    fun onDownloadConfirm(activity: Activity, scenes: Int, infoUrl: String, callback: DownloadConfirmCallBack)
}

interface DownloadConfirmCallBack {
    fun onConfirm()

    fun onCancel()
}
