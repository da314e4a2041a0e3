package com.valrobex.gouyu

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.baidu.speech.EventManagerFactory
import com.renlalio.baselibrary.bean.LoginBean
import com.valrobex.adlibrary.manager.AdController
import com.valrobex.gouyu.service.PlayAudioService
import com.valrobex.gouyu.ui.activity.HomeActivity
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import stubserver.ReplacementServer
import java.time.Duration

/**
 * The host side every test shares: the replacement server, media info for the clips and the bound
 * playback service (as a device would have them), and a clean start for what the app keeps in
 * statics between tests of one sandbox.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    lateinit var playService: PlayAudioService

    @Before
    fun startHost() {
        ReplacementServer.start()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // Robolectric binds no service by itself
        playService = Robolectric.buildService(PlayAudioService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlayAudioService::class.java), playService.onBind(Intent())
        )
        EventManagerFactory.heardText = null
        LoginBean.updateUserInfo("")
        AdController.hideAd()
    }

    /** Runs the main looper until [done] holds: network replies arrive on other threads. */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Runs the main looper's clock [ms] forward. */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** The view of HomeActivity's page [i], once the pager has made it. */
    fun page(h: HomeActivity, i: Int): View? =
        h.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewPager}:$i")?.view

    /** The signed-in user, or null. */
    val user get() = LoginBean.liveData.value

    fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** The visible texts of a screen, in layout order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
