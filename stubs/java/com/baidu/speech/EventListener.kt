package com.baidu.speech

/** Stand-in for Baidu's speech SDK, which can't be had here: the recogniser's event callback. */
interface EventListener {
    fun onEvent(name: String?, params: String?, data: ByteArray?, offset: Int, length: Int)
}
