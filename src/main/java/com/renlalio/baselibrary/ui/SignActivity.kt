/*
 * Login screen that offers phone-and-password sign-in, a WeChat authorization request and QQ
 * login, all gated on the agreement checkbox held in isAgree. A QQ login reaches iUiListener,
 * which stores the openid and calls doCheckRegister; that routes to doQqRegister followed by
 * doQQLogin, or to doQQLogin directly. onActivityResult passes every activity result to the
 * Tencent SDK so that its listener fires. The screen closes when LoginBean.liveData emits a
 * non-null value, not from any login callback.
 */
package com.renlalio.baselibrary.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.app.AppCompatActivity
import com.gyf.immersionbar.ImmersionBar
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.R
import com.renlalio.baselibrary.bean.LoginBean
import com.renlalio.baselibrary.utils.RegisterLogin
import com.renlalio.baselibrary.utils.ToastUtils
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.toast
import kotlinx.android.synthetic.main.activity_sign.*
import org.json.JSONObject

/**
 * 登陆页面
 */
class SignActivity : AppCompatActivity(R.layout.activity_sign) {

    /**
     * Starts false, so the user must tap iv_agree before any login button does anything; the
     * setter keeps the checkbox image in step with the value.
     */
    private var isAgree: Boolean = false
        set(value) {
            field = value
            if (value) {
                iv_agree.setImageResource(R.mipmap.ic_choose_pay_y)
            } else {
                iv_agree.setImageResource(R.drawable.ic_select_n)
            }
        }

    companion object {
        private const val REQUEST_CODE = 111
        private const val QQ_APP_ID = "YOUR_QQ_APP_ID"
    }

    /**
     * Written only by iUiListener.onComplete; doQqRegister and doQQLogin return silently while it
     * is still null.
     */
    private var qqOpenId: String? = null//qq Openid

    /**
     * Lazy, so the Tencent instance is created on the first QQ tap or the first forwarded activity
     * result.
     */
    private val tencent by lazy {
        Tencent.createInstance(QQ_APP_ID, BaseConstant.context)
    }

    private val mWxapi: IWXAPI by lazy {
        WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false)
    }

    private val registerLogin: RegisterLogin by lazy {
        RegisterLogin(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this).statusBarDarkFont(true).statusBarColor(android.R.color.transparent).init()
        Tencent.setIsPermissionGranted(true, Build.MODEL);
        signIn.setOnClickListener {
            // Register and password retrieval share REQUEST_CODE, and their results also pass
            // through onActivityResult to the Tencent SDK.
            startActivityForResult(RegisterActivity.getIntent(this, "register"), REQUEST_CODE)
        }
        iv_agree.setOnClickListener {
            isAgree = !isAgree
        }
        yinsi.setOnClickListener {
            startActivity(AgreementContentActivity.getIntent(this, AgreementType.yinsi))
        }
        xieyi.setOnClickListener {
            startActivity(AgreementContentActivity.getIntent(this, AgreementType.fuwu))
        }
        retrievePassword.setOnClickListener {
            startActivityForResult(RegisterActivity.getIntent(this, "password"), REQUEST_CODE)
        }
        //微信登陆
        weIcon.setOnClickListener {
            if (!isAgree) {
                ToastUtils.getInstance(this).showShortToast("请先勾选下方按钮")
                return@setOnClickListener
            }
            if (!mWxapi.isWXAppInstalled) {
                toast(this, "您的设备未安装微信客户端")
            } else {
                val req = SendAuth.Req()
                // Requests the user-info scope with a fixed state string.
                req.scope = "snsapi_userinfo"
                req.state = "wechat_sdk_demo_test"
                mWxapi.sendReq(req)
            }
        }
        qqIcon.setOnClickListener {
            if (!isAgree) {
                ToastUtils.getInstance(this).showShortToast("请先勾选下方按钮")
                return@setOnClickListener
            }
            //QQ登陆
            tencent.login(this, "get_simple_userinfo", iUiListener)
        }
        // One watcher serves both fields and uses sign.isSelected as the enabled flag; for
        // example, name "abc" with password "   " leaves sign unselected because the password is
        // blank.
        val textWatcher = object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                sign.isSelected = userNameEdit.text.isNotBlank() && userPasswordEdit.text.isNotBlank()
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
        }
        userNameEdit.addTextChangedListener(textWatcher)
        userPasswordEdit.addTextChangedListener(textWatcher)
        sign.setOnClickListener {
            if (!isAgree) {
                ToastUtils.getInstance(this).showShortToast("请先勾选下方按钮")
                return@setOnClickListener
            }
            // Blocks taps until the watcher has marked sign selected.
            if (!it.isSelected) {
                return@setOnClickListener
            }
            // Checks only the length, so any 11 characters pass; "1380013800" (10 characters) is
            // rejected.
            if (userNameEdit.text.length != 11) {
                toast(this, "请输入11位的手机号")
                return@setOnClickListener
            }
            login(userNameEdit.text.toString(), userPasswordEdit.text.toString())
        }
        // Null values are ignored; a user with vip 0 is sent to OpenMemberActivity first, and any
        // other vip value just closes this screen.
        LoginBean.liveData.observe(this) {
            if (it != null) {
                if (it.vip==0){
                    startActivity(Intent(this, OpenMemberActivity::class.java))
                }
                finish()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Tencent.onActivityResultData(
            requestCode, resultCode, data, iUiListener
        )
        // Besides the general forwarding above, this code pair is also handed to handleResultData.
        if (requestCode == 10100) {
            if (resultCode == 11101) {
                Tencent.handleResultData(data, iUiListener)
            }
        }
    }

    /**
     * A property initializer, so it already exists by the time the click listeners and
     * onActivityResult refer to it.
     */
    private val iUiListener = object : IUiListener {
        override fun onWarning(p0: Int) {

        }

        // getString throws when a key is missing, and the catch swallows that, so no registration
        // check runs in that case.
        override fun onComplete(any: Any?) {
            val obj = any as JSONObject
            try {
                val access_token = obj.getString("access_token")
                val expires_in = obj.getString("expires_in")
                qqOpenId = obj.getString("openid")
                tencent.setAccessToken(access_token, expires_in);
                tencent.openId = qqOpenId;
                // The "1" register type marks the QQ route and is passed again by doQqRegister and
                // doQQLogin.
                doCheckRegister(qqOpenId ?: return, "1")
            } catch (e: Exception) {

            }
        }

        override fun onCancel() {

        }

        override fun onError(p0: UiError?) {
        }

    }

    /**
     * 登陆
     */
    private fun login(phoneNum: String, password: String) {
        registerLogin.loginPhone(phoneNum, password, {
            toast(this, "登录成功")
        }, {
            // Failures are logged under the "登录" tag and the message is shown as a toast.
            iLog(it, "登录")
            toast(this, it)
        })
    }

    /**
     * 检测是否注册
     */
    private fun doCheckRegister(openid: String, registerType: String) {
        // A ret of 200 with data "0" means not yet registered and triggers doQqRegister, while
        // data "1" triggers doQQLogin; any other data does nothing, and any other ret or a request
        // failure shows the QQ failure toast.
        registerLogin.checkRegister(openid, registerType, {
            if (it.ret == 200) {
                if (it.data == "0") {
                    doQqRegister()
                } else if (it.data == "1") {
                    doQQLogin()
                }
            } else {
                toast(this, "QQ登陆失败")
            }
        }, {
            toast(this, "QQ登陆失败")
        })
    }

    private fun doQqRegister() {
        // Only a ret of 200 chains into doQQLogin; any other ret shows nothing.
        registerLogin.thirdRegister(qqOpenId ?: return, "1", {
            if (it.ret == 200) {
                doQQLogin()
            }
        }, {
            toast(this, "注册失败")
        })
    }

    private fun doQQLogin() {
        // Logs in with the stored openid; success shows only a toast, and closing the screen is
        // left to the LoginBean.liveData observer.
        registerLogin.doThirdlyLogin(qqOpenId ?: return, "1", {
            toast(this, "登录成功")
        }, {
            toast(this, "登录失败")
        })
    }
}
