/*
 * Calls the app server's account endpoints. Each public method builds a parameter map for send,
 * which posts it as a form, or puts it in the query string for the WeChat call. send parses the
 * reply body as JSON and posts ok or fail to the main looper. The two sign-in paths pass the reply
 * through signIn, which stores the user in LoginBean only on ret 200; the others hand back a
 * Result or the reply's JSON text. One OkHttp client serves every instance.
 */
package com.renlalio.baselibrary.utils

import android.content.Context
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.LoginBean
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * 账号接口：验证码、注册、找回密码、手机号/第三方登录、注销、微信换 openid。
 * ok 和 fail 都在主线程回调。
 */
class RegisterLogin(context: Context) {

    /** ret: 200 成功，700 已注册; data: checkRegister 的 "0" 未注册 / "1" 已注册 */
    data class Result(val ret: Int, val msg: String?, val data: String?)

    /**
     * Only openid is read from the reply; it is null when the key is missing or holds JSON null.
     */
    data class WechatToken(val openid: String?)

    fun requestVerificationCode(phone: String, ok: (Result) -> Unit, fail: (String) -> Unit) =
        send("/user/code", mapOf("phone" to phone), fail) { ok(it.toResult()) }

    /** ok 收到回复原文（含 ret、msg） */
    fun registerPhone(phone: String, password: String, code: String, ok: (String) -> Unit, fail: (String) -> Unit) =
        send("/user/register", mapOf("phone" to phone, "password" to password, "code" to code), fail) { ok(it.toString()) }

    fun modifyPassword(phone: String, password: String, code: String, ok: (String) -> Unit, fail: (String) -> Unit) =
        send("/user/password", mapOf("phone" to phone, "password" to password, "code" to code), fail) { ok(it.toString()) }

    /** refresh: 支付后静默刷新用户信息，只影响日志 */
    fun loginPhone(phone: String, password: String, ok: () -> Unit, fail: (String) -> Unit, refresh: Boolean = false) =
        send("/user/login", mapOf("phone" to phone, "password" to password), fail) {
            // The typed password goes on to signIn so that it is saved along with the user.
            signIn(it, password, ok, fail, if (refresh) "刷新用户信息" else "手机号登录")
        }

    fun checkRegister(openid: String, type: String, ok: (Result) -> Unit, fail: (String) -> Unit) =
        send("/user/checkRegister", mapOf("openid" to openid, "type" to type), fail) { ok(it.toResult()) }

    fun thirdRegister(openid: String, type: String, ok: (Result) -> Unit, fail: (String) -> Unit) =
        send("/user/thirdRegister", mapOf("openid" to openid, "type" to type), fail) { ok(it.toResult()) }

    fun doThirdlyLogin(openid: String, type: String, ok: () -> Unit, fail: (String) -> Unit) =
        send("/user/thirdLogin", mapOf("openid" to openid, "type" to type), fail) {
            // No password is passed here, so the saved user holds only what the server sent.
            signIn(it, null, ok, fail, "第三方登录")
        }

    fun writeOff(userId: Long, ok: () -> Unit, fail: (String) -> Unit) =
        send("/user/writeOff", mapOf("id" to userId.toString()), fail) {
            // Any ret other than 200, including a missing ret that optInt reads as 0, counts as
            // failure; the server's msg is shown when that key is present.
            if (it.optInt("ret") == 200) ok() else fail(it.optString("msg", "注销失败"))
        }

    /** 用微信授权 code 换 openid */
    fun getWechatAccessToken(code: String, ok: (WechatToken) -> Unit, fail: (String) -> Unit) =
        send("/wechat/access_token", mapOf("code" to code), fail, get = true) {
            ok(WechatToken(if (it.isNull("openid")) null else it.getString("openid")))
        }

    /** 登录成功时保存用户（带上输入的密码，支付后刷新要用） */
    private fun signIn(json: JSONObject, password: String?, ok: () -> Unit, fail: (String) -> Unit, tag: String) {
        val user = json.optJSONObject("data")
        // Success needs both ret 200 and a data object, so a 200 reply without data fails like any
        // other reply.
        if (json.optInt("ret") == 200 && user != null) {
            // The password is written into the user JSON before saving, so it turns up in
            // LoginBean's password field.
            password?.let { user.put("password", it) }
            LoginBean.updateUserInfo(user.toString())
            iLog("登录成功", tag)
            ok()
        } else {
            iLog(json.optString("msg"), tag)
            fail(json.optString("msg", "登录失败"))
        }
    }

    /**
     * An empty msg becomes null; data is read as text, so a number under data arrives as its
     * string form, and a missing or JSON-null data gives null.
     */
    private fun JSONObject.toResult() =
        Result(optInt("ret"), optString("msg").ifEmpty { null }, if (isNull("data")) null else optString("data"))

    /** 表单 POST（get 时作查询参数），回复解析成 JSON 后在主线程交给 ok */
    private fun send(path: String, params: Map<String, String>, fail: (String) -> Unit, get: Boolean = false, ok: (JSONObject) -> Unit) {
        // toHttpUrl throws on a URL it cannot parse, before any request is made.
        val url = (BaseConstant.baseUrl + path).toHttpUrl()
        val request = if (get) {
            // For GET the params join the query string, e.g. code abc gives
            // /wechat/access_token?code=abc.
            Request.Builder().url(url.newBuilder().apply { params.forEach { (k, v) -> addQueryParameter(k, v) } }.build())
        } else {
            Request.Builder().url(url).post(FormBody.Builder().apply { params.forEach { (k, v) -> add(k, v) } }.build())
        }
        // enqueue runs the call on OkHttp's own threads, which is why both outcomes are posted to
        // mainHandler before any callback runs.
        client.newCall(request.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                BaseConstant.mainHandler.post { fail("无法连接服务器") }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response; a body that cannot be parsed as a JSON object becomes
                // null and is reported as a server error instead of being thrown.
                val json = response.use { runCatching { JSONObject(it.body!!.string()) }.getOrNull() }
                BaseConstant.mainHandler.post { if (json == null) fail("服务器异常") else ok(json) }
            }
        })
    }

    companion object {
        /**
         * One client for every RegisterLogin, so all of them share its connection pool and
         * threads.
         */
        private val client = OkHttpClient()
    }
}
