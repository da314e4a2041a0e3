/** Stand-in for the Pangle (TouTiao) ad SDK, which can't be had here. */
package com.bytedance.sdk.openadsdk

import android.content.Context

object TTAdSdk {
    // Until init is called every load reports an error.
    @Volatile
    internal var initialized = false

    fun init(context: Context, config: TTAdConfig) {
        initialized = true
    }

    fun getAdManager() = TTAdManager()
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
