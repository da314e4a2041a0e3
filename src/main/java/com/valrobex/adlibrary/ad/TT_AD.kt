/*
 * Loads and shows Pangle ads on one activity for the splash, native, banner, interstitial and
 * reward-video slots. Each show method builds an AdSlot with a code id from AdConstants, asks the
 * shared adNative to load, and works in the load callback; MobclickAgent counts events along the
 * way. A splash failure goes to reRequestAction with this source, or else to finishAction, and
 * native and banner failures go to reRequestAction when one is given. TT_AD.init sets up the SDK
 * with the app key from AdConstants.
 */
package com.valrobex.adlibrary.ad

import android.app.Activity
import android.app.Application
import android.view.View
import android.view.ViewGroup
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.bytedance.sdk.openadsdk.TTSplashAd
import com.valrobex.adlibrary.adInterface.IBannerAd
import com.valrobex.adlibrary.adInterface.IInsertAd
import com.valrobex.adlibrary.adInterface.INativeAd
import com.valrobex.adlibrary.adInterface.IRewardVideoCallback
import com.valrobex.adlibrary.adInterface.ISplashAd
import com.valrobex.adlibrary.adInterface.IVideoAd
import com.valrobex.adlibrary.util.AdConstants
import com.umeng.analytics.MobclickAgent
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog

/**
 * The Pangle (TouTiao) counterpart of GDT_AD. Its callbacks hand over the ad object itself, so no
 * ad is kept in a field.
 */
class TT_AD(val activity: Activity) : AbstractAd(activity),
    ISplashAd, INativeAd, IBannerAd, IInsertAd, IVideoAd {


    companion object {
        /**
         * Takes the Application, so the SDK setup is not tied to any single activity.
         */
        fun init(application: Application) =
            TTAdSdk.init(application, TTAdConfig.Builder().appId(AdConstants.kTouTiaoAppKey).build())

        // How long the splash load may take, in milliseconds
        private const val SPLASH_TIMEOUT = 3000
    }

    /**
     * Created on first use from TTAdSdk, tied to this activity, and reused by every load this
     * instance makes.
     */
    private val adNative by lazy { TTAdSdk.getAdManager().createAdNative(activity) }

    // Express ad sizes are given in dp.
    private val screenWidthDp: Float
        get() = activity.resources.displayMetrics.run { widthPixels / density }

    /**
     * Asks for a splash image the size of the whole screen in pixels, e.g. 1080 by 2340, and gives
     * the load SPLASH_TIMEOUT milliseconds before onTimeout.
     */
    override fun showSplashAd(
        container: ViewGroup,
        finishAction: () -> Unit,
        reRequestAction: ((AbstractAd) -> Unit)?
    ) {
        // Counted before the load; success, error, timeout and show are each counted under their
        // own event.
        MobclickAgent.onEvent(activity, AdConstants.SPLASH_REQUEST_TT)
        val metrics = activity.resources.displayMetrics
        val adSlot = AdSlot.Builder()
            .setCodeId(AdConstants.kTouTiaoKaiPing)
            .setImageAcceptedSize(metrics.widthPixels, metrics.heightPixels)
            .build()
        adNative.loadSplashAd(adSlot, object : TTAdNative.SplashAdListener {
            override fun onError(code: Int, message: String) {
                MobclickAgent.onEvent(activity, AdConstants.SPLASH_ERROR_TT)
                eLog("穿山甲开屏code:$code msg:$message")
                // Either the other source is tried, or the page moves on.
                reRequestAction?.invoke(this@TT_AD) ?: finishAction()
            }

            // A timeout moves straight on to finishAction without trying the other source, unlike
            // onError.
            override fun onTimeout() {
                MobclickAgent.onEvent(activity, AdConstants.SPLASH_TIME_OUT_TT)
                finishAction()
            }

            override fun onSplashAdLoad(ad: TTSplashAd) {
                MobclickAgent.onEvent(activity, AdConstants.SPLASH_REQUEST_SUCCESS_TT)
                // Clears the container first so that only this splash view is in it.
                container.removeAllViews()
                container.addView(ad.splashView)
                // Both skipping and the end of the countdown run finishAction.
                ad.setSplashInteractionListener(object : TTSplashAd.AdInteractionListener {
                    override fun onAdShow(view: View, type: Int) {
                        MobclickAgent.onEvent(activity, AdConstants.SPLASH_SHOW_TT)
                    }

                    override fun onAdSkip() {
                        finishAction()
                    }

                    override fun onAdTimeOver() {
                        finishAction()
                    }
                })
            }
        }, SPLASH_TIMEOUT)
    }

    /**
     * adCount asks for that many ads, yet expressAdListener shows only the first one.
     */
    override fun showNativeAd(
        container: ViewGroup,
        adCount: Int,
        reRequestAction: ((AbstractAd) -> Unit)?
    ) {
        MobclickAgent.onEvent(activity, AdConstants.NATIVE_REQUEST_TT)
        // Height 0 lets the ad take the height it needs.
        val adSlot = AdSlot.Builder()
            .setCodeId(AdConstants.kTouTiaoSeniorKey)
            .setAdCount(adCount)
            .setExpressViewAcceptedSize(screenWidthDp, 0f)
            .build()
        // A new listener is made for each call, so each load fills the container passed with it.
        adNative.loadNativeExpressAd(adSlot, expressAdListener(container, reRequestAction))
    }

    /**
     * Loads one banner with no reRequestAction, so a failure is only logged and counted. On a 1080
     * px screen at density 3 the slot is 360 dp wide and 360 / 6.4 = 56.25 dp high.
     */
    override fun showBannerAd(container: ViewGroup) {
        // Banner and native share the native events.
        MobclickAgent.onEvent(activity, AdConstants.NATIVE_REQUEST_TT)
        // Same 6.4:1 width-to-height ratio as the GDT banner.
        val adSlot = AdSlot.Builder()
            .setCodeId(AdConstants.kTouTiaoBannerKey)
            .setExpressViewAcceptedSize(screenWidthDp, screenWidthDp / 6.4f)
            .build()
        adNative.loadBannerExpressAd(adSlot, expressAdListener(container, null))
    }

    /**
     * Shared by banner and native: renders the first ad and puts it in the container in place of
     * what was there. A load or render failure goes to reRequestAction, if given.
     */
    private fun expressAdListener(
        container: ViewGroup,
        reRequestAction: ((AbstractAd) -> Unit)?
    ) = object : TTAdNative.NativeExpressAdListener {
        // Without reRequestAction the failure is only logged and counted, and the container keeps
        // what it already showed.
        override fun onError(code: Int, message: String) {
            MobclickAgent.onEvent(activity, AdConstants.NATIVE_ERROR_TT)
            eLog("穿山甲模板广告code:$code msg:$message")
            reRequestAction?.invoke(this@TT_AD)
        }

        override fun onNativeExpressAdLoad(ads: List<TTNativeExpressAd>) {
            MobclickAgent.onEvent(activity, AdConstants.NATIVE_REQUEST_SUCCESS_TT)
            // An empty list stops here, and no failure is reported.
            val ad = ads.firstOrNull() ?: return
            ad.setExpressInteractionListener(object : TTNativeExpressAd.ExpressAdInteractionListener {
                override fun onAdShow(view: View, type: Int) {
                    MobclickAgent.onEvent(activity, AdConstants.NATIVE_SHOW_TT)
                }

                override fun onRenderFail(view: View, msg: String, code: Int) {
                    eLog("穿山甲模板广告渲染code:$code msg:$msg")
                    // A render failure also hands this source over, so the caller may try the
                    // other source even though the load itself succeeded.
                    reRequestAction?.invoke(this@TT_AD)
                }

                // The view is swapped in only once rendering succeeds, so the old content stays
                // until the new ad is ready.
                override fun onRenderSuccess(view: View, width: Float, height: Float) {
                    container.removeAllViews()
                    // The container may have been hidden while no ad was present.
                    container.visibility = View.VISIBLE
                    container.addView(ad.expressAdView)
                }
            })
            // render starts drawing; the result arrives in onRenderSuccess or onRenderFail above.
            ad.render()
        }
    }

    /**
     * Loads a 300 by 300 dp interstitial; failures are only logged, with no fallback and no
     * analytics event.
     */
    override fun showInsertAd() {
        val adSlot = AdSlot.Builder()
            .setCodeId(AdConstants.kTouTiaoChaPingKey)
            .setExpressViewAcceptedSize(300f, 300f)
            .build()
        adNative.loadInteractionExpressAd(adSlot, object : TTAdNative.NativeExpressAdListener {
            override fun onError(code: Int, message: String) {
                eLog("穿山甲插屏广告code:$code msg:$message")
            }

            override fun onNativeExpressAdLoad(ads: List<TTNativeExpressAd>) {
                // Only the first ad is used; an empty list shows nothing.
                val ad = ads.firstOrNull() ?: return
                ad.setExpressInteractionListener(object : TTNativeExpressAd.ExpressAdInteractionListener {
                    override fun onAdShow(view: View, type: Int) {
                        iLog("initTT_InteractionExpressAd_onAdShow")
                    }

                    override fun onRenderFail(view: View, msg: String, code: Int) {
                        eLog("穿山甲插屏广告渲染code:$code msg:$msg")
                    }

                    // The interstitial is shown only once it has rendered.
                    override fun onRenderSuccess(view: View, width: Float, height: Float) {
                        ad.showInteractionExpressAd(activity)
                    }
                })
                ad.render()
            }
        })
    }

    /**
     * The outcome goes to rewardVideoCallback, which may be null; closing the video reports
     * nothing.
     */
    override fun showRewardVideoAd(rewardVideoCallback: IRewardVideoCallback?) {
        val adSlot = AdSlot.Builder()
            .setCodeId(AdConstants.kTouTiaoJiLiKey)
            .build()
        adNative.loadRewardVideoAd(adSlot, object : TTAdNative.RewardVideoAdListener {
            override fun onError(code: Int, message: String) {
                eLog("穿山甲激励视频code:$code msg:$message")
                rewardVideoCallback?.onVideoError()
            }

            // The video is shown as soon as it has loaded.
            override fun onRewardVideoAdLoad(ad: TTRewardVideoAd) {
                ad.setRewardAdInteractionListener(object : TTRewardVideoAd.RewardAdInteractionListener {
                    override fun onAdShow() {
                        iLog("initTT_RewardVideoAd_onAdShow")
                    }

                    // Verification result, amount and name are passed on as the SDK gives them.
                    override fun onRewardVerify(verify: Boolean, amount: Int, name: String) {
                        rewardVideoCallback?.onRewardVerify(verify, amount, name)
                    }

                    override fun onAdClose() {
                    }

                    override fun onVideoError() {
                        rewardVideoCallback?.onVideoError()
                    }
                })
                // Shown on the activity this instance was built with.
                ad.showRewardVideoAd(activity)
            }
        })
    }

}
