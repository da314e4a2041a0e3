/*
 * Base fragment that binds to PlayAudioService in onCreate, registers itself as a playback
 * listener once connected, and forwards play, pause and resume to the service. Until the
 * connection arrives the service is null, so those calls do nothing. Subclasses supply the
 * IPlayAudioCallback methods that react to playback state.
 */
package com.valrobex.gouyu.ui.fragment

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import androidx.fragment.app.Fragment
import com.valrobex.gouyu.bean.AnimalBean
import com.valrobex.gouyu.service.IPlayAudioCallback
import com.valrobex.gouyu.service.PlayAudioBinder
import com.valrobex.gouyu.service.PlayAudioService

abstract class AbsPlayAudioFragment : Fragment(), IPlayAudioCallback {
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // Only a PlayAudioBinder exposes the service instance; any other binder leaves the
            // fragment unconnected.
            if (binder is PlayAudioBinder) {
                playAudioService = binder.service
                playAudioService?.addCallback(this@AbsPlayAudioFragment)
            }
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            // The service reference is kept after a disconnect, so later calls still go to that
            // instance.
            playAudioService?.removeCallBack(this@AbsPlayAudioFragment)
        }
    }
    private var playAudioService: PlayAudioService? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context?.apply {
            bindService(
                Intent(this, PlayAudioService::class.java),
                connection,
                Context.BIND_AUTO_CREATE
            )
        }
    }

    protected fun play(animal: AnimalBean) {
        // Uses the service defaults: no looping and no error handler.
        playAudioService?.play(animal)
    }

    protected fun pause() {
        playAudioService?.pause()
    }

    protected fun resume() {
        playAudioService?.resume()
    }
    override fun onDestroy() {
        super.onDestroy()
        // The listener is removed before unbinding so the service stops calling into this
        // destroyed fragment.
        playAudioService?.removeCallBack(this)
        context?.apply {
            unbindService(
                connection
            )
        }
    }
}
