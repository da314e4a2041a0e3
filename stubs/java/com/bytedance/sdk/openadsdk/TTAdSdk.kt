/** Stand-in for the Pangle (TouTiao) ad SDK, which can't be had here. */
package com.bytedance.sdk.openadsdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

object TTAdSdk {
    // Until init is called every load reports an error.
    @Volatile
    internal var initialized = false

    private val handler = Handler(Looper.getMainLooper())

    fun init(context: Context, config: TTAdConfig) {
        initialized = true
    }

    fun getAdManager() = TTAdManager()

    // Callbacks are delivered on the main thread, like the SDK's.
    internal fun post(delayMillis: Long = 0, action: () -> Unit) {
        handler.postDelayed(action, delayMillis)
    }

    /**
     * A plain "广告" label; heightDp 0 fills the parent.
     */
    internal fun placeholder(context: Context, color: Long, heightDp: Float = 0f) = TextView(context).apply {
        text = "广告"
        gravity = Gravity.CENTER
        setBackgroundColor(color.toInt())
        val height = if (heightDp > 0) (heightDp * resources.displayMetrics.density).toInt()
        else ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
    }
}

class TTAdConfig private constructor() {
    class Builder {
        fun appId(appId: String) = this

        fun build() = TTAdConfig()
    }
}

class TTAdManager internal constructor() {
    fun createAdNative(context: Context) = TTAdNative(context)
}

class AdSlot private constructor(val adCount: Int, val expressViewHeight: Float) {
    class Builder {
        private var adCount = 1
        private var expressViewHeight = 0f

        fun setCodeId(codeId: String) = this

        fun setAdCount(adCount: Int) = apply { this.adCount = adCount }

        // Sizes in dp; height 0 means the ad picks its own height.
        fun setExpressViewAcceptedSize(width: Float, height: Float) = apply { expressViewHeight = height }

        fun setImageAcceptedSize(width: Int, height: Int) = this

        fun build() = AdSlot(adCount, expressViewHeight)
    }
}
