package stubads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

/** What the GDT and TT ad SDK stand-ins share: main-thread callbacks and the placeholder ad. */
object StubAds {
    private val handler = Handler(Looper.getMainLooper())

    // Callbacks are delivered on the main thread, like the SDKs'.
    fun post(delayMillis: Long = 0, action: () -> Unit) {
        handler.postDelayed(action, delayMillis)
    }

    /**
     * A plain "广告" label; heightDp 0 fills the parent.
     */
    fun placeholder(context: Context, color: Long, heightDp: Float = 0f) = TextView(context).apply {
        text = "广告"
        gravity = Gravity.CENTER
        setBackgroundColor(color.toInt())
        val height = if (heightDp > 0) (heightDp * resources.displayMetrics.density).toInt()
        else ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
    }
}
