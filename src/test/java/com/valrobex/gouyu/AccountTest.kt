/*
 * Drives the account screens against the replacement server. Helpers type into fields, read the
 * code the SMS gateway logged, and register or sign in. Each test then checks toasts, the
 * signed-in LoginBean user, and which screens finish or start. Between steps the tests sign out
 * with LoginBean.updateUserInfo(""), so the next sign-in begins with no user, as each test does
 * after startHost.
 */
package com.valrobex.gouyu

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LiveData
import com.renlalio.baselibrary.R
import com.renlalio.baselibrary.bean.LoginBean
import com.renlalio.baselibrary.ui.OpenMemberActivity
import com.renlalio.baselibrary.ui.RegisterActivity
import com.renlalio.baselibrary.ui.SignActivity
import com.tellenix.gouyufanyi.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.channel.a.b as WxChecksum
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.valrobex.gouyu.ui.activity.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.ReplacementServer

/** Accounts: phone sign-in, register and reset, WeChat, QQ, sign-out, deletion, saved sign-in. */
class AccountTest : AppTest() {
    private fun Activity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)
    /**
     * Takes the newest log line for [phone] and keeps the text after its last space, so "SMS to
     * 13800000101: 4821" gives "4821". It throws if no line was logged for that number.
     */
    private fun smsCode(phone: String) = ReplacementServer.smsLog.last { it.startsWith("SMS to $phone:") }.substringAfterLast(' ')

    /**
     * The flag picks the screen's mode: these tests pass "register" to create an account and
     * "password" to reset one.
     */
    private fun registerScreen(flag: String) = launch(RegisterActivity::class.java, RegisterActivity.getIntent(app, flag))

    /** Asks a code on the register/reset screen, then sends the code the SMS gateway logged with [password]. */
    private fun RegisterActivity.submit(phone: String, password: String, code: (String) -> String = { it }) {
        // The log size before the request lets the wait below hold out for a new SMS. Without it,
        // a second submit for the same number would return at once and type the earlier code.
        val sent = ReplacementServer.smsLog.size
        type(R.id.userNameEdit, phone)
        click(R.id.verification)
        waitFor { ReplacementServer.smsLog.size > sent }
        // Callers can spoil the code through [code]: { "x$it" } turns "4821" into "x4821" to draw
        // a code error.
        type(R.id.verificationEdit, code(smsCode(phone)))
        type(R.id.passwordEdit, password)
        click(R.id.sign)
    }

    /**
     * Ticks the agreement first, because sign is refused without it, and returns only once the
     * screen has finished after a good sign-up.
     */
    private fun register(phone: String, password: String) = registerScreen("register").apply {
        click(R.id.iv_agree)
        submit(phone, password)
        waitFor { isFinishing }
    }

    /**
     * Opens a fresh sign-in screen on each call and returns it without waiting for the server.
     * agree = false leaves the agreement unticked so that refusal can be tested.
     */
    private fun signIn(phone: String, password: String, agree: Boolean = true) = launch(SignActivity::class.java).apply {
        if (agree) click(R.id.iv_agree)
        type(R.id.userNameEdit, phone)
        type(R.id.userPasswordEdit, password)
        click(R.id.sign)
    }

    @Test
    fun registerWithTheSmsCodeSignsIn() {
        val screen = register("13800000101", "pw101")
        assertEquals("登录成功", lastToast())
        assertEquals(RegisterActivity.LOGIN_SUCCESS, shadowOf(screen).resultCode)
        assertEquals("13800000101", user!!.mobile)
        assertEquals(0, user!!.vip)
    }

    @Test
    fun registerRefusesBadInput() {
        val screen = registerScreen("register")
        // Ten digits, one short, so the code request is refused before any SMS is sent.
        screen.type(R.id.userNameEdit, "1380000010")
        screen.click(R.id.verification)
        assertEquals("请输入正确的手机号", lastToast())
        screen.type(R.id.verificationEdit, "1")
        screen.type(R.id.passwordEdit, "pw")
        // The unticked agreement is checked before the number: the same bad number gives the
        // agreement toast first, and the format toast only once the box is ticked.
        screen.click(R.id.sign)
        assertEquals("请先勾选下方按钮", lastToast())
        screen.click(R.id.iv_agree)
        screen.click(R.id.sign)
        assertEquals("手机号格式错误", lastToast())

        screen.submit("13800000102", "pw102") { "x$it" }
        waitFor { lastToast() == "验证码错误" }
        // submit asked for a code just before, so a new request within 60 s is refused.
        screen.click(R.id.verification)
        assertEquals("请等满60s后再试", lastToast())
        assertNull(user)
        assertFalse(screen.isFinishing)
    }

    @Test
    fun resetPasswordWithTheCodeSignsIn() {
        register("13800000103", "old")
        // Signs out the user left by the registration, so the reset and the later sign-in start
        // with none.
        LoginBean.updateUserInfo("")
        val screen = registerScreen("password")
        // the code request for a registered number answers 700 (号码已被注册), yet the code is sent
        screen.submit("13800000103", "new") { "x$it" }
        waitFor { lastToast() == "验证码错误" }
        assertFalse(screen.isFinishing)
        // With the logged code the reset goes through: the screen finishes and the user is signed
        // in again.
        screen.submit("13800000103", "new")
        waitFor { screen.isFinishing }
        assertEquals("13800000103", user!!.mobile)
        LoginBean.updateUserInfo("")
        // The old password is now refused, which shows the reset replaced it.
        signIn("13800000103", "old")
        waitFor { lastToast() == "密码错误" }
    }

    @Test
    fun phoneSignInClosesAndOffersMembership() {
        register("13800000104", "pw104")
        LoginBean.updateUserInfo("")
        val screen = signIn("13800000104", "pw104")
        waitFor { screen.isFinishing }
        assertEquals("13800000104", user!!.mobile)
        // After a phone sign-in, the next activity started is the membership screen.
        assertEquals(OpenMemberActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun phoneSignInRefusals() {
        register("13800000105", "pw105")
        LoginBean.updateUserInfo("")
        signIn("13800000105", "pw105", agree = false)
        assertEquals("请先勾选下方按钮", lastToast())
        // The 11-digit check runs before any server call, so its toast is there at once, without
        // waitFor.
        signIn("1380000010", "pw105")
        assertEquals("请输入11位的手机号", lastToast())
        val screen = signIn("13800000105", "wrong")
        waitFor { lastToast() == "密码错误" }
        assertNull(user)
        assertFalse(screen.isFinishing)
    }

    /** The intent WeChat sends back to WXEntryActivity, checksummed as the SDK checks it. */
    private fun authReply(code: String): Intent {
        // errCode 0 marks the reply as a success. The same code string is sent again below to
        // reach the same account.
        val resp = SendAuth.Resp().apply { errCode = 0; this.code = code; state = "wechat_sdk_demo_test" }
        val content = "weixin://sendresp"
        // The checksum is computed from the same content, version number and package that go in
        // the extras beside it.
        return Intent(app, WXEntryActivity::class.java).putExtras(Bundle().also { resp.toBundle(it) })
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_sdkVersion", 638067200)
            .putExtra("_mmessage_content", content)
            .putExtra("_mmessage_checksum", WxChecksum.a(content, 638067200, "com.tencent.mm"))
    }

    @Test
    fun wechatSignIn() {
        val screen = launch(SignActivity::class.java)
        screen.click(R.id.iv_agree)
        screen.click(R.id.weIcon)
        // Robolectric has no WeChat client, so the button only toasts. The sign-in below is driven
        // by delivering WeChat's reply to WXEntryActivity directly.
        assertEquals("您的设备未安装微信客户端", lastToast())

        launch(WXEntryActivity::class.java, authReply("code-account-test"))
        waitFor { user != null }
        // A WeChat user carries type "0" (QQ gives "1" below), and the sign-in screen opened
        // before the reply closes once it succeeds.
        assertEquals("0", user!!.type)
        assertTrue(screen.isFinishing)
        val id = user!!.id
        // the same WeChat account again: registration answers 700 and sign-in goes on
        LoginBean.updateUserInfo("")
        launch(WXEntryActivity::class.java, authReply("code-account-test"))
        waitFor { user != null }
        // The same id shows that the second reply signed into the first account instead of
        // creating another.
        assertEquals(id, user!!.id)
    }

    @Test
    fun qqSignInRegistersOnceAndSignsInAgain() {
        val screen = launch(SignActivity::class.java)
        screen.click(R.id.iv_agree)
        // Unlike WeChat, the QQ button reaches a signed-in user here with no further step.
        screen.click(R.id.qqIcon)
        waitFor { user != null }
        assertEquals("1", user!!.type)
        assertTrue(screen.isFinishing)
        val id = user!!.id
        LoginBean.updateUserInfo("")
        launch(SignActivity::class.java).apply { click(R.id.iv_agree); click(R.id.qqIcon) }
        waitFor { user != null }
        assertEquals(id, user!!.id)
    }

    /**
     * Clicks the view, then the positive button of the dialog it opened. The cast fails if the
     * latest dialog is not an AlertDialog.
     */
    private fun confirm(home: HomeActivity, id: Int) {
        home.click(id)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun signOutAndDeleteFromTheDrawer() {
        register("13800000106", "pw106")
        val home = launch(HomeActivity::class.java)
        val id = user!!.id
        // A user with vip 0 is labelled 普通用户 followed by the id.
        assertEquals("普通用户:$id", home.findViewById<TextView>(R.id.loginUser).text.toString())
        confirm(home, R.id.loginUser)
        waitFor { user == null }
        // The delete entry is hidden once no one is signed in.
        assertEquals(View.GONE, home.findViewById<View>(R.id.writeOff).visibility)

        signIn("13800000106", "pw106")
        waitFor { user != null }
        // Deleting from the drawer signs the user out as well, and a later sign-in with that
        // number is answered 账号不存在.
        confirm(home, R.id.writeOff)
        waitFor { user == null }
        assertEquals("注销成功", lastToast())
        signIn("13800000106", "pw106")
        waitFor { lastToast() == "账号不存在" }
    }

    /** LoginBean as a restarted app loads it: a fresh class, so its start-up read of the saved user runs again. */
    private fun userAfterRestart(): String? {
        val name = LoginBean::class.java.name
        val parent = LoginBean::class.java.classLoader!!
        // Loads child-first for LoginBean and its nested classes, whose names start with its name,
        // such as LoginBean$Companion. Their bytes are read from the parent's resources and
        // defined here, so their static initialisers run again. Every other class comes from the
        // parent, so types such as LiveData stay the ones the test uses.
        val loader = object : ClassLoader(parent) {
            // findLoadedClass returns a class this loader has already defined, because defining
            // the same name twice throws LinkageError.
            override fun loadClass(n: String, resolve: Boolean): Class<*> = if (!n.startsWith(name)) super.loadClass(n, resolve)
            else findLoadedClass(n) ?: parent.getResourceAsStream(n.replace('.', '/') + ".class")!!.readBytes().let { defineClass(n, it, 0, it.size) }
        }
        // Reflection is needed because the reloaded class is not the type the test was compiled
        // against. getLiveData is the getter Kotlin makes for the companion's liveData.
        val companion = loader.loadClass(name).getField("Companion").get(null)
        return (companion.javaClass.getMethod("getLiveData").invoke(companion) as LiveData<*>).value?.toString()
    }

    @Test
    fun signInSurvivesARestart() {
        register("13800000107", "pw107")
        // The reloaded class reads the saved user at start-up, so its value prints the same as the
        // live one. After sign-out it finds none.
        assertEquals(user.toString(), userAfterRestart())
        LoginBean.updateUserInfo("")
        assertNull(userAfterRestart())
    }
}
