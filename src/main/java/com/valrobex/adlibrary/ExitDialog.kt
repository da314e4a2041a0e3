/*
 * Bottom-anchored exit confirmation dialog with an ad slot, run by an AdController tied to the
 * exit page. onCreate inflates the layout and hands the ad container to the controller, so showAd
 * must call show() before asking the controller to display anything.
 */
package com.valrobex.adlibrary

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import com.valrobex.adlibrary.manager.AdController
import com.valrobex.adlibrary.util.AdConstants
import com.renlalio.baselibrary.BaseConstant

/**
 * 退出确认对话框，带广告
 */
class ExitDialog(val activity: Activity) : Dialog(activity, R.style.MyDialog) {
    private val adController = AdController(activity, AdConstants.exit_page)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_back)
        // The full-width, bottom-gravity attributes make the dialog sit along the bottom edge of
        // the screen.
        val params = window?.attributes
        params?.width = WindowManager.LayoutParams.MATCH_PARENT
        params?.height = WindowManager.LayoutParams.WRAP_CONTENT
        params?.gravity = Gravity.BOTTOM
        initView()
    }

    private fun initView() {
        findViewById<Button>(R.id.no).setOnClickListener {
            dismiss()
        }
        // Confirming closes the owning activity as well as the dialog.
        findViewById<Button>(R.id.yes).setOnClickListener {
            activity.finish()
            dismiss()
        }
        val frameAd = findViewById<FrameLayout>(R.id.frameAd)
        adController.setContainer(frameAd)
    }

    fun showAd() {
        // Shown first: its onCreate hands the ad container to the controller.
        show()
        // On the "_huawei" channel the dialog opens without requesting an ad.
        if (BaseConstant.channel != "_huawei") {
            adController.showAd()
        }
    }
}
