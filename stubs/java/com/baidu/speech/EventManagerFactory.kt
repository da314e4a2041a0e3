package com.baidu.speech

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for Baidu's speech SDK (a device and a cloud service), which can't be had here.
 * [heardText] is what the microphone hears; its host side (the start or a test) sets it.
 * asr.start reports asr.ready, asr.begin and asr.partial; asr.stop reports asr.end, asr.finish
 * (error 0, or 7 when nothing was heard) and asr.exit; asr.cancel reports asr.cancel. Events reach
 * the listeners on the main thread.
 */
object EventManagerFactory {
    var heardText: String? = null

    fun create(context: Context?, name: String): EventManager = object : EventManager {
        private val listeners = ArrayList<EventListener>()
        private val handler = Handler(Looper.getMainLooper())

        override fun registerListener(listener: EventListener) {
            listeners.add(listener)
        }

        override fun unregisterListener(listener: EventListener) {
            listeners.remove(listener)
        }

        override fun send(name: String, params: String?, data: ByteArray?, offset: Int, length: Int) {
            val heard = heardText
            when (name) {
                "asr.start" -> {
                    report("asr.ready", JSONObject())
                    report("asr.begin", JSONObject())
                    if (!heard.isNullOrEmpty()) {
                        report("asr.partial", JSONObject().put("results_recognition", JSONArray().put(heard)))
                    }
                }
                "asr.stop" -> {
                    report("asr.end", JSONObject())
                    report("asr.finish", JSONObject().put("error", if (heard.isNullOrEmpty()) 7 else 0))
                    report("asr.exit", JSONObject())
                }
                "asr.cancel" -> report("asr.cancel", JSONObject())
            }
        }

        private fun report(event: String, params: JSONObject) {
            handler.post {
                listeners.toList().forEach { it.onEvent(event, params.toString(), null, 0, 0) }
            }
        }
    }
}
