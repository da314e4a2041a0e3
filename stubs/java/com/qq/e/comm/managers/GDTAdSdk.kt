/** Stand-in for the GDT ad SDK, which can't be had here. */
package com.qq.e.comm.managers

import android.content.Context
import com.qq.e.comm.util.AdError

object GDTAdSdk {
    // Until init is called every load reports no ad.
    @Volatile
    internal var initialized = false

    fun init(context: Context, appId: String) {
        initialized = true
    }

    internal fun noAd() = AdError(-1, "GDT SDK not initialised")
}
