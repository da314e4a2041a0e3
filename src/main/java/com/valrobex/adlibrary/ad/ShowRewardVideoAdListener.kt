/*
 * Turns GDT reward video events into actions. A finished load calls showAD on the ad held by
 * gdtAd, a reward is reported to callback, and an error is logged and reported. All other events
 * are ignored, so closing the video reports nothing.
 */
package com.valrobex.adlibrary.ad

import com.qq.e.ads.rewardvideo.RewardVideoADListener
import com.qq.e.comm.util.AdError
import com.valrobex.adlibrary.adInterface.IRewardVideoCallback
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog

/**
 * GDT reward video callbacks. The video is shown as soon as it has loaded, and the outcome goes
 * to callback.
 */
class ShowRewardVideoAdListener(
    private val callback: IRewardVideoCallback?,
    private val gdtAd: GDT_AD
) : RewardVideoADListener {

    override fun onADLoad() {
        // rewardVideoAD is read from gdtAd at load time; if it is null, nothing is shown and
        // callback hears nothing.
        gdtAd.rewardVideoAD?.showAD()
    }

    override fun onVideoCached() {
    }

    override fun onADShow() {
        iLog("initGDT_RewardVideoAD_onADShow")
    }

    override fun onADExpose() {
    }

    override fun onReward(map: Map<String, Any>) {
        // The map is not read; every reward is reported as valid, amount 1, name reward.
        callback?.onRewardVerify(true, 1, "reward")
    }

    override fun onADClick() {
    }

    override fun onVideoComplete() {
    }

    override fun onADClose() {
    }

    override fun onError(adError: AdError) {
        eLog("广点通激励视频code:${adError.errorCode} msg:${adError.errorMsg}")
        callback?.onVideoError()
    }
}
