/*
 * Shows a consent dialog whose text is built in onCreate from the app's label, two clickable
 * agreement titles and three permission headings tinted black, each heading followed by its
 * reason. Tapping a title opens AgreementContentActivity with the matching AgreementType. The
 * content view is set in init, so the yes and no views already exist when callers attach handlers
 * through setOnPositiveClick and setOnNegativeClick, even before the dialog is shown.
 */
package com.renlalio.baselibrary.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import com.renlalio.baselibrary.R
import com.renlalio.baselibrary.ui.AgreementContentActivity
import com.renlalio.baselibrary.ui.AgreementType

class AgreementDialog(context: Context) : Dialog(context) {

    init {
        setContentView(R.layout.dialog_agreement)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // loadLabel gives the application label from the manifest, falling back to the package
        // name, so the greeting names the host app rather than this library.
        val name = context.applicationInfo.loadLabel(context.packageManager)
        val fuwu = SpannableString("《用户服务协议》")
        val yinsi = SpannableString("《隐私政策》")
        val cunchu = SpannableString("访问手机存储设备")
        val phone = SpannableString("读取手机状态和身份")
        val other = SpannableString("麦克风")
        // Each span covers its whole string, from 0 to length, and EXCLUSIVE_EXCLUSIVE keeps text
        // appended at either edge out of the span.
        fuwu.setSpan(object : ClickableSpan() {
            override fun onClick(v: View) {
                context.startActivity(
                    AgreementContentActivity.getIntent(
                        context,
                        AgreementType.fuwu
                    )
                )
            }
        }, 0, fuwu.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        yinsi.setSpan(object : ClickableSpan() {
            override fun onClick(v: View) {
                context.startActivity(
                    AgreementContentActivity.getIntent(
                        context,
                        AgreementType.yinsi
                    )
                )
            }
        }, 0, yinsi.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        cunchu.setSpan(
            ForegroundColorSpan(Color.parseColor("#000000")),
            0,
            cunchu.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        phone.setSpan(
            ForegroundColorSpan(Color.parseColor("#000000")),
            0,
            phone.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        other.setSpan(
            ForegroundColorSpan(Color.parseColor("#000000")),
            0,
            other.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // The order of appends fixes the visible text: greeting, the two titles joined by a
        // connector, a consent sentence, then each permission heading with its reason, separated
        // by blank lines.
        val builder = SpannableStringBuilder()
            .append("尊敬的用户欢迎使用“${name}“\n在您使用前请仔细阅读")
            .append(fuwu)
            .append("和")
            .append(yinsi)
            .append(",包括将严格遵守您同意的各项条款使用您的信息,以便为您提供更好的服务。\n点击“同意”意味着您以阅读并同意。\n\n ")
            .append(cunchu).append("\n需要访问存储设备来存储文件\n\n").append(phone).append("\n友盟统计需要，获取设备唯一标识信息，用于统计用户使用情况\n\n")
            .append(other).append("\n使用语音识别功能时需要获取该权限\n\n")
        findViewById<TextView>(R.id.agreementContent).text = builder
        // Without LinkMovementMethod the TextView does not pass taps to ClickableSpan, so the
        // titles would open nothing.
        findViewById<TextView>(R.id.agreementContent).movementMethod =
            LinkMovementMethod.getInstance()
    }

    /**
     * The lambda runs with this dialog as receiver, so a caller can call dismiss() inside it, and
     * tapping does not close the dialog unless the lambda does.
     */
    fun setOnPositiveClick(unit: Dialog.() -> Unit) {
        findViewById<TextView>(R.id.yes).setOnClickListener {
            unit()
        }
    }

    fun setOnNegativeClick(unit: Dialog.() -> Unit) {
        findViewById<TextView>(R.id.no).setOnClickListener {
            unit()
        }
    }
}
