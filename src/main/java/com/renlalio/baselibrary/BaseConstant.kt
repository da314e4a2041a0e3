package com.renlalio.baselibrary

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

object BaseConstant {
    /**
     * The app's server: accounts, feedback, ad config, clips and image storage. It points at this
     * machine's replacement server (stubs/).
     */
    const val baseUrl = "http://127.0.0.1:18080"

    lateinit var splashActivityCls: Class<out Activity>
    lateinit var splashAdActivityCls: Class<out Activity>
    lateinit var homeActivityCls: Class<out Activity>
    lateinit var context: Context
    val mainHandler = Handler(Looper.getMainLooper())

    /** 渠道名，以“_”开头 */
    const val channel = "_official"
    val packageName: String get() = context.packageName

    /** 意见反馈签名 */
    const val TOKEN_VALUE = "YOUR_FEEDBACK_TOKEN"
    const val NONCE_VALUE = "YOUR_FEEDBACK_NONCE"
    const val TIMESTAMP = "timestamp"
    const val SIGNATURE = "signature"
}
