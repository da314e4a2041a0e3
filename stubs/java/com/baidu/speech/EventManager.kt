package com.baidu.speech

/** Stand-in for Baidu's speech SDK, which can't be had here: the recogniser's commands. */
interface EventManager {
    fun registerListener(listener: EventListener)
    fun unregisterListener(listener: EventListener)
    fun send(name: String, params: String?, data: ByteArray?, offset: Int, length: Int)
}
