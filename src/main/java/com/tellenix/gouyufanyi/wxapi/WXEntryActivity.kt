/*
 * Receives the WeChat SDK's result for an authorization request and turns a granted code into an
 * app login through RegisterLogin. onCreate hands the launching intent to the SDK, which calls
 * back onReq or onResp here. On success the code is exchanged for an access token, its openid
 * drives a third-party register, and a register result of 200 or 700 leads to a third-party login;
 * failures show a toast and close the screen, and cancel, denial or other error codes close it at
 * once.
 */
package com.tellenix.gouyufanyi.wxapi

import android.os.Bundle
import androidx.activity.ComponentActivity
import com.gyf.immersionbar.ImmersionBar
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.toast
import com.renlalio.baselibrary.utils.RegisterLogin

class WXEntryActivity : ComponentActivity(), IWXAPIEventHandler {
    init {
        iLog("微信回调成功")
    }

    /**
     * Built on first access, which happens only inside onResp, so it is created after onCreate and
     * bound to this activity.
     */
    private val registerLogin by lazy { RegisterLogin(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this)
            .statusBarColor(android.R.color.transparent)
            .statusBarDarkFont(true)
            .init()
        // handleIntent reads the intent the SDK launched this activity with and calls onReq or
        // onResp on this handler.
        WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false).handleIntent(intent, this)
    }

    override fun onReq(baseReq: BaseReq) {
        iLog("微信回调onReq()方法")
    }

    override fun onResp(baseResp: BaseResp?) {
        baseResp ?: return
        when (baseResp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                eLog("用户同意授权")
                // The cast assumes an ERR_OK response here always comes from a SendAuth request.
                val code = (baseResp as SendAuth.Resp).code//获取code，下一步获取access_token
                // The first lambda handles a token result and the second a failed exchange.
                registerLogin.getWechatAccessToken(code, {
                    // Without an openid the chain stops here, before register and login, and the screen closes.
                    val openId = it.openid ?: return@getWechatAccessToken finish()
                    doWechatRegister(openId)
                    // finish() runs right after the register call is started, not after its
                    // callbacks return.
                    finish()
                }, {
                    toast(this, "登录失败")
                    finish()
                })
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                eLog("用户取消授权")
                //取消
                finish()
            }
            BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                eLog("用户拒绝授权")
                //拒绝
                finish()
            }
            else -> {
                //发送取消、发送被拒绝、不支持错误、未知错误
                finish()
            }
        }
    }

    private fun doWechatRegister(openId: String) {
        registerLogin.thirdRegister(openId, "0", {
            // 200 和 700 都继续登录
            when (it.ret) {
                200 -> {
                    doWechatLogin(openId)
                }
                700 -> {
                    doWechatLogin(openId)
                }
            }
        }, {
            toast(this, "注册失败")
            finish()
        })
    }

    private fun doWechatLogin(openId: String) {
        registerLogin.doThirdlyLogin(openId, "0", {
            toast(this, "登录成功")
            finish()
        }, {
            toast(this, "登录失败")
            finish()
        })
    }
}
