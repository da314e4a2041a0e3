/** Stand-in for the GDT ad SDK, which can't be had here. */
package com.qq.e.ads.rewardvideo

import android.app.Activity
import com.qq.e.comm.compliance.DownloadConfirmListener
import com.qq.e.comm.managers.GDTAdSdk
import com.qq.e.comm.util.AdError
import stubads.StubAds

interface RewardVideoADListener {
    fun onADLoad()
    fun onVideoCached()
    fun onADShow()
    fun onADExpose()
    fun onReward(map: Map<String, Any>)
    fun onADClick()
    fun onVideoComplete()
    fun onADClose()
    fun onError(adError: AdError)
}

class RewardVideoAD(
    activity: Activity,
    posId: String,
    private val listener: RewardVideoADListener
) {
    private var loaded = false

    fun setDownloadConfirmListener(listener: DownloadConfirmListener?) {
    }

    fun loadAD() {
        StubAds.post {
            if (!GDTAdSdk.initialized) return@post listener.onError(GDTAdSdk.noAd())
            loaded = true
            listener.onADLoad()
            listener.onVideoCached()
        }
    }

    /**
     * Plays no video: reports show, exposure, the reward, completion and close in turn. Does
     * nothing before a load.
     */
    fun showAD() {
        if (!loaded) return
        loaded = false
        StubAds.post {
            listener.onADShow()
            listener.onADExpose()
            listener.onReward(emptyMap())
            listener.onVideoComplete()
            listener.onADClose()
        }
    }
}
