/*
 * Launch screen that gates SDK setup and the splash ad behind a stored agreement flag. The flag is
 * read once when the activity object is built; if it is already true, analytics and both ad SDKs
 * are set up and the ad is shown at once, otherwise a non-cancelable agreement dialog must be
 * accepted first, which stores the flag, or declined, which closes the app screen. gotoHome moves
 * on to the configured home activity.
 */
package com.valrobex.adlibrary

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.gyf.immersionbar.ImmersionBar
import com.valrobex.adlibrary.ad.GDT_AD
import com.valrobex.adlibrary.ad.TT_AD
import com.valrobex.adlibrary.manager.AdController
import com.valrobex.adlibrary.util.AdConstants
import com.valrobex.adlibrary.util.AdUtil
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.renlalio.baselibrary.BaseApplication
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.dialog.AgreementDialog
import com.renlalio.baselibrary.utils.SPUtil

/**
 * 启动界面
 * 首次进入APP需同意协议，同意后初始化SDK并展示开屏广告，不同意则退出APP
 * 非首次进入APP，直接初始化SDK并展示开屏广告
 */
class SplashActivity : AppCompatActivity() {
    /**
     * Read when the activity is constructed, so a value saved later in this session does not
     * change it.
     */
    private val isAgreement = SPUtil.getInstance().getBoolean("AGREEMENT_KEY")
    private lateinit var adController: AdController


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        ImmersionBar.with(this)
            .statusBarColor(android.R.color.transparent)
            .statusBarDarkFont(true)
            .init()
        val controller = AdController(this, AdConstants.START_PAGE)
        val frameAd: FrameLayout = findViewById(R.id.splashAd)
        // The container is set before either branch so showAd always has a view to draw into.
        adController = controller.setContainer(frameAd)
        if (isAgreement) {
            initSdkAndShowAd()
        } else {
            val alert = AgreementDialog(this)
            alert.setCancelable(false)
            alert.setOnPositiveClick {
                dismiss()
                SPUtil.getInstance().putBoolean("AGREEMENT_KEY", true)
                initSdkAndShowAd()
            }
            alert.setOnNegativeClick {
                dismiss()
                finish()
            }
            alert.show()
        }
        // Runs on every launch, whether or not the agreement has been accepted yet.
        AdUtil.askADConfig()
    }

    private fun initSdkAndShowAd() {
        UMConfigure.init(
            BaseApplication.application,
            "YOUR_UMENG_APP_KEY",
            BaseConstant.channel,
            UMConfigure.DEVICE_TYPE_PHONE,
            null
        );
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        TT_AD.init(BaseApplication.application)
        GDT_AD.init(BaseApplication.application)
        adController.showAd()
    }

    fun gotoHome() {
        // finish() makes isFinishing true, so repeated calls start the home activity at most once.
        if (!isFinishing) {
            startActivity(Intent(this, BaseConstant.homeActivityCls))
            finish()
        }
    }

}
