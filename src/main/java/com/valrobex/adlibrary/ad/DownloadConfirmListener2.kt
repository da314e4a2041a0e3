/*
 * Answers the GDT download prompt by logging its scene and info URL, then calling onConfirm.
 */
package com.valrobex.adlibrary.ad

import android.app.Activity
import com.qq.e.comm.compliance.DownloadConfirmCallBack
import com.qq.e.comm.compliance.DownloadConfirmListener
import com.renlalio.baselibrary.utils.iLog

/**
 * Confirms every download straight away, without asking the user.
 */
class DownloadConfirmListener2 : DownloadConfirmListener {
    override fun onDownloadConfirm(
        activity: Activity,
        scenes: Int,
        infoUrl: String,
        callback: DownloadConfirmCallBack
    ) {
        // Logged under this class's simple name, because iLog here is the extension on Any.
        iLog("onDownloadConfirm scenes:$scenes infoUrl:$infoUrl")
        callback.onConfirm()
    }
}
