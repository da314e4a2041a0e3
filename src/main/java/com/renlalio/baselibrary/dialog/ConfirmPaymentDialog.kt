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
import android.view.WindowManager
import android.widget.TextView
import com.renlalio.baselibrary.R
import com.renlalio.baselibrary.ui.AgreementContentActivity
import com.renlalio.baselibrary.ui.AgreementType

class ConfirmPaymentDialog(val mContext: Context, val toDo:()->Unit): Dialog(mContext) {
    private lateinit var dialogContent: TextView
    private lateinit var cancelBtn:TextView
    private lateinit var confirmBtn:TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_confirm_payment)
        // The safe calls skip the sizing when window is null.
        val params = window?.attributes
        params?.width = WindowManager.LayoutParams.WRAP_CONTENT
        params?.height = WindowManager.LayoutParams.WRAP_CONTENT

        dialogContent = findViewById(R.id.dialog_content)
        cancelBtn = findViewById(R.id.cancel_btn)
        confirmBtn = findViewById(R.id.confirm_btn)

        dialogContent.movementMethod = LinkMovementMethod()

        dialogContent.text = getPrivateText {
            mContext.startActivity(AgreementContentActivity.getIntent(mContext, AgreementType.fuwu))
        }

        cancelBtn.setOnClickListener { dismiss() }
        confirmBtn.setOnClickListener {
            toDo.invoke()
            dismiss()
        }
    }

    /**
     * The bracketed title is both clickable, calling click, and tinted with a fixed ARGB color.
     * The target TextView needs a link movement method for the click to fire.
     */
    fun getPrivateText(click:()->Unit): SpannableStringBuilder{
        val builder = SpannableStringBuilder()
        val privateText = SpannableString("《会员协议》").also {
            it.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    click()
                }
            },0,it.length,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            it.setSpan(ForegroundColorSpan(Color.parseColor("#ffffc400")), 0, it.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        builder.append("请确保您已阅读并同意").append(privateText)
        return builder
    }


}
