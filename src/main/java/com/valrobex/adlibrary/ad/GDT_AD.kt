/*
 * Puts the GDT ad SDK behind the library's splash, native, banner, interstitial and reward-video
 * interfaces for one Activity. Each show method builds a new SDK ad object and keeps it in a
 * field. It then attaches the shared download-confirm listener and asks the SDK to load. Results
 * come back later through listener callbacks, which add views to the caller's container or show
 * the ad. The splash and native paths record Umeng analytics events and take a reRequestAction,
 * which the native listener calls with this instance on no-fill or render failure. The companion
 * init registers the app key with the SDK for the whole Application.
 */
package com.valrobex.adlibrary.ad

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.qq.e.ads.banner2.UnifiedBannerADListener
import com.qq.e.ads.banner2.UnifiedBannerView
import com.qq.e.ads.cfg.DownAPPConfirmPolicy
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener
import com.qq.e.ads.nativ.ADSize
import com.qq.e.ads.nativ.NativeExpressAD
import com.qq.e.ads.nativ.NativeExpressADView
import com.qq.e.ads.rewardvideo.RewardVideoAD
import com.qq.e.ads.splash.SplashAD
import com.qq.e.comm.compliance.DownloadConfirmListener
import com.qq.e.comm.managers.GDTAdSdk
import com.qq.e.comm.util.AdError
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
import kotlin.math.roundToInt

/**
 * One instance serves every ad format for the given activity. Each call to a show method
 * overwrites that format's field, so the previous SDK object of that format is no longer
 * referenced here.
 */
class GDT_AD(val activity: Activity) : AbstractAd(activity),
    ISplashAd, INativeAd, IBannerAd, IInsertAd, IVideoAd {


    companion object {
        /**
         * Needs only the Application, not an Activity, so it can run before any GDT_AD exists; the
         * expression body returns whatever GDTAdSdk.init returns.
         */
        fun init(application: Application) =
            GDTAdSdk.init(application, AdConstants.kGDTMobSDKAppKey)
    }

    private var nativeExpressAD: NativeExpressAD? = null
    private var splashAD: SplashAD? = null
    /**
     * Public and assigned before loadAD runs, so the banner listener's onADReceive reads the new
     * view when it attaches it to the container.
     */
    var unifiedBannerView: UnifiedBannerView? = null
    private var insertAd: UnifiedInterstitialAD? = null
    var rewardVideoAD: RewardVideoAD? = null


    /**
     * Built on first use and then attached to every ad object this instance creates, across all
     * formats.
     */
    val downloadConfirmListener: DownloadConfirmListener by lazy {
        DownloadConfirmListener2()
    }

    override fun showSplashAd(
        container: ViewGroup,
        finishAction: () -> Unit,
        reRequestAction: ((AbstractAd) -> Unit)?
    ) {
        MobclickAgent.onEvent(activity, AdConstants.SPLASH_REQUEST_GDT)
        splashAD =
            SplashAD(activity, AdConstants.kGDTMobSDKKaiPingKey, ShowSplashAdListener(finishAction,this,reRequestAction), 0)
        splashAD?.setDownloadConfirmListener(downloadConfirmListener)
        // fetchAndShowIn both loads and displays into container. Completion, failure and any retry
        // are left to ShowSplashAdListener, which receives finishAction, this instance and
        // reRequestAction.
        splashAD?.fetchAndShowIn(container)
    }

    /**
     * Keeps the native view currently shown, so the next successful load can destroy it before
     * taking its place.
     */
    private var nativeExpressADView: NativeExpressADView? = null

    override fun showNativeAd(
        container: ViewGroup,
        adCount: Int,
        reRequestAction: ((AbstractAd) -> Unit)?
    ) {
        MobclickAgent.onEvent(activity, AdConstants.NATIVE_REQUEST_GDT)
        // FULL_WIDTH with AUTO_HEIGHT lets the view fill the container width and size its own
        // height.
        nativeExpressAD = NativeExpressAD(activity, ADSize(ADSize.AUTO_HEIGHT, ADSize.FULL_WIDTH),
            AdConstants.kGDTMobSDKNativeKey,
            object : NativeExpressAD.NativeExpressADListener {


                override fun onNoAD(adError: AdError) {
                    MobclickAgent.onEvent(activity, AdConstants.NATIVE_ERROR_GDT)
                    eLog("广点通原生code:${adError.errorCode} msg:${adError.errorMsg}")
                    // No-fill hands this instance back through reRequestAction, so the caller can
                    // pick another source; when it is null, nothing further happens.
                    reRequestAction?.invoke(this@GDT_AD)
                }

                override fun onADLoaded(list: List<NativeExpressADView>) {
                    MobclickAgent.onEvent(activity, AdConstants.NATIVE_REQUEST_SUCCESS_GDT)
                    iLog("initGDT_NativeExpressAD_onADLoaded")
                    nativeExpressADView?.destroy()
                    // Takes the first view from the list; loadAD(1) below asks for exactly one.
                    nativeExpressADView = list[0]
                    nativeExpressADView?.setDownloadConfirmListener(downloadConfirmListener)
                    // The caller may have hidden the container, so it is made visible before the
                    // view is added.
                    container.apply {
                        if (visibility != View.VISIBLE)
                            visibility = View.VISIBLE
                    }
                    container.addView(nativeExpressADView)
                    // Rendering starts once the view is in the hierarchy; the outcome arrives as
                    // onRenderSuccess or onRenderFail.
                    nativeExpressADView?.render()

                }

                override fun onRenderFail(nativeExpressADView: NativeExpressADView) {
                    MobclickAgent.onEvent(activity, AdConstants.NATIVE_FAIL_GDT)
                    iLog("initGDT_NativeExpressAD_onRenderFail")
                    // A render failure follows the same path as no-fill and calls reRequestAction
                    // with this instance.
                    reRequestAction?.invoke(this@GDT_AD)
                }

                override fun onRenderSuccess(nativeExpressADView: NativeExpressADView) {
                    iLog("initGDT_NativeExpressAD_onRenderSuccess")
                }

                override fun onADExposure(nativeExpressADView: NativeExpressADView) {
                    MobclickAgent.onEvent(activity, AdConstants.NATIVE_SHOW_GDT)
                    iLog("initGDT_NativeExpressAD_onADExposure")
                }

                override fun onADClicked(nativeExpressADView: NativeExpressADView) {
                    iLog("initGDT_NativeExpressAD_onADClicked")
                }

                override fun onADClosed(nativeExpressADView: NativeExpressADView) {
                    iLog("initGDT_NativeExpressAD_onADClosed")
                }

                override fun onADLeftApplication(nativeExpressADView: NativeExpressADView) {
                    iLog("initGDT_NativeExpressAD_onADLeftApplication")
                }


            })

        // Asks the SDK for a single ad, which matches list[0] in onADLoaded.
        nativeExpressAD?.loadAD(1)
        nativeExpressAD?.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default)
    }

    override fun showBannerAd(container: ViewGroup) {
        unifiedBannerView =
            UnifiedBannerView(
                activity,
                AdConstants.kGDTMobSDKBannerKey,
                object : UnifiedBannerADListener {
                    override fun onNoAD(error: AdError?) {
                        // The banner path only logs on no-fill; it has no retry hook.
                        eLog("广点通Banner广告code:${error?.errorCode} msg:${error?.errorMsg}")
                    }

                    override fun onADReceive() {
                        // Clears the container first, so repeated receives don't stack banners.
                        container.removeAllViews()
                        container.apply {
                            if (visibility != View.VISIBLE)
                                visibility = View.VISIBLE
                        }
                        // The banner is a 6.4:1 box as wide as the screen. On a 1080 px screen the
                        // height is 1080 / 6.4 = 168.75, rounded to 169 px.
                        val screenWidth = activity.resources.displayMetrics.widthPixels
                        container.addView(
                            unifiedBannerView,
                            FrameLayout.LayoutParams(
                                screenWidth,
                                (screenWidth / 6.4f).roundToInt()
                            )
                        )
                    }

                    override fun onADClosed() {
                    }

                    override fun onADLeftApplication() {
                    }

                    override fun onADClicked() {

                    }

                    override fun onADExposure() {
                    }


                })
        unifiedBannerView?.setDownloadConfirmListener(downloadConfirmListener)
        unifiedBannerView?.loadAD()
    }

    override fun showInsertAd() {
        insertAd = UnifiedInterstitialAD(
            activity,
            AdConstants.kGDTMobSDKChaPingKey,
            object : UnifiedInterstitialADListener {
                override fun onADReceive() {
                    // The ad is shown as soon as it is received, so showInsertAd both loads and
                    // displays. No-fill only logs.
                    insertAd?.show()
                }

                override fun onNoAD(error: AdError?) {
                    eLog("广点通  插屏广告code:${error?.errorCode} msg:${error?.errorMsg}")
                }

                override fun onRenderSuccess() {

                }

                override fun onRenderFail() {
                }

                override fun onADExposure() {
                }

                override fun onADClicked() {
                }

                override fun onADLeftApplication() {
                }

                override fun onADClosed() {
                }

                override fun onADOpened() {
                }

                override fun onVideoCached() {
                }

            }
        )
        insertAd?.setDownloadConfirmListener(downloadConfirmListener)
        insertAd?.loadAD()
    }

    @SuppressLint("MissingPermission")
    override fun showRewardVideoAd(rewardVideoCallback: IRewardVideoCallback?) {
        // Reward handling goes to ShowRewardVideoAdListener, which receives the callback (possibly
        // null) and this instance.
        rewardVideoAD = RewardVideoAD(
            activity,
            AdConstants.kGDTMobSDKJiLiKey,
            ShowRewardVideoAdListener(rewardVideoCallback, this)
        )
        rewardVideoAD?.setDownloadConfirmListener(downloadConfirmListener)
        // Only starts loading; nothing here calls show. The public rewardVideoAD field keeps the
        // loaded ad reachable from outside.
        rewardVideoAD?.loadAD()
    }

}
