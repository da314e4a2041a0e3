/** Stand-in for the Pangle (TouTiao) ad SDK, which can't be had here. */
package com.bytedance.sdk.openadsdk

import android.app.Activity
import android.app.Dialog
import android.view.View
import stubads.StubAds

class TTSplashAd internal constructor(val splashView: View) {

    interface AdInteractionListener {
        fun onAdShow(view: View, type: Int)
        fun onAdSkip()
        fun onAdTimeOver()
    }

    /**
     * Reports the show at once and the time-over after a 3 s countdown.
     */
    fun setSplashInteractionListener(listener: AdInteractionListener) {
        StubAds.post { listener.onAdShow(splashView, 0) }
        StubAds.post(3000) { listener.onAdTimeOver() }
    }
}

class TTNativeExpressAd internal constructor(val expressAdView: View, private val dialog: Boolean) {

    interface ExpressAdInteractionListener {
        fun onAdShow(view: View, type: Int)
        fun onRenderFail(view: View, msg: String, code: Int)
        fun onRenderSuccess(view: View, width: Float, height: Float)
    }

    private var listener: ExpressAdInteractionListener? = null

    fun setExpressInteractionListener(listener: ExpressAdInteractionListener) {
        this.listener = listener
    }

    /**
     * Reports render success; a banner or native ad is then shown, an interstitial waits for
     * showInteractionExpressAd.
     */
    fun render() {
        StubAds.post {
            listener?.onRenderSuccess(expressAdView, 0f, 0f)
            if (!dialog) StubAds.post { listener?.onAdShow(expressAdView, 0) }
        }
    }

    /**
     * Shows the placeholder in a plain dialog.
     */
    fun showInteractionExpressAd(activity: Activity) {
        if (activity.isFinishing) return
        Dialog(activity).apply {
            setContentView(expressAdView)
            show()
        }
        StubAds.post { listener?.onAdShow(expressAdView, 0) }
    }
}

class TTRewardVideoAd internal constructor() {

    interface RewardAdInteractionListener {
        fun onAdShow()
        fun onRewardVerify(verify: Boolean, amount: Int, name: String)
        fun onAdClose()
        fun onVideoError()
    }

    private var listener: RewardAdInteractionListener? = null

    fun setRewardAdInteractionListener(listener: RewardAdInteractionListener) {
        this.listener = listener
    }

    /**
     * Plays no video: reports show, the reward and close in turn.
     */
    fun showRewardVideoAd(activity: Activity) {
        StubAds.post {
            listener?.run {
                onAdShow()
                onRewardVerify(true, 1, "reward")
                onAdClose()
            }
        }
    }
}
