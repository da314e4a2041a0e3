/*
 * Shows a message with cancel and confirm buttons, and runs the matching callback before it
 * dismisses the dialog. The setters only store text in fields. onCreate copies that text into the
 * views when the dialog is first shown, so set the text before calling show(). Each setter returns
 * the dialog, so calls can be chained as setMsg(...).show().
 */
package com.renlalio.baselibrary.utils.permission

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import com.renlalio.baselibrary.R
import kotlinx.android.synthetic.main.dialog_permission.*

/**
 * 权限询问弹窗
 */
class PermissionDialog(
    context: Context, private val toDo: () -> Unit,
    private val cancel: () -> Unit = {},
) :
    Dialog(context, R.style.MyDialog) {
    // Stays empty unless setMsg is called before the dialog is first shown.
    private var msgText= ""
    private var cancelText= "取消"
    private var confirmText= "去授权"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_permission)
        // 添加以下代码来控制对话框大小
        val params = window?.attributes
        // 宽度设置为全屏
        params?.width = ViewGroup.LayoutParams.MATCH_PARENT
        // 高度随内容自适应
        params?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // 对话框摆放在屏幕中心位置, 默认在中心
        params?.gravity = Gravity.CENTER
        // The text is copied here only when the dialog is created, so a setter called after the
        // first show() does not change what is displayed.
        cancelBtn.text= cancelText
        confirmBtn.text= confirmText
        tv_msg.text= msgText
        // For both buttons the callback runs first and then the dialog closes, so the callback can
        // still use the dialog.
        cancelBtn.setOnClickListener {
            cancel.invoke()
            this.dismiss()
        }
        confirmBtn.setOnClickListener {
            toDo.invoke()
            this.dismiss()
        }
    }
    fun setCancelText(str: String): PermissionDialog {
        cancelText = str
        return this
    }
    fun setConfirmText(str: String): PermissionDialog {
        confirmText = str
        return this
    }
    fun setMsg(str: String): PermissionDialog {
        msgText = str
        return this
    }
}
