/*
 * Tests the translation page, the home screen's first page. A recorder registered before each test
 * logs service events in order. home() optionally grants the microphone permission, launches the
 * screen and keeps the first page's view for the other helpers. press() sends a touch down, lets
 * queued work run, holds for the given time, then sends the up; this is how the hold-to-talk
 * buttons are driven. Tests set heardText on the recognition factory before pressing, and cache()
 * saves clips first so playback does not wait on downloads.
 */
package com.valrobex.gouyu

import android.Manifest
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import android.widget.ViewSwitcher
import com.baidu.speech.EventManagerFactory
import com.renlalio.baselibrary.bean.LoginBean
import com.renlalio.baselibrary.ui.OpenMemberActivity
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.permission.PermissionDialog
import com.valrobex.gouyu.bean.AnimalBean
import com.valrobex.gouyu.network.AnimalAudioManager
import com.valrobex.gouyu.service.IPlayAudioCallback
import com.valrobex.gouyu.ui.activity.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The translation page: hold-to-talk to an animal clip, animal lines, member gate and permission. */
class TranslationTest : AppTest() {
    private val log = mutableListOf<String>()
    /**
     * lateinit and set by home(), so every test must call home() before text() or press().
     */
    private lateinit var page: View

    @Before
    fun listen() {
        playService.addCallback(object : IPlayAudioCallback {
            override fun onAudioPlay(animal: AnimalBean) { log += "play ${animal.id}" }
            override fun onAudioResume() { log += "resume" }
            override fun onAudioPause() { log += "pause" }
            override fun onAudioCompletion() { log += "done" }
        })
    }

    private fun home(granted: Boolean = true) {
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val h = launch(HomeActivity::class.java)
        waitFor { h.playAudioService != null && page(h, 0) != null }
        page = page(h, 0)!!
    }


    /**
     * Drains every started intent into a set of class names, so repeats collapse and the queue is
     * empty for the next check.
     */
    private fun started() = generateSequence { nextStarted() }.map { it.component!!.className }.toSet()

    private fun text(id: Int) = page.findViewById<TextView>(id).text.toString()

    private fun press(id: Int, holdMs: Long = 0) {
        val v = page.findViewById<View>(id)
        // Down and up are separate events with a wait between, so the page reacts to the press and
        // the release on their own turns.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        waitFor { true }
        // A real sleep, so the hold is measured in wall-clock time.
        Thread.sleep(holdMs)
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        waitFor { true }
    }

    // clips saved beforehand: their playback starts before the pause after the recording's length
    private fun cache(clips: Array<AnimalBean>) {
        clips.forEach { AnimalAudioManager.putAnimalAudio(it, app) }
        waitFor { clips.all { AnimalAudioManager.getAnimalAudio(it, app) != null } }
    }

    @Test
    fun holdingPeopleVoicePlaysADogClipLoopingForTheRecordingsLength() {
        cache(AnimalResources.dogResources)
        EventManagerFactory.heardText = "你好"
        home()
        // Wall-clock time at the press, compared once playback has ended.
        val down = System.currentTimeMillis()
        press(R.id.peopleVoice, 1000)
        assertEquals("你好", text(R.id.recognitionResult))
        waitFor { "resume" in log }
        // the 1 s clip goes on past its end
        idle(2500)
        waitFor { log.size == 5 }
        // The 1 s hold plus the clip looping past its end must take at least 2 s before the final
        // pause.
        assertTrue(System.currentTimeMillis() - down >= 2000)
        // The clip is chosen at random, so its id is read back from the log before the whole order
        // is compared.
        val id = log[2].removePrefix("play ").toInt()
        assertTrue(AnimalResources.dogResources.any { it.id == id })
        assertEquals(listOf("pause", "pause", "play $id", "resume", "pause"), log)
    }

    @Test
    fun closingTheHomeScreenUnbindsItsPages() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        waitFor { home.get().playAudioService != null }
        home.pause().stop().destroy()
        // After destroy, no service connection is left bound.
        assertEquals(emptyList<Any>(), shadowOf(app).boundServiceConnections)
    }

    @Test
    fun nothingHeardShowsTheNoSpeechText() {
        home()
        press(R.id.peopleVoice)
        assertEquals("没有检测到你说话，请避开嘈杂的环境等", text(R.id.recognitionResult))
        // Silence only pauses; no clip plays.
        assertEquals(listOf("pause"), log)
    }

    @Test
    fun catChosenGivesCatClipsAndCatLinesWithoutRepeats() {
        home()
        page.findViewById<View>(R.id.catButton).performClick()
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.cat_Underline).visibility)
        // The switcher now shows the cat view.
        assertEquals(R.id.cat, page.findViewById<ViewSwitcher>(R.id.animalSwitcher).currentView.id)
        cache(AnimalResources.catResources)
        EventManagerFactory.heardText = "喵"
        press(R.id.peopleVoice)
        waitFor { log.count { it == "pause" } == 3 }
        // Whichever clip was chosen must be one of the cat clips.
        assertTrue(AnimalResources.catResources.any { log.contains("play ${it.id}") })
        // with 10 lines none repeats until 3 or fewer are left
        val lines = (1..7).map {
            press(R.id.animalVoice)
            text(R.id.animalSpeak)
        }
        assertEquals(7, lines.distinct().size)
        // Every line comes from the cat sayings.
        assertTrue(AnimalResources.catSaying.toList().containsAll(lines))
    }

    @Test
    fun membersOnlyWhenIncentiveVideoIsOn() {
        // Turns the incentive-video setting on for the settings page, which puts both buttons
        // behind membership.
        SPUtil.getInstance().putString("setting_page", """{"incentive_video":{"status":true,"times":0,"adOrigin":["gdt"],"adPercent":[100]}}""")
        home()
        // First signed out, then an ordinary account: both are sent to the purchase screen by each
        // button.
        for (vip in listOf(null, 0)) {
            if (vip != null) LoginBean.updateUserInfo("""{"id":7101,"vip":$vip,"mobile":"13900007101"}""")
            for (button in listOf(R.id.peopleVoice, R.id.animalVoice)) {
                press(button)
                assertEquals(setOf(OpenMemberActivity::class.java.name), started())
            }
        }
        // Gated presses leave both texts empty and play nothing.
        assertEquals(listOf("", ""), listOf(text(R.id.recognitionResult), text(R.id.animalSpeak)))
        assertEquals(emptyList<String>(), log)

        // A member passes the gate and reaches recognition, which hears nothing in this test.
        LoginBean.updateUserInfo("""{"id":7101,"vip":1,"mobile":"13900007101"}""")
        press(R.id.peopleVoice)
        assertEquals("没有检测到你说话，请避开嘈杂的环境等", text(R.id.recognitionResult))
        assertEquals(emptySet<String>(), started())
    }

    @Test
    fun withoutRecordAudioAsksForIt() {
        home(granted = false)
        press(R.id.animalVoice)
        // Without the microphone grant, the animal line shows a missing-permission text and a
        // permission dialog opens.
        assertEquals("缺少权限.....", text(R.id.animalSpeak))
        assertTrue(ShadowDialog.getLatestDialog() is PermissionDialog)
        // Resetting dialogs means the next check can only see a dialog opened by the second press.
        ShadowDialog.reset()
        press(R.id.peopleVoice)
        assertTrue(ShadowDialog.getLatestDialog() is PermissionDialog)
    }
}
