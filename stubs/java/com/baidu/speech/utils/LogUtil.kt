package com.baidu.speech.utils

import android.util.Log

/** Stand-in for Baidu's speech SDK, which can't be had here: its log helper. */
object LogUtil {
    fun e(msg: String) {
        Log.e("BaiduSpeech", msg)
    }
}
