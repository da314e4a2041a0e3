/** Stand-in for the GDT ad SDK, which can't be had here. */
package com.qq.e.ads.nativ

import android.app.Activity
import android.content.Context
import android.widget.FrameLayout
import com.qq.e.ads.cfg.DownAPPConfirmPolicy
import com.qq.e.comm.compliance.DownloadConfirmListener
import com.qq.e.comm.managers.GDTAdSdk
import com.qq.e.comm.util.AdError
import stubads.StubAds

class ADSize(val width: Int, val height: Int) {
    companion object {
        const val FULL_WIDTH = -1
        const val AUTO_HEIGHT = -2
    }
}

class NativeExpressAD(
    private val activity: Activity,
    adSize: ADSize,
    posId: String,
    private val listener: NativeExpressADListener
) {
    interface NativeExpressADListener {
        fun onNoAD(adError: AdError)
        fun onADLoaded(list: List<NativeExpressADView>)
        fun onRenderFail(nativeExpressADView: NativeExpressADView)
        fun onRenderSuccess(nativeExpressADView: NativeExpressADView)
        fun onADExposure(nativeExpressADView: NativeExpressADView)
        fun onADClicked(nativeExpressADView: NativeExpressADView)
        fun onADClosed(nativeExpressADView: NativeExpressADView)
        fun onADLeftApplication(nativeExpressADView: NativeExpressADView)
    }

    fun setDownAPPConfirmPolicy(policy: DownAPPConfirmPolicy) {
    }

    fun loadAD(count: Int) {
        StubAds.post {
            if (GDTAdSdk.initialized) listener.onADLoaded(List(count) { NativeExpressADView(activity, listener) })
            else listener.onNoAD(GDTAdSdk.noAd())
        }
    }
}

class NativeExpressADView internal constructor(
    context: Context,
    private val listener: NativeExpressAD.NativeExpressADListener
) : FrameLayout(context) {

    /**
     * Fills the view with a placeholder, then reports render success and exposure.
     */
    fun render() {
        removeAllViews()
        // Ignores the ADSize given to NativeExpressAD and always uses a 120 dp placeholder,
        // whereas GDT sizes the view from that ADSize.
        addView(StubAds.placeholder(context, 0xFF43A047, 120f))
        StubAds.post {
            listener.onRenderSuccess(this)
            listener.onADExposure(this)
        }
    }

    fun destroy() {
        removeAllViews()
    }

    fun setDownloadConfirmListener(listener: DownloadConfirmListener?) {
    }
}
