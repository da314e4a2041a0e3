/*
 * Bound service that plays one animal clip at a time through a single lazily created MediaPlayer
 * and reports playback state to registered IPlayAudioCallback listeners. play notifies listeners,
 * records the animal as current, then asks AnimalAudioManager for a local file; when the path
 * arrives and the animal is still current, the player is reset, prepared asynchronously and
 * started once prepared. Listeners get pause then play when playback is requested, resume on
 * start, and completion at the end of a clip or after a failed download.
 */
package com.valrobex.gouyu.service

import android.app.Service
import android.content.Intent
import android.media.MediaPlayer
import android.os.IBinder
import android.util.Log
import com.valrobex.gouyu.AnimalResources
import com.valrobex.gouyu.bean.AnimalBean
import com.valrobex.gouyu.network.AnimalAudioManager

class PlayAudioService : Service() {
    /**
     * Last animal passed to play; used to drop download results that arrive after another animal
     * was chosen.
     */
    private var currentPlayAudio: AnimalBean? = null
    private val mediaPlayer by lazy {
        MediaPlayer()
    }
    private val callbacks = arrayListOf<IPlayAudioCallback>()
    override fun onBind(intent: Intent): IBinder {
        return PlayAudioBinder(this)
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        super.onDestroy()
        release()
    }

    fun play(animal: AnimalBean, isLooping: Boolean = false, onError: ((String) -> Unit)? = null) {
        callbacks.forEach {
            it.onAudioPause()
            it.onAudioPlay(animal)
        }
        currentPlayAudio = animal
        // The lambda here is the download onError; the trailing lambda receives the local path.
        AnimalAudioManager.getOrDownloadAnimal(animal, this, {
            // A failed download ends like a player error: the error callback, then completion.
            if (animal == currentPlayAudio) {
                onError?.invoke("出错了")
                callbacks.forEach { it.onAudioCompletion() }
            }
        }) { path ->
            if (animal != currentPlayAudio) {
                return@getOrDownloadAnimal
            }
            mediaPlayer.run {
                // stop and reset return the player to the idle state, where setDataSource is
                // allowed.
                stop()
                reset()
                setDataSource(path)
                prepareAsync()
                this.isLooping = isLooping
                setOnErrorListener { mp, _, _ ->
                    mp?.reset()
                    onError?.invoke("出错了")
                    // Returning false makes MediaPlayer also call the completion listener, so
                    // listeners see onAudioCompletion after an error.
                    false
                }
                setOnPreparedListener {
                    it.start()
                    callbacks.forEach {
                        it.onAudioResume()
                    }
                }
                setOnCompletionListener {
                    callbacks.forEach {
                        it.onAudioCompletion()
                    }
                }
            }
        }
    }

    /**
     * Listeners are told resume first; if nothing was ever played, the first dog clip starts
     * instead of the player.
     */
    fun resume() {
        callbacks.forEach {
            it.onAudioResume()
        }
        if (currentPlayAudio == null) {
            play(AnimalResources.dogResources.first())
        } else if (!isPlay()) {
            mediaPlayer.start()
        }
    }

    fun pause() {
        callbacks.forEach {
            it.onAudioPause()
        }
        Log.d("TAG88", "pause: ${isPlay()}")
        // MediaPlayer.pause is only valid while started, hence the isPlay guard.
        if (isPlay()) mediaPlayer.pause()
    }

    private fun release() {
        mediaPlayer.run {
            stop()
            reset()
            release()
        }
    }

    fun isPlay() = mediaPlayer.isPlaying
    fun addCallback(callback: IPlayAudioCallback) {
        callbacks.add(callback)
    }

    fun removeCallBack(callback: IPlayAudioCallback) {
        callbacks.remove(callback)
    }

}
