/*
 * Shows the ads configured for one page key. The constructor reads that page's ad config as JSON
 * from SPUtil, and showAd first checks for an ad-free window earned by reward videos, then shows
 * splash, banner, native and insert ads through the GDT_AD or TT_AD adapter. Each format picks its
 * source by a weighted random draw over adPercent. Banner, native and insert are also throttled by
 * a per-page last-shown time kept in SPUtil. setContainer and setBannerContainer should be called
 * before showAd, because the splash, banner and native paths return early on a missing container.
 */
package com.valrobex.adlibrary.manager

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.google.gson.Gson
import com.valrobex.adlibrary.SplashActivity
import com.valrobex.adlibrary.SplashActivityAD
import com.valrobex.adlibrary.ad.AbstractAd
import com.valrobex.adlibrary.ad.GDT_AD
import com.valrobex.adlibrary.ad.TT_AD
import com.valrobex.adlibrary.adInterface.IBannerAd
import com.valrobex.adlibrary.adInterface.IInsertAd
import com.valrobex.adlibrary.adInterface.INativeAd
import com.valrobex.adlibrary.adInterface.IRewardVideoCallback
import com.valrobex.adlibrary.adInterface.ISplashAd
import com.valrobex.adlibrary.adInterface.IVideoAd
import com.valrobex.adlibrary.bean.AdPager
import com.valrobex.adlibrary.bean.AdType
import com.valrobex.adlibrary.util.AdConstants
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.iLog
import kotlin.random.Random

/**
 * pager is both the SPUtil key of the JSON config and the suffix of the per-format last-shown
 * keys, so controllers built with the same pager share throttling.
 */
class AdController(private val activity: Activity, private val pager: String) {

    /**
     * Lazy, so an adapter is built only when a pick or a fallback comparison touches it.
     */
    private val gdtAd by lazy { GDT_AD(activity) }
    private val ttAd by lazy { TT_AD(activity) }
    private var container: ViewGroup? = null
    private var bannerContainer: ViewGroup? = null

    private var adPager: AdPager? = null

    init {
        // If parsing throws, adPager stays null and every show method returns at its config check;
        // a SplashActivity is sent home at once instead of waiting on ads.
        adPager = try {
            Gson().fromJson(SPUtil.getInstance().getString(pager), AdPager::class.java)
        } catch (e: Exception) {
            if (activity is SplashActivity) {
                activity.gotoHome()
            }
            null
        }
    }

    fun setContainer(container: ViewGroup): AdController {
        this.container = container
        return this
    }

    fun setBannerContainer(container: ViewGroup): AdController {
        this.bannerContainer = container
        return this
    }

    fun showAd() {
        // Skip ads while the ad-free period earned by watching videos is still running
        val count = SPUtil.getInstance().getInt(SEE_VIDEO_AD_COUNT_KEY, 0)
        // Example: a count of 2 gives a three-hour window, so ads are skipped until three hours
        // after the stored time; a count of 0 gives a zero window and ads show.
        if (System.currentTimeMillis() - SPUtil.getInstance()
                .getLong(SEE_VIDEO_AD_TIME_KEY, 0) < getNoAdTime(count)
        ) {
            if (activity is SplashActivity) {
                BaseConstant.mainHandler.postDelayed({
                    activity.gotoHome()
                }, 1000)
            } else if (activity is SplashActivityAD) {
                BaseConstant.mainHandler.postDelayed({
                    activity.finish()
                }, 500)
            }
            return
        } else {
            // Once the window has passed, the count and time are cleared, so a later window is
            // computed from a fresh count.
            SPUtil.getInstance().putInt(SEE_VIDEO_AD_COUNT_KEY, 0)
            SPUtil.getInstance().putLong(SEE_VIDEO_AD_TIME_KEY, 0)
        }

        // This does not return; the show calls below still run and each stops at its own adPager
        // null check.
        if (adPager == null) {
            if (activity is SplashActivity) {
                activity.gotoHome()
            }
        }

        showSplash()
        showBanner()
        // Native is queued on the container's message queue and runs after the current pass; with
        // no container it never runs.
        container?.post {
            showNative()
        }
        showInsert()
        // Registered even when a container is null, replacing any earlier entry for this pager, so
        // the companion's hideAd can hide these views later.
        adControllerMap[pager] = arrayOf(container, bannerContainer)
    }

    private fun showSplash() {
        val goHomeAction: () -> Unit = {
            if (activity is SplashActivity) {
                activity.gotoHome()
            } else {
                activity.finish()
            }
        }
        // With no splash config this returns without leaving the screen; only a null pick below
        // triggers the delayed exit.
        val spreadScreen = adPager?.spread_screen ?: return
        pickAdOrigin(spreadScreen)?.run {
            val adapter: AbstractAd = when (this) {
                AdOrigin.gdt -> gdtAd
                AdOrigin.toutiao -> ttAd
            }
            (adapter as ISplashAd).showSplashAd(container ?: return, goHomeAction, { other ->
                // Fall back to the other ad source when the chosen one fails
                if (other == gdtAd) {
                    // The second source gets no error callback, so there is no further fallback.
                    ttAd.showSplashAd(container ?: return@showSplashAd, goHomeAction)
                } else {
                    gdtAd.showSplashAd(container ?: return@showSplashAd, goHomeAction)
                }
            })
        } ?: BaseConstant.mainHandler.postDelayed({
            // Reached when pickAdOrigin gives null, for example when the switch is off; the screen
            // then leaves after one second.
            goHomeAction()
        }, 1000)
    }

    private fun showBanner() {
        val bannerScreen = adPager?.banner_screen ?: return
        val lastShowTime = SPUtil.getInstance().getLong("${AdConstants.BANNER_TIME_KEY}$pager", 0)
        val currentTime = System.currentTimeMillis()
        // times is in seconds. Example: times 60 and a last show 30 s ago gives 30 < 60, so the
        // banner is skipped.
        if ((currentTime - lastShowTime) / 1000 < bannerScreen.times) {
            return
        }

        pickAdOrigin(bannerScreen)?.run {
            val adapter: AbstractAd = when (this) {
                AdOrigin.gdt -> gdtAd
                AdOrigin.toutiao -> ttAd
            }
            // The time is stored before showing, so a show that fails or finds no bannerContainer
            // still starts the throttle.
            SPUtil.getInstance().putLong("${AdConstants.BANNER_TIME_KEY}$pager", System.currentTimeMillis())
            (adapter as IBannerAd).showBannerAd(bannerContainer ?: return)
        }
    }

    private fun showInsert() {
        val insertScreen = adPager?.insert_screen ?: return
        val lastShowTime = SPUtil.getInstance().getLong("${AdConstants.INSERT_TIME_KEY}$pager", 0)
        val currentTime = System.currentTimeMillis()
        if ((currentTime - lastShowTime) / 1000 < insertScreen.times) {
            return
        }
        pickAdOrigin(insertScreen)?.run {
            val adapter: AbstractAd = when (this) {
                AdOrigin.gdt -> gdtAd
                AdOrigin.toutiao -> ttAd
            }
            // As with the banner, the throttle starts even if the insert ad then fails.
            SPUtil.getInstance().putLong("${AdConstants.INSERT_TIME_KEY}$pager", System.currentTimeMillis())
            (adapter as IInsertAd).showInsertAd()
        }
    }

    private fun showNative() {
        val nativeScreen = adPager?.native_screen ?: return
        val lastShowTime = SPUtil.getInstance().getLong("${AdConstants.NATIVE_TIME_KEY}$pager", 0)
        val currentTime = System.currentTimeMillis()
        if ((currentTime - lastShowTime) / 1000 < nativeScreen.times) {
            return
        }

        pickAdOrigin(nativeScreen)?.run {
            val adapter: AbstractAd = when (this) {
                AdOrigin.gdt -> gdtAd
                AdOrigin.toutiao -> ttAd
            }

            // Stored before the container check, so a missing container also starts the throttle.
            SPUtil.getInstance().putLong("${AdConstants.NATIVE_TIME_KEY}$pager", System.currentTimeMillis())
            (adapter as INativeAd).showNativeAd(container ?: return) { other ->
                // Fall back to the other ad source when the chosen one fails
                if (other == gdtAd) {
                    ttAd.showNativeAd(container ?: return@showNativeAd)
                } else {
                    gdtAd.showNativeAd(container ?: return@showNativeAd)
                }
            }


        }
    }

    fun showRewardVideoAd(completeAction: () -> Unit, errorAction: () -> Unit) {
        // With no reward video config, neither completeAction nor errorAction is called.
        val videoAd = adPager?.incentive_video ?: return

        // Weighted random pick of the ad source by adPercent
        val adOrigin = videoAd.adOrigin
        val adPercentList = videoAd.adPercent
        // Same weighted pick as pickAdOrigin, minus the switch check. An index past adOrigin gives
        // gdt, and a bad name gives toutiao.
        val index = Random.nextInt(adPercentList.sum())
        val origin: AbstractAd
        var sum = 0
        var chosenOrigin = AdOrigin.toutiao
        for ((i, number) in adPercentList.withIndex()) {
            // Example: adPercent [30, 70] and index 45: 45 < 30 fails and sum becomes 30, then 45
            // < 100 holds, so slot 1 names the source.
            if (index < number + sum) {
                chosenOrigin = if (i < adOrigin.size) {
                    try {
                        AdOrigin.valueOf(adOrigin[i])
                    } catch (e: Exception) {
                        AdOrigin.toutiao
                    }
                } else {
                    AdOrigin.gdt
                }
                break
            } else {
                sum += number
            }
        }
        origin = when (chosenOrigin) {
            AdOrigin.gdt -> gdtAd
            AdOrigin.toutiao -> ttAd
        }
        (origin as IVideoAd).showRewardVideoAd(object : IRewardVideoCallback {
            override fun onVideoError() {
                errorAction()
            }

            // isValid and the reward values are ignored; any verify callback counts as complete.
            override fun onRewardVerify(isValid: Boolean, rewardCount: Int, rewardName: String) {
                completeAction()
            }

        })
    }


    companion object {
        /**
         * Shared by all controllers and keyed by pager; hideAd reads it and then empties it.
         */
        private val adControllerMap = HashMap<String, Array<View?>>()

        const val SEE_VIDEO_AD_COUNT_KEY = "see_video_count_key"
        const val SEE_VIDEO_AD_TIME_KEY = "see_video_time_key"

        /**
         * Gives the tip text for each count, using the same tiers as getNoAdTime.
         */
        fun getNoAdTimeTip(seeCount: Int) = when (seeCount) {
            0 -> "未免广告"
            1 -> "免广告1小时"
            2 -> "免广告3小时"
            3 -> "免广告1天"
            else -> "免广告${seeCount - 2}天"
        }

        /**
         * Hides every registered view and then clears the map, so a later call affects only views
         * registered after this one.
         */
        fun hideAd() {
            adControllerMap.forEach { (_, arr) ->
                arr.forEach { v ->
                    v ?: return@forEach
                    v.visibility = View.GONE
                }
            }
            adControllerMap.clear()
        }

        /**
         * The -2L makes the else branch use Long arithmetic. Example: a count of 4 gives 2 days
         * and a count of 5 gives 3 days.
         */
        fun getNoAdTime(seeCount: Int) = when (seeCount) {
            0 -> 0L
            1 -> 1000 * 60 * 60L
            2 -> 1000 * 60 * 60 * 3L
            3 -> 1000 * 60 * 60 * 24L
            else -> 1000 * 60 * 60 * 24 * (seeCount - 2L)
        }

    }

    /**
     * A labelled lambda, so the early return@action can leave from inside forEachIndexed. It gives
     * null when status is off or when no slot matches the drawn index.
     */
    private val pickAdOrigin: (AdType) -> AdOrigin? = action@{ style ->
        if (style.status) {
            // Weighted random pick of the ad source by adPercent
            val adOrigin = style.adOrigin
            val adPercentList = style.adPercent
            val index = Random.nextInt(adPercentList.sum())
            var sum = 0
            adPercentList.forEachIndexed { i, number ->
                if (index < number + sum) {
                    return@action try {
                        if (i < adOrigin.size) {
                            AdOrigin.valueOf(adOrigin[i])
                        } else {
                            AdOrigin.gdt
                        }
                    } catch (e: Exception) {
                        AdOrigin.toutiao
                    }
                } else {
                    sum += number
                }
            }
        } else {
            // The log line reports the page whose ad switch is off.
            this@AdController.iLog("页面：$pager,广告开关为关闭状态")
        }
        null
    }
}
