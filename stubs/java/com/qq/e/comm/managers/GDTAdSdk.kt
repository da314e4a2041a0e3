/** Stand-in for the GDT ad SDK, which can't be had here. */
package com.qq.e.comm.managers

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.qq.e.comm.util.AdError

object GDTAdSdk {
    // Until init is called every load reports no ad.
    @Volatile
    internal var initialized = false

    private val handler = Handler(Looper.getMainLooper())

    fun init(context: Context, appId: String) {
        initialized = true
    }

    // Callbacks are delivered on the main thread, like the SDK's.
    internal fun post(delayMillis: Long = 0, action: () -> Unit) {
        handler.postDelayed(action, delayMillis)
    }

    internal fun noAd() = AdError(-1, "GDT SDK not initialised")

    /**
     * A plain "广告" label; heightDp 0 fills the parent.
     */
    internal fun placeholder(context: Context, color: Long, heightDp: Int = 0) = TextView(context).apply {
        text = "广告"
        gravity = Gravity.CENTER
        setBackgroundColor(color.toInt())
        val height = if (heightDp > 0) (heightDp * resources.displayMetrics.density).toInt()
        else ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
    }
}
