/*
 * Covers the membership purchase screen, from sign-in to the return from the pay page. signedIn()
 * registers a fresh number through the register screen, using the code the replacement server
 * logged, and returns the signed-in user. opened() checks that a pay page was started and returns
 * its intent and URL. backFrom() pauses, delivers a cancelled result and resumes, the order the
 * page sees on a real return. Each test picks a plan and a pay type, then matches the trade code
 * and price in the pay URL.
 */
package com.valrobex.gouyu

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.renlalio.baselibrary.R
import com.renlalio.baselibrary.SmoothCheckBox
import com.renlalio.baselibrary.bean.LoginBean
import com.renlalio.baselibrary.dialog.ConfirmPaymentDialog
import com.renlalio.baselibrary.ui.OpenMemberActivity
import com.renlalio.baselibrary.ui.PlayActivity
import com.renlalio.baselibrary.ui.RegisterActivity
import com.renlalio.baselibrary.ui.SignActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubserver.ReplacementServer

/** Membership purchase: combos, pay type, agreement box or confirm dialog, sign-in gate, pay page, refresh on return. */
class MemberTest : AppTest() {
    /**
     * Plan and pay-type options show their choice through isSelected.
     */
    private fun Activity.selected(id: Int) = findViewById<View>(id).isSelected

    /** Registers through the register screen, which signs in with the typed password (the refresh needs it). */
    private fun signedIn(phone: String): LoginBean {
        launch(RegisterActivity::class.java, RegisterActivity.getIntent(app, "register")).apply {
            click(R.id.iv_agree)
            findViewById<TextView>(R.id.userNameEdit).text = phone
            click(R.id.verification)
            waitFor { ReplacementServer.smsLog.any { it.startsWith("SMS to $phone:") } }
            // The verification code is the last word of the newest SMS logged for this number.
            findViewById<TextView>(R.id.verificationEdit).text = ReplacementServer.smsLog.last { it.startsWith("SMS to $phone:") }.substringAfterLast(' ')
            findViewById<TextView>(R.id.passwordEdit).text = "pw"
            click(R.id.sign)
        }
        // Registration finishes asynchronously; the signed-in user appears once it does.
        waitFor { user != null }
        return user!!
    }

    private fun payPage() = Robolectric.buildActivity(OpenMemberActivity::class.java).setup()

    /** The pay page that was opened, and its URL. */
    private fun opened(): Pair<Intent, String> {
        val intent = nextStarted()!!
        assertEquals(PlayActivity::class.java.name, intent.component!!.className)
        // url_key carries the pay URL; if it is missing, the test fails.
        return intent to intent.getStringExtra("url_key")!!
    }

    /** Back from the pay page: its result, then the page resumes. */
    private fun ActivityController<OpenMemberActivity>.backFrom(pay: Intent) {
        // Pausing first makes the later resume a real onResume, which is where the refresh
        // happens.
        pause()
        shadowOf(get()).receiveResult(pay, Activity.RESULT_CANCELED, null)
        resume()
    }

    @Test
    fun payPageOpensAndTheUserIsRefreshedOnReturn() {
        val me = signedIn("13800000201")
        val controller = payPage()
        val page = controller.get()
        // Four plans, each shown as its price and period on two lines.
        assertTrue(texts(page.window.decorView).containsAll(listOf("18.00元\n永久卡", "22.99元\n一年", "15.99元\n三个月", "12.99元\n一个月")))
        // The perpetual plan and the alipay option are selected by default.
        assertTrue(page.selected(R.id.perpetual) && page.selected(R.id.alipay))

        page.click(R.id.open)
        (ShadowDialog.getLatestDialog() as ConfirmPaymentDialog).findViewById<View>(R.id.confirm_btn).performClick()
        // Confirming the dialog ticks the agreement box and continues to payment.
        assertTrue(page.findViewById<SmoothCheckBox>(R.id.smooth_check_box).isChecked)
        // The payment app is not installed on the test device, so a toast reports that and the pay
        // page is opened instead.
        assertEquals("未安装支付宝", lastToast())
        val (pay, url) = opened()
        // The trade code carries the plan code (VIP13 for perpetual), the user id, the pay channel
        // and a five-digit tail; the price must be 18.0.
        assertTrue(url, Regex("trade=VIP13_${me.id}_\\w+_ALI_\\d{5}&.*&price=18\\.0&").containsMatchIn(url))

        controller.backFrom(pay)
        // The refresh replaces the user object: identity changes while equality holds, since the
        // account is unchanged.
        waitFor { user !== me }
        assertEquals(me, user)
        assertEquals("未安装支付宝", lastToast())
    }

    @Test
    fun signedOutIsSentToSignIn() {
        val page = payPage().get()
        page.click(R.id.smooth_check_box)
        page.click(R.id.open)
        // A signed-out user gets a toast, and exactly one screen is started: sign-in.
        assertEquals("请先注册账户", lastToast())
        assertEquals(SignActivity::class.java.name, nextStarted()!!.component!!.className)
        assertNull(nextStarted())
    }

    @Test
    fun monthByWechatAndAVipChangeShowsPaid() {
        val me = signedIn("13800000202")
        val controller = payPage()
        val page = controller.get()
        page.click(R.id.month)
        page.click(R.id.wechat)
        // Picking month and wechat deselects both defaults.
        assertFalse(page.selected(R.id.perpetual) || page.selected(R.id.alipay))
        // box ticked first: no confirm dialog
        page.click(R.id.smooth_check_box)
        page.click(R.id.open)
        // No dialog has been shown at all.
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals("未安装微信", lastToast())
        val (pay, url) = opened()
        // The month plan is VIP1 at 12.99.
        assertTrue(url, Regex("trade=VIP1_${me.id}_\\w+_WX_\\d{5}&.*&price=12\\.99&").containsMatchIn(url))

        // The server now marks the user as a member, so the refresh on return sees vip 1 and
        // reports a successful payment.
        ReplacementServer.setVip(me.id, 1)
        controller.backFrom(pay)
        waitFor { lastToast() == "支付成功" }
        assertEquals(1, user!!.vip)
    }
}
