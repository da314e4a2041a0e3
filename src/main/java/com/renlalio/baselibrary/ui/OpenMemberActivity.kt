/*
 * Lets a user pick a VIP plan and a payment app, opens a payment web page, and watches for the
 * account's VIP level to change. onCreate wires the plan buttons and the Alipay/WeChat rows, which
 * only set currentCombo and currentPayType. The open button leads to toPay, which builds a
 * PayBean, and then to payByWxOrAli, which turns that bean into a payment URL. The URL loads
 * either in a hidden AgentWeb or in PlayActivity. The isPay flag links the steps: it is set when a
 * payment starts or PlayActivity returns, and the next onResume clears it and logs in again with
 * the stored credentials.
 */
package com.renlalio.baselibrary.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.gyf.immersionbar.ImmersionBar
import com.just.agentweb.AgentWeb
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.R
import com.renlalio.baselibrary.SmoothCheckBox
import com.renlalio.baselibrary.bean.LoginBean
import com.renlalio.baselibrary.bean.PayBean
import com.renlalio.baselibrary.dialog.ConfirmPaymentDialog
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.toast
import com.renlalio.baselibrary.utils.RegisterLogin

import kotlin.random.Random

class OpenMemberActivity : AppCompatActivity(R.layout.activity_open_member) {
    companion object {
        private const val PAY_ALI_URL = "https://www.paysite.example/pay/aliv2/wappay/pay.php"
        private const val PAY_WX_URL = "https://www.paysite.example/pay/wxh5/dafa.php"
        /**
         * Ties the PlayActivity launch in payByWxOrAli to the check in onActivityResult.
         */
        private const val REQUEST_CODE = 999
        private const val ALI = "ALI"
        private const val WX = "WX"
    }

    private val registerLogin: RegisterLogin by lazy { RegisterLogin(this) }
    private var currentInfo: LoginBean? = null
    private var agentWeb: AgentWeb? = null
    private var loadingDialog: LoadingDialog? = null
    /**
     * Set once a payment page has been opened or PlayActivity has returned; onResume clears it, so
     * the login refresh runs once per return and not on every resume.
     */
    private var isPay = false

    /**
     * The default matches the first entry in clickArray, which onCreate marks as selected.
     */
    var currentCombo: Combo = Combo.perpetual

    private var currentPayType: PayType = PayType.ali

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this)
            .statusBarColor(android.R.color.transparent)
            .init()
        setTextStyle()
        findViewById<ImageView>(R.id.goBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.titleText).text = "VIP购买"
        //存储当前登陆信息并实时监听更新
        currentInfo = LoginBean.liveData.value
        LoginBean.liveData.observe(this) {
            if (it == null) return@observe
            //会员等级变化即视为支付成功
            if (currentInfo?.vip == null || it.vip != currentInfo?.vip) {
                toast(this, "支付成功")
            }
            currentInfo = it
        }
        val clickArray = arrayOf(
            R.id.perpetual to Combo.perpetual,
            R.id.year to Combo.year,
            R.id.quarter to Combo.quarter,
            R.id.month to Combo.month
        ).map { findViewById<RadioButton>(it.first) to it.second }
        //默认选中永久卡
        clickArray.firstOrNull()?.first?.isSelected = true
        // return@forEach only skips to the next entry, so the loop still visits every button: the
        // clicked one is selected and sets currentCombo, and all others are deselected.
        val onClick: (View) -> Unit = {
            clickArray.forEach { clickView ->
                if (it == clickView.first) {
                    currentCombo = clickView.second
                    clickView.first.isSelected = true
                    return@forEach
                }
                clickView.first.isSelected = false
            }
        }
        clickArray.forEach { it.first.setOnClickListener(onClick) }
        // Alipay starts selected to match the default currentPayType of ali; the two row listeners
        // keep exactly one row selected.
        findViewById<LinearLayout>(R.id.alipay).isSelected = true
        findViewById<LinearLayout>(R.id.alipay).setOnClickListener {
            findViewById<LinearLayout>(R.id.wechat).isSelected = false
            it.isSelected = true
            currentPayType = PayType.ali
        }
        findViewById<LinearLayout>(R.id.wechat).setOnClickListener {
            findViewById<LinearLayout>(R.id.alipay).isSelected = false
            it.isSelected = true
            currentPayType = PayType.wx
        }
        findViewById<Button>(R.id.open).setOnClickListener {
            // Paying needs the agreement box checked; otherwise the ConfirmPaymentDialog callback
            // checks the box first and then pays.
            if (findViewById<SmoothCheckBox>(R.id.smooth_check_box).isChecked) {
                toPay()
            } else {
                ConfirmPaymentDialog(this) {
                    findViewById<SmoothCheckBox>(R.id.smooth_check_box).isChecked = true
                    toPay()
                }.show()
            }
        }
        findViewById<TextView>(R.id.agree_text).apply {
            // LinkMovementMethod lets the ClickableSpan from getAgreeText receive taps; without it
            // the link text would show but not respond.
            movementMethod = LinkMovementMethod()
            text = getAgreeText()
        }
    }


    fun toPay() {
        // With no login info this opens SignActivity, and then the `?: return` on userId ends the
        // method before any PayBean is built, because currentInfo?.id is null.
        if (currentInfo == null) {
            Toast.makeText(this, "请先注册账户", Toast.LENGTH_SHORT).show()
            startActivity(Intent(this, SignActivity::class.java))
        }

        val bean = PayBean(
            userId = currentInfo?.id?.toString() ?: return,
            grade = currentCombo.trade,
            price = currentCombo.price,
            subject = currentCombo.subject
        )
        payByWxOrAli(this, currentPayType, bean)
    }

    /**
     * Each plan carries the price sent in the URL, the grade code used as the trade id prefix, and
     * the subject used in the payment body. setTextStyle repeats these prices and must be kept in
     * step.
     */
    enum class Combo(val price: Float, val trade: String, val subject: String) {
        perpetual(18.00f, "VIP13", "永久卡"),
        year(22.99f, "VIP12", "年卡"),
        quarter(15.99f, "VIP3", "季卡"),
        month(12.99f, "VIP1", "月卡")
    }

    /**
     * type is the tag placed inside the trade id, such as "ALI".
     */
    enum class PayType(val type: String) {
        ali(ALI),
        wx(WX),
    }

    private fun getAgreeText(): SpannableStringBuilder {
        val ssb = SpannableStringBuilder()
        val clickText = SpannableString("《会员协议》")

        // The click span covers the whole bracketed title and opens the agreement screen with
        // AgreementType.fuwu.
        clickText.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(AgreementContentActivity.getIntent(this@OpenMemberActivity, AgreementType.fuwu))
            }
        }, 0, clickText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        clickText.setSpan(
            ForegroundColorSpan(Color.parseColor("#ffffc400")),
            0,
            clickText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        ssb.append("我已阅读并同意")
            .append(clickText)
            .append("。")
        return ssb
    }

    private fun setTextStyle() {
        // prices and names follow the same order as viewArray, from perpetual to month, and the
        // loop below expects exactly four entries in each.
        val prices = arrayOf("18.00元", "22.99元", "15.99元", "12.99元")
        val names = arrayOf("永久卡", "一年", "三个月", "一个月")
        val viewArray = arrayOf(
            findViewById<RadioButton>(R.id.perpetual),
            findViewById<RadioButton>(R.id.year),
            findViewById<RadioButton>(R.id.quarter),
            findViewById<RadioButton>(R.id.month)
        )
        for (i in 0..3) {
            // Each button gets two lines, for example "18.00元" and then "永久卡". The name is black
            // at 13dp, because the second argument of AbsoluteSizeSpan is true.
            val smallInfoText = SpannableStringBuilder(names[i]).apply {
                setSpan(
                    ForegroundColorSpan(Color.BLACK),
                    0, names[i].length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                setSpan(
                    AbsoluteSizeSpan(13, true),
                    0, names[i].length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            val infoText = SpannableStringBuilder(prices[i])
            infoText.append("\n")
            infoText.append(smallInfoText)
            viewArray[i].text = infoText
        }
    }

    private fun payByWxOrAli(context: Context, type: PayType, bean: PayBean) {
        // A leading underscore is dropped, "360" becomes "SLL", and the result is uppercased in
        // the device locale; for example "_360" gives "SLL" and "_abc" gives "ABC".
        val channel = BaseConstant.channel.removePrefix("_").let {
            if (it == "360") "SLL" else it
        }.toUpperCase(BaseConstant.context.resources.configuration.locale)
        // Example: grade VIP13, userId 42, channel SLL and Alipay give "VIP13_42_SLL_ALI_" plus a
        // random suffix from 10000 to 99998, because nextInt excludes its upper bound.
        val tradeId = "${bean.grade}_${bean.userId}_${channel}_${type.type}_${Random.nextInt(10000,99999)}"
        val appName = applicationInfo.loadLabel(packageManager)
        // The app label plus the plan subject, sent as both the subject and the body parameter of
        // the query.
        val body = appName.toString() + " " + bean.subject
        val payUrl = when (type) {
            PayType.ali -> PAY_ALI_URL
            PayType.wx -> PAY_WX_URL
        } + "?trade=${tradeId}&subject=${body}&price=${bean.price}&body=${body}"
        iLog(payUrl, "支付URL")
        // Runs only when the installed-app check below succeeds. It sets isPay and loads the URL
        // in an AgentWeb whose parent LinearLayout is never added to the screen. It also shows a
        // loading dialog that cannot be cancelled and that onPause dismisses.
        val toPay = {
            isPay = true
            //Goto WebView load URL
            agentWeb = AgentWeb.with(this)
                .setAgentWebParent(LinearLayout(this), LinearLayout.LayoutParams(-1, -1))//传入AgentWeb的父控件。
                .useDefaultIndicator()// 使用默认进度条
                .createAgentWeb()
                .ready()
                .go(payUrl)
            loadingDialog = LoadingDialog(this).apply {
                setTitleText("加载中...")?.setCancelable(false)?.show()
            }
        }
        when (type) {
            PayType.ali -> {
                // getPackageInfo throws when the package is absent, so reaching toPay means the
                // payment app is installed. Otherwise the URL opens in PlayActivity for a result.
                try {
                    packageManager.getPackageInfo("com.eg.android.AlipayGphone", 0)
                    toPay()
                } catch (e: Exception) {
                    toast("未安装支付宝")
                    startActivityForResult(PlayActivity.getIntent(context, payUrl), REQUEST_CODE)
                }
            }
            PayType.wx -> {
                try {
                    packageManager.getPackageInfo("com.tencent.mm", 0)
                    toPay()
                } catch (e: Exception) {
                    toast("未安装微信")
                    startActivityForResult(PlayActivity.getIntent(context, payUrl), REQUEST_CODE)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (isPay) {
            isPay = false
            //支付结束 刷新用户信息
            currentInfo?.let {
                if (it.mobile.isNullOrBlank()) {
                    registerLogin.doThirdlyLogin(
                        it.openid.toString(),
                        it.type.toString(),
                        { }, { }
                    )
                } else {
                    registerLogin.loginPhone(
                        it.mobile, it.password.toString(),
                        { }, { },
                        true
                    )
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen, for instance when another app comes forward, closes the loading
        // dialog.
        loadingDialog?.dismiss()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // isPay is set whatever resultCode PlayActivity returns, so onResume refreshes after any
        // return from it.
        if (requestCode == REQUEST_CODE) {
            isPay = true
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only the hidden AgentWeb from payByWxOrAli is torn down here; it is null if no payment
        // started that way.
        agentWeb?.webLifeCycle?.onDestroy()
    }
}
