/*
 * Lets a player report play of a given animal, resume, pause and completion.
 */
package com.valrobex.gouyu.service

import com.valrobex.gouyu.bean.AnimalBean

/** PlayAudioService 的播放回调 */
interface IPlayAudioCallback {
    fun onAudioPlay(animal: AnimalBean)
    fun onAudioResume()
    fun onAudioPause()
    fun onAudioCompletion()
}
