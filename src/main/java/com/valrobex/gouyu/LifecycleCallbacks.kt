/*
 * Counts started activities to tell when the app leaves the foreground and when it returns. The
 * last stop records the time, and the next first start compares the time away with the stored
 * period.
 */
package com.valrobex.gouyu

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import com.valrobex.adlibrary.util.AdConstants
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.utils.SPUtil

/**
 * 热启动开屏：回到前台时，离开超过 AD_SPREAD_PERIOD 秒且开屏开关打开，则打开开屏广告页。
 * 跳转相册、权限页之前把 showAd 置为 false，这一次回到前台不展示，并恢复为 true。
 */
class LifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    companion object {
        var showAd = true
    }

    private var startedCount = 0
    private var backgroundTime = 0L

    override fun onActivityStarted(activity: Activity) {
        // Only the first start after the count drops to zero goes on; backgroundTime 0 means the
        // app has never gone to the background, so the cold start shows nothing here.
        if (startedCount++ > 0 || backgroundTime == 0L) return
        if (!showAd) {
            showAd = true
            return
        }
        // The stored period is in seconds, default 5, so 5 × 1000 = 5000 ms: coming back after 4 s
        // shows nothing, and after 6 s opens the splash ad page.
        val period = SPUtil.getInstance().getInt(AdConstants.AD_SPREAD_PERIOD, 5) * 1000L
        if (SPUtil.getInstance().getBoolean(AdConstants.AD_SPLASH_STATUS) &&
            System.currentTimeMillis() - backgroundTime >= period
        ) {
            activity.startActivity(Intent(activity, BaseConstant.splashAdActivityCls))
        }
    }

    override fun onActivityStopped(activity: Activity) {
        if (--startedCount == 0) backgroundTime = System.currentTimeMillis()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
