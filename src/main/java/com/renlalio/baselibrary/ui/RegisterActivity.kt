/*
 * Runs one screen for both account registration and password recovery, and picks the mode from an
 * intent extra. A shared text watcher keeps the selected state of the code button and the submit
 * button in step with the three input fields. The code button asks RegisterLogin for an SMS code,
 * then disables itself for a 60-second countdown driven by a Timer. Submit checks the inputs and
 * calls registerPhone or modifyPassword. When the server returns ret 200, the phone and password
 * are saved in SPUtil and a login runs, which finishes the activity with LOGIN_SUCCESS.
 */
package com.renlalio.baselibrary.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.gyf.immersionbar.ImmersionBar
import com.umeng.analytics.MobclickAgent
import com.renlalio.baselibrary.R
import com.renlalio.baselibrary.utils.RegisterLogin
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.ToastUtils
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.toast
import kotlinx.android.synthetic.main.activity_register.*
import org.json.JSONObject
import java.util.Timer
import java.util.TimerTask

class RegisterActivity : AppCompatActivity() {


    /**
     * The setter only swaps the checkbox image; the initial false value does not run it, so the
     * layout's own image shows until the first tap.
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


    /** 注册、密码找回标志 */
    private val flag: String by lazy {
        // A missing intent or extra falls back to register mode; getIntent only ever stores one of
        // the two flag constants.
        intent?.getStringExtra(FLAG_KEY) ?: FLAG_REGISTER
    }

    private var registerLogin: RegisterLogin? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        ImmersionBar.with(this)
            .statusBarColor(android.R.color.transparent)
            .init()

        // Only register mode shows bottom_view, and the submit handler uses that visibility to
        // decide whether agreement is required.
        when (flag) {
            FLAG_REGISTER -> {
                titleText.text = "账号注册"
                sign.text = "注册"
                bottom_view.setVisibility(View.VISIBLE)
            }
            FLAG_PASSWORD -> {
                titleText.text = "密码找回"
                sign.text = "登录"
                bottom_view.setVisibility(View.GONE)
            }
        }

        goBack.setOnClickListener { finish() }

        val textWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s == null) {
                    return
                }
                // The length check is the only phone check here, so any 11 characters select the
                // button; submit is selected only when all three fields are non-blank.
                verification.isSelected = userNameEdit.text.length == 11
                sign.isSelected = !userNameEdit.text.isBlank() && !verificationEdit.text.isBlank() && !passwordEdit.text.isBlank()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        }
        // One watcher is shared by all three fields, so editing any of them recomputes both
        // selected states.
        userNameEdit.addTextChangedListener(textWatcher)
        verificationEdit.addTextChangedListener(textWatcher)
        passwordEdit.addTextChangedListener(textWatcher)

        // 申请短信验证码
        verification.setOnClickListener {
            val phoneNum = userNameEdit.text.toString()
            // 获取验证码按钮被选中才可正常使用
            if (!it.isSelected) {
                if (phoneNum.isEmpty()) {
                    toast(this, this, "请先输入手机号，再获取验证码")
                } else {
                    toast(this, this, "请输入正确的手机号")
                }
                return@setOnClickListener
            }

            // 倒计时期间按钮不可用，禁止频繁请求
            if (!it.isEnabled) {
                toast(this, this, "请等满60s后再试")
                return@setOnClickListener
            }
            requestVerification(phoneNum, verification)
        }
        // 注册或找回密码
        sign.setOnClickListener {
            // Agreement is only enforced in register mode, because bottom_view is GONE in password
            // mode.
            if(bottom_view.visibility == View.VISIBLE && !isAgree) {
                ToastUtils.getInstance(this).showShortToast("请先勾选下方按钮")
                return@setOnClickListener
            }
            val phoneNum = userNameEdit.text.toString()
            val verify = verificationEdit.text.toString()
            val password = passwordEdit.text.toString()
            // These checks repeat the watcher's conditions, because a button that is not selected
            // can still be clicked.
            if (phoneNum.length != 11) {
                toast(this, this, "手机号格式错误")
                return@setOnClickListener
            }
            if (verify.isBlank()) {
                toast(this, this, "验证码不能为空")
                return@setOnClickListener
            }
            if (password.isBlank()) {
                toast(this, this, "密码不能为空")
                return@setOnClickListener
            }

            when (flag) {
                FLAG_PASSWORD -> {
                    // 找回密码
                    retrievePassword(phoneNum, password, verify)
                }
                FLAG_REGISTER -> {
                    // 注册
                    register(phoneNum, password, verify)
                }
            }
        }

        iv_agree.setOnClickListener {
            isAgree = !isAgree
        }

        yinsi.setOnClickListener {
            startActivity( AgreementContentActivity.getIntent(this, AgreementType.yinsi))
        }

        xieyi.setOnClickListener {
            startActivity( AgreementContentActivity.getIntent(this, AgreementType.fuwu))
        }

        // registerLogin stays null until this line; every caller uses a safe call, so a call made
        // while it is null does nothing.
        registerLogin = RegisterLogin(this)

    }

    /**
     * One Timer serves the whole activity and is cancelled in onDestroy.
     */
    private var timer = Timer()

    private var timerTask: TimerTask? = null

    /**
     * 申请验证码
     */
    private fun requestVerification(phoneNum: String, textView: TextView) {
        // Only ret 200 starts the countdown and only 700 gets its own message; any other ret code
        // gives the user no feedback.
        registerLogin?.requestVerificationCode(phoneNum, {
            when (it.ret) {
                200 -> {
                    toast(this, this, "发送成功")
                    textView.isEnabled = false
                    // 倒计时结束后恢复按钮
                    timerTask = object : TimerTask() {
                        // The label is captured when the task is created so it can be restored
                        // once the countdown finishes.
                        private val originalText = textView.text
                        private var remaining = 60

                        // The timer thread posts each tick to the UI thread. The first tick at 1 s
                        // turns 60 into 59 and shows "59s"; the 60th tick reaches 0, cancels the
                        // task, restores the label and re-enables the button.
                        override fun run() {
                            runOnUiThread {
                                remaining--
                                if (remaining > 0) {
                                    textView.text = "${remaining}s"
                                } else {
                                    cancel()
                                    textView.text = originalText
                                    textView.isEnabled = true
                                }
                            }
                        }
                    }
                    // The first run comes after a 1000 ms delay and later runs follow every 1000
                    // ms, so the button stays disabled for about 60 seconds.
                    timer.schedule(timerTask, 1000, 1000)
                }
                700 -> {
                    // 手机号已被注册，不能申请验证码
                    toast(this, this, "号码已被注册")
                }
            }
        }, {
            // 请求验证码异常处理
            toast(this, this, it)
        })
    }

    /**
     * 注册
     */
    private fun register(phoneNum: String, password: String, code: String) {
        registerLogin?.registerPhone(phoneNum, password, code, {
            // A reply that is not valid JSON is reported to MobclickAgent, shows a server-error
            // toast and ends the callback.
            val json = try {
                JSONObject(it)
            } catch (e: Exception) {
                MobclickAgent.reportError(this, e)
                toast("服务器异常")
                return@registerPhone
            }
            // On success the credentials are stored under phone_number_k and password_k and a
            // login starts; otherwise the server's msg text is shown.
            if (json.getInt("ret") == 200) {
                toast(this, this, "注册成功")
                SPUtil.getInstance().putString("phone_number_k", phoneNum).putString("password_k", password)
                login(phoneNum, password)
            } else {
                val message = json.getString("msg")
                toast(this, this, message)
            }
        }, {
            // 注册异常处理
            toast(this, this, it)
        })
    }

    /**
     * 找回密码
     */
    private fun retrievePassword(phoneNum: String, password: String, code: String) {
        registerLogin?.modifyPassword(phoneNum, password, code, {
            val json = JSONObject(it)
            // The success path matches register: same storage keys, then an automatic login with
            // the new password.
            if (json.getInt("ret") == 200) {
                toast(this, this, "修改密码成功")
                SPUtil.getInstance().putString("phone_number_k", phoneNum).putString("password_k", password)
                login(phoneNum, password)
            } else {
                toast(this, this, json.getString("msg"))
            }
        }, {
            // 找回密码异常处理
            toast(this, this, it)
        })

    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the timer also stops a running countdown task, so no tick touches the views
        // after the activity is destroyed.
        timer.cancel()
    }

    private fun login(phoneNum: String, password: String) {
        registerLogin?.loginPhone(phoneNum, password, {
            toast(this, this, "登录成功")
            // The result code LOGIN_SUCCESS (201) lets the launching screen tell a completed login
            // apart from a back press.
            setResult(LOGIN_SUCCESS)
            finish()
        }, {
            // 登录异常处理
            iLog(this,it, "登录")
            toast(this, this, it)
        })
    }

    companion object {
        /** 注册标志*/
        const val FLAG_REGISTER = "register"
        /** 密码找回标志 */
        const val FLAG_PASSWORD = "password"
        private const val FLAG_KEY = "flag_key"
        /** 登录成功结果码 */
        const val LOGIN_SUCCESS = 201

        /**
         * Any flag other than the two constants, for example "login", throws
         * IllegalArgumentException, so callers can only start one of the two modes.
         */
        fun getIntent(context: Context, flag: String): Intent {
            val intent = Intent(context, RegisterActivity::class.java)
            when (flag) {
                FLAG_REGISTER, FLAG_PASSWORD -> {
                    intent.putExtra(FLAG_KEY, flag)
                }
                else -> throw IllegalArgumentException("flag只能取“$FLAG_REGISTER”和“$FLAG_PASSWORD”")
            }
            return intent
        }
    }

}
