/** Stand-in for the Pangle (TouTiao) ad SDK, which can't be had here. */
package com.bytedance.sdk.openadsdk

import android.content.Context
import stubads.StubAds

class TTAdNative internal constructor(private val context: Context) {

    interface SplashAdListener {
        fun onError(code: Int, message: String)
        fun onTimeout()
        fun onSplashAdLoad(ad: TTSplashAd)
    }

    interface NativeExpressAdListener {
        fun onError(code: Int, message: String)
        fun onNativeExpressAdLoad(ads: List<TTNativeExpressAd>)
    }

    interface RewardVideoAdListener {
        fun onError(code: Int, message: String)
        fun onRewardVideoAdLoad(ad: TTRewardVideoAd)
    }

    /**
     * The timeout is ignored and onTimeout never fires, whereas Pangle calls onTimeout when no
     * splash ad loads within that time.
     */
    fun loadSplashAd(adSlot: AdSlot, listener: SplashAdListener, timeout: Int) =
        load(listener::onError) { listener.onSplashAdLoad(TTSplashAd(StubAds.placeholder(context, 0xFFE53935))) }

    fun loadBannerExpressAd(adSlot: AdSlot, listener: NativeExpressAdListener) =
        loadExpress(adSlot, listener, 0xFFFDD835, 50f, false)

    fun loadNativeExpressAd(adSlot: AdSlot, listener: NativeExpressAdListener) =
        loadExpress(adSlot, listener, 0xFF00897B, 120f, false)

    fun loadInteractionExpressAd(adSlot: AdSlot, listener: NativeExpressAdListener) =
        loadExpress(adSlot, listener, 0xFF6D4C41, 300f, true)

    fun loadRewardVideoAd(adSlot: AdSlot, listener: RewardVideoAdListener) =
        load(listener::onError) { listener.onRewardVideoAdLoad(TTRewardVideoAd()) }

    // Placeholder height: the slot's express height, else the kind's default.
    private fun loadExpress(
        adSlot: AdSlot, listener: NativeExpressAdListener, color: Long, heightDp: Float, dialog: Boolean
    ) = load(listener::onError) {
        val height = if (adSlot.expressViewHeight > 0) adSlot.expressViewHeight else heightDp
        listener.onNativeExpressAdLoad(List(adSlot.adCount) {
            TTNativeExpressAd(StubAds.placeholder(context, color, height), dialog)
        })
    }

    private fun load(onError: (Int, String) -> Unit, onLoad: () -> Unit) {
        StubAds.post { if (TTAdSdk.initialized) onLoad() else onError(-1, "TT SDK not initialised") }
    }
}
