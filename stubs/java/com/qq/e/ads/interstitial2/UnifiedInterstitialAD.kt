/** Stand-in for the GDT ad SDK, which can't be had here. */
package com.qq.e.ads.interstitial2

import android.app.Activity
import android.app.Dialog
import com.qq.e.comm.compliance.DownloadConfirmListener
import com.qq.e.comm.managers.GDTAdSdk
import com.qq.e.comm.util.AdError

interface UnifiedInterstitialADListener {
    fun onADReceive()
    fun onNoAD(error: AdError?)
    fun onRenderSuccess()
    fun onRenderFail()
    fun onADExposure()
    fun onADClicked()
    fun onADLeftApplication()
    fun onADClosed()
    fun onADOpened()
    fun onVideoCached()
}

class UnifiedInterstitialAD(
    private val activity: Activity,
    posId: String,
    private val listener: UnifiedInterstitialADListener
) {
    fun setDownloadConfirmListener(listener: DownloadConfirmListener?) {
    }

    fun loadAD() {
        GDTAdSdk.post {
            if (GDTAdSdk.initialized) listener.onADReceive() else listener.onNoAD(GDTAdSdk.noAd())
        }
    }

    /**
     * Shows the placeholder in a plain dialog; dismissing it reports onADClosed.
     */
    fun show() {
        if (activity.isFinishing) return
        Dialog(activity).apply {
            setContentView(GDTAdSdk.placeholder(activity, 0xFF8E24AA, 300))
            setOnDismissListener { listener.onADClosed() }
            show()
        }
        GDTAdSdk.post {
            listener.onADOpened()
            listener.onADExposure()
        }
    }
}
