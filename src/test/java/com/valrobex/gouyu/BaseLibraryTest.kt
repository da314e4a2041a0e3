/*
 * Opens the base library's screens and dialogs and checks their texts, loaded URL, started intents
 * and callbacks. The permission tests go through PermissionUtils. One helper records which
 * callback ran. Another confirms the dialog and answers the system request by hand, because
 * Robolectric records a permission request but does not answer it. The result lists are read only
 * after answering.
 */
package com.valrobex.gouyu

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.renlalio.baselibrary.R
import com.renlalio.baselibrary.dialog.loaddialog.LVCircularRing
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.ui.AboutActivity
import com.renlalio.baselibrary.ui.AgreementContentActivity
import com.renlalio.baselibrary.ui.AgreementType
import com.renlalio.baselibrary.utils.permission.PermissionUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The agreement and about screens, PermissionUtils with its PermissionDialog, LoadingDialog's ring. */
class BaseLibraryTest : AppTest() {
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun agreementsShowTheirText() {
        // The service agreement is shown as text, with the web view gone.
        val fuwu = launch(AgreementContentActivity::class.java, AgreementContentActivity.getIntent(app, AgreementType.fuwu))
        assertEquals("服务协议", fuwu.text(R.id.titleText))
        assertTrue(fuwu.text(R.id.agreementContent).run { startsWith("欢迎使用猫狗语翻译交流器！") && contains("本协议由示例科技有限公司") })
        assertEquals(View.GONE, fuwu.findViewById<View>(R.id.webView).visibility)
        fuwu.findViewById<View>(R.id.goBack).performClick()
        assertTrue(fuwu.isFinishing)

        val yinsi = launch(AgreementContentActivity::class.java, AgreementContentActivity.getIntent(app, AgreementType.yinsi))
        val web = yinsi.findViewById<WebView>(R.id.webView)
        assertEquals(listOf("隐私政策", View.VISIBLE), listOf(yinsi.text(R.id.titleText), web.visibility))
        // The privacy policy loads in the web view, and its URL carries the app name and this
        // package.
        assertEquals("https://policy.example/android/privacy_policy.html?app_name=猫狗语翻译交流器&pack_name=${app.packageName}",
            shadowOf(web).lastLoadedUrl)
        yinsi.onBackPressed()
        assertTrue(yinsi.isFinishing)
    }

    @Test
    fun aboutShowsTheAppAndOpensTheRecord() {
        val about = launch(AboutActivity::class.java)
        assertEquals(listOf("关于我们", "1.0.0", "猫狗语翻译交流器"), listOf(R.id.titleText, R.id.version, R.id.appName).map { about.text(it) })
        // The icon is only set after looper work has run, so the test waits for it.
        waitFor { about.findViewById<ImageView>(R.id.iv_icon).drawable != null }
        about.findViewById<View>(R.id.beian).performClick()
        val browser = nextStarted()!!
        assertEquals(listOf(Intent.ACTION_VIEW, "https://beian.miit.gov.cn"), listOf(browser.action, browser.dataString))
    }

    /** Asks through PermissionUtils (the 4-arg form unless [denied] is given) and returns what ran. */
    private fun ask(activity: Activity, permissions: Array<String>, denied: (() -> Unit)? = null): MutableList<String> {
        val ran = mutableListOf<String>()
        // The 4-arg form has no denied callback. In the 5-arg form the trailing lambda runs on
        // denial and also calls [denied].
        if (denied == null) PermissionUtils.askPermission(activity, "需要权限", permissions) { ran += "method" }
        else PermissionUtils.askPermission(activity, "需要权限", permissions, { ran += "method" }) { ran += "denied"; denied() }
        // The callbacks run later, after the dialog is answered, so the caller reads this list
        // afterwards.
        return ran
    }

    /** Confirms the shown dialog and answers the system request, granting [grant]. */
    private fun confirmAndAnswer(activity: Activity, grant: List<String>) {
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirmBtn).performClick()
        // Confirm makes the activity request the permissions. The shadow keeps that request, so
        // its code and permission list can be answered here.
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(app).grantPermissions(*grant.toTypedArray())
        // Grants them in the shadow app too, so later checks agree with the answer. Each requested
        // permission maps to GRANTED if it is in [grant], else DENIED.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            request.requestedPermissions.map { if (it in grant) PERMISSION_GRANTED else PERMISSION_DENIED }.toIntArray())
        // Runs whatever the result handler posted to the looper.
        waitFor { true }
    }

    @Test
    fun permissionAskedThroughTheDialog() {
        val activity = launch(AboutActivity::class.java)
        shadowOf(app).grantPermissions(CAMERA)
        // A permission already granted runs the method at once, with no dialog.
        assertEquals(listOf("method"), ask(activity, arrayOf(CAMERA)))
        assertNull(ShadowDialog.getLatestDialog())

        val ran = ask(activity, arrayOf(RECORD_AUDIO))
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(listOf("需要权限", "取消", "去授权"), listOf(R.id.tv_msg, R.id.cancelBtn, R.id.confirmBtn).map { dialog.findViewById<TextView>(it).text.toString() })
        assertTrue(ran.isEmpty())
        confirmAndAnswer(activity, listOf(RECORD_AUDIO))
        assertEquals(listOf("method"), ran)
        assertFalse(dialog.isShowing)
    }

    /**
     * Drains every started intent until nextStarted returns null, which leaves the queue empty for
     * later checks.
     */
    private fun started() = generateSequence { nextStarted() }.toList()

    @Test
    fun permissionRefusals() {
        val activity = launch(AboutActivity::class.java)
        // one of two granted, the other denied with no rationale left: nothing runs, the settings page opens
        val partly = ask(activity, arrayOf(CAMERA, RECORD_AUDIO))
        confirmAndAnswer(activity, listOf(CAMERA))
        val settings = started().single { it.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS }
        assertEquals(listOf("package:${app.packageName}", "请手动开启权限"), listOf(settings.dataString, lastToast()))
        assertTrue(partly.isEmpty())

        // denied while a rationale may still be shown: nothing more happens
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true)
        val once = ask(activity, arrayOf(RECORD_AUDIO))
        confirmAndAnswer(activity, listOf())
        assertTrue(once.isEmpty() && started().none { it.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS })

        // cancel in the dialog runs deniedMethod
        var deniedRan = false
        val cancelled = ask(activity, arrayOf(RECORD_AUDIO)) { deniedRan = true }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.cancelBtn).performClick()
        assertEquals(listOf("denied"), cancelled)
        assertTrue(deniedRan && !ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun loadingDialogSpinsWhileShown() {
        // The setters return the dialog, so they chain. setCancelable(false) is what the back
        // check below relies on.
        val loading = LoadingDialog(launch(AboutActivity::class.java)).setTitleText("加载中...").setCancelable(false)
        loading.show()
        val dialog = ShadowDialog.getLatestDialog()
        val ring = dialog.findViewById<LVCircularRing>(R.id.loadingRing)
        assertEquals("加载中...", dialog.findViewById<TextView>(R.id.loadingTitle).text.toString())
        assertTrue(ring.valueAnimator!!.isRunning)
        // Because the dialog is not cancelable, back leaves it showing.
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)
        // Changing the title after show updates the view already on screen.
        loading.setTitleText("上传中")
        assertEquals("上传中", dialog.findViewById<TextView>(R.id.loadingTitle).text.toString())
        loading.dismiss()
        // Dismissing both closes the dialog and stops the ring's animator.
        assertFalse(dialog.isShowing || ring.valueAnimator!!.isRunning)
    }
}
