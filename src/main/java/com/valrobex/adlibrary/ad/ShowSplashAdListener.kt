package com.valrobex.adlibrary.ad

import com.qq.e.ads.splash.SplashADListener
import com.qq.e.comm.util.AdError
import com.valrobex.adlibrary.util.AdConstants
import com.umeng.analytics.MobclickAgent
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog

/**
 * GDT splash callbacks. finishAction runs once the splash is dismissed, or on failure when no
 * reRequestAction was given.
 */
class ShowSplashAdListener(
    private val finishAction: () -> Unit,
    private val gdtAd: GDT_AD,
    private val reRequestAction: ((AbstractAd) -> Unit)?
) : SplashADListener {

    override fun onNoAD(adError: AdError) {
        MobclickAgent.onEvent(gdtAd.activity, AdConstants.SPLASH_ERROR_GDT)
        eLog("广点通开屏code:${adError.errorCode} msg:${adError.errorMsg}")
        // Either the other source is tried, or the page moves on.
        if (reRequestAction != null) {
            reRequestAction.invoke(gdtAd)
        } else {
            finishAction()
        }
    }

    override fun onADLoaded(expireTimestamp: Long) {
        MobclickAgent.onEvent(gdtAd.activity, AdConstants.SPLASH_REQUEST_SUCCESS_GDT)
    }

    override fun onADPresent() {
        iLog("initGDT_SplashAD_onADPresent")
    }

    override fun onADExposure() {
        MobclickAgent.onEvent(gdtAd.activity, AdConstants.SPLASH_SHOW_GDT)
    }

    override fun onADClicked() {
        iLog("initGDT_SplashAD_onADClicked")
    }

    override fun onADTick(millisUntilFinished: Long) {
    }

    override fun onADDismissed() {
        finishAction()
    }
}
