package com.tencent.tauth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.util.UUID

/**
 * Stand-in for the QQ SDK's sign-in service, which can't be had here. login answers the listener
 * with an access token, its expiry and an openid that stays the same on this device.
 */
class Tencent private constructor(private val context: Context) {
    var openId: String? = null
    private var accessToken: String? = null

    fun setAccessToken(token: String?, expiresIn: String?) {
        accessToken = token
    }

    fun login(activity: Activity, scope: String, listener: IUiListener): Int {
        val sp = context.getSharedPreferences("qq_sign_in", Context.MODE_PRIVATE)
        val openid = sp.getString("openid", null) ?: UUID.randomUUID().toString().replace("-", "").uppercase()
            .also { sp.edit().putString("openid", it).apply() }
        val reply = JSONObject()
            .put("access_token", UUID.randomUUID().toString().replace("-", ""))
            .put("expires_in", "7776000")
            .put("openid", openid)
        Handler(Looper.getMainLooper()).post { listener.onComplete(reply) }
        return 0
    }

    companion object {
        fun createInstance(appId: String, context: Context) = Tencent(context.applicationContext)

        fun setIsPermissionGranted(granted: Boolean, model: String?) {}

        /** The stand-in answers login directly, so no activity result carries a reply. */
        fun onActivityResultData(requestCode: Int, resultCode: Int, data: Intent?, listener: IUiListener) = false

        fun handleResultData(data: Intent?, listener: IUiListener) = false
    }
}
