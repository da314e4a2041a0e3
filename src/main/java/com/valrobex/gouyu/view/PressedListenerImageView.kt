/*
 * Passes the press state of an image view to one listener. The touch handler calls it with true on
 * a down event and with false on up or cancel, and ignores all other actions.
 */
package com.valrobex.gouyu.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView

/**
 * 按住说话按钮：按下时回调 true，抬起或取消时回调 false。
 */
class PressedListenerImageView(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {
    private var onPressedListener: ((View, Boolean) -> Unit)? = null

    fun setOnPressedListener(listener: (view: View, isDown: Boolean) -> Unit) {
        onPressedListener = listener
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> onPressedListener?.invoke(this, true)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onPressedListener?.invoke(this, false)
        }
        // Every event returns true, including moves. This keeps the rest of the gesture coming to
        // this view, so the up or cancel that reports false still arrives here.
        return true
    }
}
