/*
 * Tests sound playback across the animal pages, the audio service and the clip cache. A callback
 * recorder, registered with the shared play service before each test, appends every event to a
 * log. This lets the tests compare the exact order of pause, play, resume and completion. home()
 * launches the home screen and waits until the service is bound and the fourth page exists; grid()
 * moves the pager without animation and returns that page's list. The cache tests work with files
 * named by clip id in the app's files dir, and one test swaps the cache's HTTP client by
 * reflection to hold downloads back.
 */
package com.valrobex.gouyu

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.utils.SPUtil
import com.valrobex.adlibrary.ad.GDT_AD
import com.valrobex.gouyu.bean.AnimalBean
import com.valrobex.gouyu.network.AnimalAudioManager
import com.valrobex.gouyu.service.IPlayAudioCallback
import com.valrobex.gouyu.service.PlayAudioService
import com.valrobex.gouyu.ui.activity.HomeActivity
import com.valrobex.gouyu.ui.fragment.Animal
import com.valrobex.gouyu.ui.fragment.CatDogVoiceFragment
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.Config
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

/** The dog, cat and zoo sound pages (rows recycled), PlayAudioService and AnimalAudioManager's cache. */
class SoundTest : AppTest() {
    /**
     * Shared by the recorder and the assertions; tests clear it just before the action they check.
     */
    private val log = mutableListOf<String>()
    private val rec = object : IPlayAudioCallback {
        override fun onAudioPlay(animal: AnimalBean) { log += "play ${animal.id}" }
        override fun onAudioResume() { log += "resume" }
        override fun onAudioPause() { log += "pause" }
        override fun onAudioCompletion() { log += "done" }
    }


    @Before
    fun listen() {
        // Added before each test, so events from the launch onward are logged.
        playService.addCallback(rec)
    }

    private fun home(): HomeActivity = launch(HomeActivity::class.java).also { h ->
        waitFor { h.playAudioService != null && page(h, 3) != null }
    }

    private fun grid(h: HomeActivity, i: Int): RecyclerView {
        // Passing false makes the page switch immediate, with no scroll animation to wait out.
        h.findViewById<androidx.viewpager.widget.ViewPager>(R.id.viewPager).setCurrentItem(i, false)
        waitFor { true }
        return page(h, i)!!.findViewById(R.id.animalRecycler)
    }

    /**
     * Only rows that are laid out have a holder; a position off screen makes the !! fail.
     */
    private fun RecyclerView.row(pos: Int): View = findViewHolderForAdapterPosition(pos)!!.itemView


    @Test
    fun dogPageTapPlaysOnceWithTheIconFollowing() {
        // An ad setting with all of the share on the first origin and no count limit, stored for
        // both the banner and native slots of the dog page.
        val ad = """{"status":true,"times":0,"adOrigin":["gdt","toutiao"],"adPercent":[100,0]}"""
        SPUtil.getInstance().putString("dog_page", """{"banner_screen":$ad,"native_screen":$ad}""")
        GDT_AD.init(app)
        val h = home()
        val dog = grid(h, 1)
        // the native ad in the grid's last row, the banner under the grid
        waitFor { texts(page(h, 1)!!).count { it == "广告" } == 2 }
        // The title, every dog clip name, then the native ad row and the banner.
        assertEquals(listOf("狗语合集") + AnimalResources.dogResources.map { it.name } + "广告" + "广告", texts(page(h, 1)!!))
        assertEquals(listOf("广告"), texts(page(h, 1)!!.findViewById(R.id.bannerAd)))

        log.clear()
        dog.row(1).performClick()
        val icon = dog.row(1).findViewById<View>(R.id.playPausee)
        // The icon is not selected on the tap itself, only once playback starts.
        assertFalse(icon.isSelected)
        waitFor { playService.isPlay() }
        assertTrue(icon.isSelected)
        // A tap pauses whatever was playing, then plays and resumes the tapped clip.
        assertEquals(listOf("pause", "play 102", "resume"), log)
        // Advances the clock 1.1 s, past the clip's completion.
        idle(1100)
        // one play only: HomeActivity's count of 1 pauses at the first completion
        assertFalse(playService.isPlay())
        assertFalse(icon.isSelected)
        // distinct() folds repeated events; only completion, then pause, may follow.
        assertEquals(listOf("done", "pause"), log.drop(3).distinct())

        val cat = grid(h, 2)
        // Only the first five texts are compared, ignoring whatever follows them.
        assertEquals(listOf("猫语合集") + AnimalResources.catResources.map { it.name }, texts(page(h, 2)!!).take(5))
        cat.row(0).performClick()
        waitFor { playService.isPlay() }
        assertTrue(log.contains("play 201"))
    }

    @Test
    fun zooPageTapPlays() {
        val h = home()
        val zoo = grid(h, 3)
        // The zoo page shows only its title and clip names, with no ad text.
        assertEquals(listOf("动物园") + AnimalResources.zooResources.map { it.name }, texts(page(h, 3)!!))
        zoo.row(1).performClick()
        waitFor { playService.isPlay() }
        assertEquals(listOf("pause", "play 302", "resume"), log)
    }

    @Test
    fun serviceResumesFirstDogClipPausesResumesAndLoops() {
        home()
        // Resuming with nothing chosen logs a resume, then pauses and starts the first dog clip.
        playService.resume()
        waitFor { playService.isPlay() }
        assertEquals(listOf("resume", "pause", "play 101", "resume"), log)
        playService.pause()
        assertFalse(playService.isPlay())
        playService.resume()
        assertTrue(playService.isPlay())
        // Pause and resume each log exactly one event.
        assertEquals(listOf("pause", "resume"), log.drop(4))

        // true asks for looping: 2.5 s later the clip still plays and has never completed.
        playService.play(AnimalResources.catResources[1], true)
        waitFor { log.last() == "resume" && playService.isPlay() }
        idle(2500)
        assertTrue(playService.isPlay())
        assertFalse(log.contains("done"))
    }

    @Test
    fun cacheReusesTheSavedFileAndDownloadsAgainWhenItIsGone() {
        val clip = AnimalResources.dogResources[2]
        // Clips are cached under their id as the file name.
        val file = File(app.filesDir, "103")
        grid(home(), 1).row(2).performClick()
        waitFor { log.contains("resume") }
        assertEquals(file.absolutePath, AnimalAudioManager.getAnimalAudio(clip, app))

        // after a restart the saved file plays, with no download (the marker stays)
        file.writeText("saved")
        log.clear()
        grid(home(), 1).row(2).performClick()
        waitFor { log.contains("resume") }
        assertEquals("saved", file.readText())

        // With the file gone, the lookup misses and a download starts.
        file.delete()
        var path: String? = null
        AnimalAudioManager.getOrDownloadAnimal(clip, app) { path = it }
        // When a download is needed, the callback is not called before getOrDownloadAnimal
        // returns.
        assertNull(path)
        waitFor { path != null }
        // A downloaded clip starts with the RIFF container header.
        assertEquals("RIFF", file.readText().take(4))

        val zoo = AnimalResources.zooResources[5]
        // putAnimalAudio saves in the background, so the test waits until a path is returned.
        AnimalAudioManager.putAnimalAudio(zoo, app)
        waitFor { AnimalAudioManager.getAnimalAudio(zoo, app) != null }
        assertTrue(File(app.filesDir, "306").exists())
    }

    @Test
    fun newestRequestWins() {
        // The client field is private; making it accessible lets the test put in a client with its
        // own dispatcher.
        val field = AnimalAudioManager::class.java.getDeclaredField("okHttpClient").apply { isAccessible = true }
        val real = field.get(AnimalAudioManager) as OkHttpClient
        // downloads wait behind a gate, so the older request is still pending when the newer comes
        val pool = Executors.newSingleThreadExecutor()
        val gate = CountDownLatch(1)
        // The single thread is taken first, so both downloads queue behind the gate.
        pool.execute { gate.await() }
        field.set(AnimalAudioManager, real.newBuilder().dispatcher(Dispatcher(pool)).build())
        try {
            val got = mutableListOf<String>()
            // Destructuring takes the first two zoo clips.
            val (a, b) = AnimalResources.zooResources
            AnimalAudioManager.getOrDownloadAnimal(a, app) { got += it }
            AnimalAudioManager.getOrDownloadAnimal(b, app) { got += it }
            gate.countDown()
            waitFor { got.isNotEmpty() }
            // Only the newer request calls back, and the older clip's file is not saved either.
            assertEquals(listOf(File(app.filesDir, "302").absolutePath), got)
            assertNull(AnimalAudioManager.getAnimalAudio(a, app))
        } finally {
            // Restored in finally, so later tests get the real client even when an assertion
            // fails.
            field.set(AnimalAudioManager, real)
            pool.shutdown()
        }
    }

    @Test
    @Config(qualifiers = "h150dp")
    fun iconFollowsTheTappedRowAfterItsViewsAreRecycled() {
        val dog = grid(home(), 1)
        // a short screen keeping no spare rows: scrolling down and back binds the first rows anew
        dog.setItemViewCacheSize(0)
        // Each scroll is twenty small steps, with queued work run after every step.
        fun scroll(dy: Int) = repeat(20) { dog.scrollBy(0, dy); waitFor { true } }
        scroll(30)
        scroll(-30)
        dog.row(0).performClick()
        waitFor { playService.isPlay() }
        // Only the tapped row's icon is selected, even though its view was bound anew.
        assertEquals(listOf(true, false), (0..1).map { dog.row(it).findViewById<View>(R.id.playPausee).isSelected })
        // a page whose list is not made yet hears the service as well
        playService.addCallback(CatDogVoiceFragment.newInstance(Animal.cat))
        // Pausing must still work with a fragment registered whose list has no views yet.
        playService.pause()
        assertFalse(playService.isPlay())
    }

    @Test
    fun failedDownloadReportsAnErrorAndSavesNothing() {
        // A clip whose URL is the bare audio folder, so its download fails; its id of 999 would
        // name the cache file.
        val missing = AnimalBean("无", "${BaseConstant.baseUrl}/audio/", R.drawable.ic_dog_1, 999)
        val errors = mutableListOf<String>()
        playService.play(missing) { errors += it }
        waitFor { errors.isNotEmpty() }
        assertEquals(listOf("出错了"), errors)
        // A failed download still logs a play and then a completion after the pause.
        assertEquals(listOf("pause", "play 999", "done"), log)
        // Nothing is cached for the failed clip.
        assertNull(AnimalAudioManager.getAnimalAudio(missing, app))
    }
}
