/** Stand-in for the GDT ad SDK, which can't be had here. */
package com.qq.e.ads.banner2

import android.app.Activity
import android.widget.FrameLayout
import com.qq.e.comm.compliance.DownloadConfirmListener
import com.qq.e.comm.managers.GDTAdSdk
import com.qq.e.comm.util.AdError
import stubads.StubAds

interface UnifiedBannerADListener {
    fun onNoAD(error: AdError?)
    fun onADReceive()
    fun onADClosed()
    fun onADLeftApplication()
    fun onADClicked()
    fun onADExposure()
}

class UnifiedBannerView(
    activity: Activity,
    posId: String,
    private val listener: UnifiedBannerADListener
) : FrameLayout(activity) {

    fun setDownloadConfirmListener(listener: DownloadConfirmListener?) {
    }

    fun loadAD() {
        StubAds.post {
            if (!GDTAdSdk.initialized) return@post listener.onNoAD(GDTAdSdk.noAd())
            removeAllViews()
            addView(StubAds.placeholder(context, 0xFFFB8C00))
            listener.onADReceive()
            // Reported at once even if the view is never attached, whereas GDT reports exposure
            // only once the banner is visible.
            listener.onADExposure()
        }
    }
}
