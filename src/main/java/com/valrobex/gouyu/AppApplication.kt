/*
 * Application class that runs its setup only in the main process. It looks up the running process
 * whose name equals the package name and stops early if that process is absent or has another pid.
 * In the main process it stores the splash, splash-ad and home activity classes in BaseConstant.
 */
package com.valrobex.gouyu

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import com.valrobex.adlibrary.SplashActivity
import com.valrobex.adlibrary.SplashActivityAD
import com.valrobex.gouyu.ui.activity.HomeActivity
import com.renlalio.baselibrary.BaseApplication
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.utils.eLog

class AppApplication : BaseApplication() {
    override fun onCreate() {
        super.onCreate()
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val list = am.runningAppProcesses
        val info =
            list.find { it.processName == packageName }
        // Only the main process continues with initialization
        if (info == null || info.pid != Process.myPid()) {
            eLog("结束非主进程初始化")
            return
        }
        BaseConstant.splashActivityCls = SplashActivity::class.java
        BaseConstant.splashAdActivityCls = SplashActivityAD::class.java
        BaseConstant.homeActivityCls = HomeActivity::class.java
        // The lifecycle callbacks are registered only after the process check, so secondary
        // processes never get them.
        registerActivityLifecycleCallbacks(LifecycleCallbacks())
    }
}
