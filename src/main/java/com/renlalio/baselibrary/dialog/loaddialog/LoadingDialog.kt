/*
 * Keeps the title and the cancelable flag in fields and pushes each into the window only if the
 * window exists; show builds the window once, applies both and starts the ring.
 */
package com.renlalio.baselibrary.dialog.loaddialog

import android.app.Dialog
import android.content.Context
import android.widget.TextView
import com.renlalio.baselibrary.R

/**
 * 加载弹窗：标题加旋转的 LVCircularRing。The window is built on the first show, so the dialog can
 * be created before its activity's onCreate.
 */
class LoadingDialog(private val context: Context) {
    private var dialog: Dialog? = null
    private var title = ""
    private var cancelable = true

    fun setTitleText(text: String): LoadingDialog {
        title = text
        dialog?.findViewById<TextView>(R.id.loadingTitle)?.text = text
        return this
    }

    fun setCancelable(flag: Boolean): LoadingDialog {
        cancelable = flag
        dialog?.setCancelable(flag)
        return this
    }

    fun show() {
        // The one window is reused across shows, so showing again after a dismiss keeps the same
        // views.
        val dialog = dialog ?: Dialog(context, R.style.MyDialog).also {
            it.setContentView(R.layout.dialog_loading)
            dialog = it
        }
        dialog.setCancelable(cancelable)
        dialog.findViewById<TextView>(R.id.loadingTitle).text = title
        dialog.show()
        dialog.findViewById<LVCircularRing>(R.id.loadingRing).startAnim()
    }

    fun dismiss() {
        // The ring is stopped before the dismiss; before the first show both calls do nothing, as
        // dialog is still null.
        dialog?.findViewById<LVCircularRing>(R.id.loadingRing)?.stopAnim()
        dialog?.dismiss()
    }
}
