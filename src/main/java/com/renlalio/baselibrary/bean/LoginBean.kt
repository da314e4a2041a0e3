package com.renlalio.baselibrary.bean

import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.renlalio.baselibrary.utils.SPUtil

/**
 * The signed-in user. vip 0 is an ordinary user; type is the third-party sign-in ("0" WeChat,
 * "1" QQ).
 */
data class LoginBean(
    val id: Long,
    val vip: Int,
    val mobile: String?,
    val password: String?,
    val openid: String?,
    val type: String?
) {
    companion object {
        private const val USER_KEY = "login_user"

        /** null while signed out; the saved user is restored on start */
        val liveData = MutableLiveData(parse(SPUtil.getInstance().getString(USER_KEY)))

        /** Takes the user's JSON; "" and "null" sign out. */
        fun updateUserInfo(json: String) {
            SPUtil.getInstance().putString(USER_KEY, json)
            liveData.value = parse(json)
        }

        private fun parse(json: String?) =
            if (json.isNullOrBlank() || json == "null") null else Gson().fromJson(json, LoginBean::class.java)
    }
}
