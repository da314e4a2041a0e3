/** Stand-in for the GDT ad SDK, which can't be had here. */
package com.qq.e.ads.splash

import android.app.Activity
import android.view.ViewGroup
import com.qq.e.comm.compliance.DownloadConfirmListener
import com.qq.e.comm.managers.GDTAdSdk
import com.qq.e.comm.util.AdError
import stubads.StubAds

interface SplashADListener {
    fun onADDismissed()
    fun onNoAD(adError: AdError)
    fun onADPresent()
    fun onADClicked()
    fun onADTick(millisUntilFinished: Long)
    fun onADExposure()
    fun onADLoaded(expireTimestamp: Long)
}

/**
 * fetchDelay is ignored, whereas GDT uses it as the longest wait for an ad before it reports
 * onNoAD.
 */
class SplashAD(
    private val activity: Activity,
    posId: String,
    private val listener: SplashADListener,
    fetchDelay: Int
) {
    fun setDownloadConfirmListener(listener: DownloadConfirmListener?) {
    }

    /**
     * Shows a placeholder in container for a 3 s countdown, ticking each second, then dismisses.
     */
    fun fetchAndShowIn(container: ViewGroup) {
        if (!GDTAdSdk.initialized) {
            StubAds.post { listener.onNoAD(GDTAdSdk.noAd()) }
            return
        }
        StubAds.post {
            listener.onADLoaded(System.currentTimeMillis() + 30 * 60 * 1000L)
            container.removeAllViews()
            container.addView(StubAds.placeholder(activity, 0xFF1E88E5))
            listener.onADPresent()
            listener.onADExposure()
        }
        for (i in 0..2) StubAds.post(i * 1000L) { listener.onADTick(3000L - i * 1000) }
        StubAds.post(3000) { listener.onADDismissed() }
    }
}
