/*
 * Lets the user hold a button to speak, recognises the speech with the Baidu speech EventManager,
 * and on release plays a random cat or dog clip through a bound PlayAudioService for about as long
 * as the recording lasted. A second button shows a random canned cat or dog phrase without
 * recording anything. onCreate registers this fragment as the recognizer listener and binds the
 * service. onViewCreated wires the cat/dog tabs and the two press buttons, both gated by a
 * members-only argument and the observed VIP grade. start and stop drive the recognizer, and
 * onEvent writes status and results into the view and keeps the last partial text. stop plays a
 * clip only once such a text exists, and a Timer task pauses playback afterwards.
 */
package com.valrobex.gouyu.ui.fragment

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewSwitcher

import com.baidu.speech.EventListener
import com.baidu.speech.EventManager
import com.baidu.speech.EventManagerFactory
import com.hjq.permissions.XXPermissions
import com.valrobex.adlibrary.manager.AdController
import com.valrobex.adlibrary.util.AdConstants
import com.valrobex.gouyu.AnimalResources
import com.valrobex.gouyu.LifecycleCallbacks
import com.valrobex.gouyu.R
import com.valrobex.gouyu.bean.AnimalBean
import com.valrobex.gouyu.service.IPlayAudioCallback
import com.valrobex.gouyu.service.PlayAudioBinder
import com.valrobex.gouyu.service.PlayAudioService
import com.valrobex.gouyu.view.PressedListenerImageView
import com.renlalio.baselibrary.bean.LoginBean
import com.renlalio.baselibrary.ui.OpenMemberActivity
import com.renlalio.baselibrary.utils.dLog
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.permission.PermissionUtils

import java.util.Timer
import java.util.TimerTask

import kotlin.random.Random

import org.json.JSONException
import org.json.JSONObject

class TranslationFragment : ChooseAudioFragment(), EventListener, IPlayAudioCallback {

    /**
     * Set by the host; invoked with the tapped view when openDraw is clicked.
     */
    var openDrawClickListener: ((View) -> Unit)? = null

    /**
     * Created lazily from the fragment's context; the first touch is registerListener in onCreate,
     * when the fragment is already attached.
     */
    private val asr: EventManager by lazy { EventManagerFactory.create(context, "asr") }

    /**
     * Latest text from an asr.partial event with trailing commas removed; stays null until a
     * partial result parses, and is set back to null when parsing fails.
     */
    private var resultText: String? = null

    private var playAudioService: PlayAudioService? = null

    /**
     * One Timer for the fragment's whole life; onDestroy cancels it, and a cancelled Timer accepts
     * no further tasks.
     */
    private val timer: Timer = Timer()

    /**
     * The last scheduled pause task; start cancels it so an earlier playback's pause cannot fire
     * during a new recording.
     */
    private var task: TimerTask? = null

    /**
     * Selected tab; picks which phrase pool and which clip list are used. Defaults to dog.
     */
    private var currentAnimal: AnimalType = AnimalType.dog

    /**
     * Working copies of the phrase arrays; shown entries are removed so they don't repeat until
     * the pool is refilled from AnimalResources.
     */
    private var catSaying = ArrayList(AnimalResources.catSaying.asList())

    private var dogSaying = ArrayList(AnimalResources.dogSaying.asList())

    /**
     * Milliseconds between start and stop; chooses the clip-length bucket and delays the pause
     * task.
     */
    private var recordingDuration = 0L

    private var startRecordingTime: Long = 0

    private var adController: AdController? = null

    /**
     * VIP level from LoginBean.liveData; null until a value arrives or when the bean is null. When
     * membersOnly is set, both null and 0 send the user to OpenMemberActivity.
     */
    private var vipGrade: Int? = null

    /**
     * Binding is asynchronous, so playAudioService stays null until onServiceConnected runs; until
     * then every call through it is skipped by the safe calls.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        asr.registerListener(this)
        context?.bindService(
            Intent(context, PlayAudioService::class.java),
            connection,
            Context.BIND_AUTO_CREATE
        )
        // The ad controller is created only when an activity is attached; otherwise the banner
        // call in onViewCreated does nothing.
        activity?.let {
            adController = AdController(it, AdConstants.HOME_PAGE)

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_translation, container, false)
    }

    /**
     * The single permission that the press handlers check with XXPermissions and that
     * askPermissions requests.
     */
    private val permission = arrayOf(Manifest.permission.RECORD_AUDIO)

    /**
     * Clears LifecycleCallbacks.showAd before prompting. The result callback is empty, so the
     * outcome is not handled here; the next release checks the permission again.
     */
    private fun askPermissions() {
        LifecycleCallbacks.showAd = false
        PermissionUtils.askPermission(requireContext(), "该功能需要录音权限来录制声音，是否前往授权？", permission) {

        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().apply {
            findViewById<ImageView>(R.id.openDraw).setOnClickListener {
                openDrawClickListener?.invoke(it)
                findViewById<TextView>(R.id.dog_tv).isSelected = true
            }
            // Highlights the dog tab and dims the cat tab. A ViewSwitcher holds two children, so
            // showNext is called only when the dog button isn't already shown, which flips to it.
            findViewById<LinearLayout>(R.id.dogButton).setOnClickListener {
                findViewById<TextView>(R.id.dog_tv).setTextColor(Color.parseColor("#FFC400"))
                findViewById<TextView>(R.id.cat_tv).setTextColor(Color.parseColor("#000000"))
                findViewById<View>(R.id.dog_Underline).visibility = View.VISIBLE
                findViewById<View>(R.id.cat_Underline).visibility = View.INVISIBLE
                currentAnimal = AnimalType.dog
                if (findViewById<ViewSwitcher>(R.id.animalSwitcher).currentView != findViewById<ImageButton>(R.id.dog)) {
                    findViewById<ViewSwitcher>(R.id.animalSwitcher).showNext()
                }
            }

            // Mirror of the dog tab: highlights cat and flips the switcher only if the cat button
            // isn't showing.
            findViewById<LinearLayout>(R.id.catButton).setOnClickListener {
                findViewById<TextView>(R.id.cat_tv).setTextColor(Color.parseColor("#FFC400"))
                findViewById<TextView>(R.id.dog_tv).setTextColor(Color.parseColor("#000000"))
                findViewById<View>(R.id.cat_Underline).visibility = View.VISIBLE
                findViewById<View>(R.id.dog_Underline).visibility = View.INVISIBLE
                currentAnimal = AnimalType.cat
                if (findViewById<ViewSwitcher>(R.id.animalSwitcher).currentView != findViewById<ImageButton>(
                        R.id.cat
                    )
                ) {
                    findViewById<ViewSwitcher>(R.id.animalSwitcher).showNext()
                }
            }



            // Read from the "data" argument; the press handlers unwrap it with !!, so the fragment
            // must be created with arguments.
            val membersOnly = arguments?.getBoolean("data")
            // Observed with the view lifecycle, so updates stop once the view is destroyed.
            LoginBean.liveData.observe(viewLifecycleOwner) { bean ->
                vipGrade = bean?.vip
            }

            // 人声点击事件
            findViewById<PressedListenerImageView>(R.id.peopleVoice).setOnPressedListener { _, isDown ->
                val grade = vipGrade
                // With membersOnly, a null or 0 grade opens OpenMemberActivity and ignores the
                // press. Otherwise press starts recognition and release stops it. Permission is
                // checked only on release, so the prompt appears after the first attempt.
                if (membersOnly!!) {
                    if (grade == null) {
                        startActivity(Intent(this@TranslationFragment.context, OpenMemberActivity::class.java))
                        return@setOnPressedListener
                    }
                    if (grade == 0) {
                        startActivity(Intent(this@TranslationFragment.context, OpenMemberActivity::class.java))
                        return@setOnPressedListener
                    }
                    if (isDown) {
                        iLog("按下")
                        start()
                    } else {
                        iLog("抬起")
                        stop()
                        if (!XXPermissions.isGranted(requireContext(), permission)) {
                            askPermissions()
                        }
                    }
                } else {
                    // Same press/release flow as above without the membership gate.
                    if (isDown) {
                        iLog("按下")
                        start()
                    } else {
                        iLog("抬起")
                        stop()
                        if (!XXPermissions.isGranted(requireContext(), permission)) {
                            askPermissions()
                        }
                    }
                }
            }

            // 动物点击事件
            findViewById<PressedListenerImageView>(R.id.animalVoice).setOnPressedListener { _, isDown ->
                val grade = vipGrade
                // Needs no recorder: press shows a placeholder, release picks and shows a phrase.
                // The membership gate is the same as for peopleVoice.
                if (membersOnly!!) {
                    if (grade == null) {
                        startActivity(Intent(this@TranslationFragment.context, OpenMemberActivity::class.java))
                        return@setOnPressedListener
                    }
                    if (grade == 0) {
                        startActivity(Intent(this@TranslationFragment.context, OpenMemberActivity::class.java))
                        return@setOnPressedListener
                    }
                    if (isDown) {
                        findViewById<TextView>(R.id.animalSpeak).text = "正在识别....."
                    } else {
                        // 未获取到权限授权
                        if (!XXPermissions.isGranted(requireContext(), permission)) {
                            askPermissions()
                            findViewById<TextView>(R.id.animalSpeak).text = "缺少权限....."
                            return@setOnPressedListener
                        }
                        // A non-negative random value, so the modulo below always gives a valid
                        // index; e.g. rand 17 with 5 phrases gives index 2.
                        val rand = Random.nextInt(0, Int.MAX_VALUE)
                        when (currentAnimal) {
                            AnimalType.cat -> {
                                if (catSaying.isEmpty()) catSaying =
                                    ArrayList(AnimalResources.catSaying.asList())
                                val index = rand % catSaying.size
                                findViewById<TextView>(R.id.animalSpeak).text = catSaying[index]
                                catSaying.removeAt(index)
                                // Refills once 3 or fewer phrases remain. With a 10-entry array,
                                // the 7th pick leaves 3 and triggers a refill, so at most 7
                                // distinct phrases appear between refills.
                                if (catSaying.size <= 3) {
                                    catSaying = ArrayList(AnimalResources.catSaying.asList())
                                }
                            }

                            AnimalType.dog -> {
                                if (dogSaying.isEmpty()) dogSaying = ArrayList(
                                    AnimalResources.dogSaying.asList()
                                )
                                val index = rand % dogSaying.size
                                findViewById<TextView>(R.id.animalSpeak).text = dogSaying[index]
                                dogSaying.removeAt(index)
                                if (dogSaying.size <= 3) {
                                    dogSaying = ArrayList(AnimalResources.dogSaying.asList())
                                }
                            }
                        }
                    }
                } else {
                    // Same as the gated branch above, for non-members-only mode.
                    if (isDown) {
                        findViewById<TextView>(R.id.animalSpeak).text = "正在识别....."
                    } else {
                        // 未获取到权限授权
                        if (!XXPermissions.isGranted(requireContext(), permission)) {
                            askPermissions()
                            findViewById<TextView>(R.id.animalSpeak).text = "缺少权限....."
                            return@setOnPressedListener
                        }
                        val rand = Random.nextInt(0, Int.MAX_VALUE)
                        when (currentAnimal) {
                            AnimalType.cat -> {
                                if (catSaying.isEmpty()) catSaying =
                                    ArrayList(AnimalResources.catSaying.asList())
                                val index = rand % catSaying.size
                                findViewById<TextView>(R.id.animalSpeak).text = catSaying[index]
                                catSaying.removeAt(index)
                                if (catSaying.size <= 3) {
                                    catSaying = ArrayList(AnimalResources.catSaying.asList())
                                }
                            }

                            AnimalType.dog -> {
                                if (dogSaying.isEmpty()) dogSaying = ArrayList(
                                    AnimalResources.dogSaying.asList()
                                )
                                val index = rand % dogSaying.size
                                findViewById<TextView>(R.id.animalSpeak).text = dogSaying[index]
                                dogSaying.removeAt(index)
                                if (dogSaying.size <= 3) {
                                    dogSaying = ArrayList(AnimalResources.dogSaying.asList())
                                }
                            }
                        }
                    }
                }
            }

            // Attaches the bannerAd container to the controller and shows the banner.
            adController?.setBannerContainer(requireView().findViewById<FrameLayout>(R.id.bannerAd))?.showAd()
        }
    }

    /**
     * Cancels the pending pause task and pauses current playback so the new recording is not mixed
     * with a clip, then records the start time and sends asr.start with its JSON parameters.
     */
    private fun start() {
        // 首次需要取消之前的
        task?.cancel()
        playAudioService?.pause()
        startRecordingTime = System.currentTimeMillis()
        asr.send("asr.start", "{\"accept-audio-volume\": false}", null, 0, 0)
    }

    /**
     * Takes the duration before asr.stop. Recognition events may still arrive after this, so
     * playAnimalVoice runs only if an earlier asr.partial has already set resultText.
     */
    private fun stop() {
        // 发送停止事件 停止录音
        recordingDuration = System.currentTimeMillis() - startRecordingTime
        asr.send("asr.stop", null, null, 0, 0)
        if (resultText != null) {
            playAnimalVoice()
        }

    }

    /**
     * Recognizer callback; every event is logged, then handled by name, with params expected to be
     * JSON.
     */
    override fun onEvent(
        name: String?,
        params: String?,
        byteArray: ByteArray?,
        offset: Int,
        length: Int
    ) {
        eLog("name:$name,params:$params\n,\ndata:$byteArray,data:${byteArray}\n,offset:${offset}\n,length:$length")
        // Skips events without params, events after the view or its recognitionResult is gone, and
        // events while the fragment is detached, so the requireView calls below don't throw.
        if (params == null) return

        if (view?.findViewById<TextView>(R.id.recognitionResult) == null) return

        if (!isAdded) return

        // The JSONObject constructor throws JSONException for invalid JSON; that is not caught
        // here.
        val jsonObject = JSONObject(params)
        name?.let {
            when (it) {
                "asr.ready" -> {
                    // 引擎准备就绪，可以开始说话
                    dLog("准备就绪")
                    requireView().findViewById<TextView>(R.id.recognitionResult).text = "正在检测..."
                }
                "asr.begin" -> {
                    // 检测到用户的已经开始说话
                    dLog("检测到第一句话说话开始")
                }
                "asr.end" -> {
                    // 检测到用户的已经停止说话
                    dLog("检测到第一句话说话结束")
                }
                "asr.partial" -> {
                    // 临时识别结果
                    dLog("识别结果")
                    // Takes the first entry of results_recognition. A missing array or an empty
                    // one throws JSONException, which turns into null and an error message in the
                    // view.
                    val recognize = try {
                        jsonObject.getJSONArray("results_recognition")[0].toString().removeSuffix(",")
                    } catch (e: JSONException) {
                        null
                    }
                    // A second removeSuffix strips one more comma, so "hello,," ends up as
                    // "hello".
                    resultText = recognize?.removeSuffix(",")
                    if (recognize == null) {
                        requireView().findViewById<TextView>(R.id.recognitionResult).text = "出错了"
                    } else {
                        requireView().findViewById<TextView>(R.id.recognitionResult).text =
                            resultText
                    }
                }
                "asr.error" -> {
                    // 识别错误
                    dLog("识别出错的提示音")
                }
                "asr.finish" -> {
                    // 一句话识别结束
                    dLog(" 一句话识别结束（可能含有错误信息）")
                    // getInt throws when "error" is absent. The listed codes map to fixed
                    // messages; any other code leaves the text unchanged.
                    when (jsonObject.getInt("error")) {
                        1 -> requireView().findViewById<TextView>(R.id.recognitionResult).text =
                            "网络超时"


                        2 -> requireView().findViewById<TextView>(R.id.recognitionResult).text =
                            "网络连接失败"


                        3 -> requireView().findViewById<TextView>(R.id.recognitionResult).text =
                            "音频错误"


                        6 -> requireView().findViewById<TextView>(R.id.recognitionResult).text =
                            "超时"


                        7 -> requireView().findViewById<TextView>(R.id.recognitionResult).text =
                            "没有检测到你说话，请避开嘈杂的环境等"


                        9 -> requireView().findViewById<TextView>(R.id.recognitionResult).text =
                            "缺少权限"


                        else -> {}
                    }
                }
                "asr.exit" -> {
                    // 退出事件
                    dLog("识别结束，资源释放")
                }
                "asr.cancel" -> {
                    // 取消事件
                    dLog("取消本次识别")
                }
                else -> {}
            }
        }
    }


    /**
     * Which animal's phrases and clips are used.
     */
    private enum class AnimalType {
        cat,

        dog,
    }

    /**
     * A random clip is picked from the current animal's clips whose ids are in the duration list
     * for the recording's length, which must not be empty because of the modulo.
     */
    private fun playAnimalVoice() {
        // Buckets by recording length. Cat: 0–10000 ms is short (exactly 10000 matches first), up
        // to 20000 ms is middle, anything else is long; e.g. 12000 ms gives middle. Dog: 0–20000
        // ms is short, otherwise long.
        val rand = Random.nextInt(0, Int.MAX_VALUE)
        val resources = when (currentAnimal) {
            AnimalType.cat -> {
                val clips = if (recordingDuration in 0..10000) {
                    AnimalResources.shortCatAudioDuration
                } else if (recordingDuration in 10000..20000) {
                    AnimalResources.middleCatAudioDuration
                } else {
                    AnimalResources.longCatAudioDuration
                }
                // Keeps only the resources whose id appears as the first value of a pair in the
                // chosen bucket.
                AnimalResources.catResources.filter { bean -> clips.any { it.first == bean.id } }
            }

            AnimalType.dog -> {
                val clips = if (recordingDuration in 0..20000) {
                    AnimalResources.shortDogAudioDuration
                } else {
                    AnimalResources.longDogAudioDuration
                }
                AnimalResources.dogResources.filter { bean -> clips.any { it.first == bean.id } }
            }
        }
        playAudioService?.play(resources[rand % resources.size], true)
        // Timer runs tasks on its own background thread, so the pause is posted to the UI thread;
        // it is skipped if the activity is gone.
        val task = object : TimerTask() {
            override fun run() {
                this@TranslationFragment.activity?.runOnUiThread {
                    playAudioService?.pause()
                }
            }

        }
        // Stored so that the next start can cancel it.
        this.task = task
        // 播放时长与录音时长一致
        timer.schedule(task, recordingDuration)
    }

    /**
     * Maps text length to a clip and a repeat count, with 500 per character. Example: 10
     * characters give 5000; a clip whose second value is 2000 gives 5000/2000 = 2, while a clip at
     * 5000 or more gives 1. Cat length 15 falls into the short range because it is checked first.
     */
    @Deprecated("")
    private fun translationText(text: String): Pair<AnimalBean, Int>? {
        val length = text.length
        val duration = when (currentAnimal) {
            AnimalType.cat -> {
                val durations: Array<Pair<Int, Int>> = when (length) {
                    in 0..15 -> AnimalResources.shortCatAudioDuration
                    in 15..25 -> AnimalResources.middleCatAudioDuration
                    else -> AnimalResources.longCatAudioDuration
                }
                val rand = Random.nextInt(0, Int.MAX_VALUE)
                durations[rand % durations.size]
            }

            AnimalType.dog -> {
                val durations: Array<Pair<Int, Int>> = when (length) {
                    in 0..20 -> AnimalResources.shortDogAudioDuration
                    else -> AnimalResources.longDogAudioDuration
                }
                val rand = Random.nextInt(0, Int.MAX_VALUE)
                durations[rand % durations.size]
            }
        }
        return when (currentAnimal) {
            AnimalType.cat -> AnimalResources.catResources.firstOrNull { it.id == duration.first }
            AnimalType.dog -> AnimalResources.dogResources.firstOrNull { it.id == duration.first }
        }?.let {
            if (duration.second < length * 500) it to (length * 500) / duration.second else it to 1
        }
    }

    /**
     * The playback callbacks need no action in this fragment.
     */
    override fun onAudioPlay(animal: AnimalBean) {
    }

    override fun onAudioResume() {

    }

    override fun onAudioPause() {

    }

    override fun onAudioCompletion() {

    }

    /**
     * Cancels recognition and unregisters so no further events reach this fragment, and drops any
     * pending pause task before releasing the service.
     */
    override fun onDestroy() {
        super.onDestroy()
        asr.send("asr.cancel", "{}", null, 0, 0)
        asr.unregisterListener(this)
        timer.cancel()
        // This pairs with bindService in onCreate; unbinding does not deliver onServiceDisconnected.
        context?.unbindService(connection)
        // Uses the reference still held after unbinding to detach this fragment's callback.
        playAudioService?.removeCallBack(this)
    }

    /**
     * Only a PlayAudioBinder is accepted; its service is kept and this fragment registers for
     * playback callbacks.
     */
    private val connection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            if (service is PlayAudioBinder) {
                playAudioService = service.getService()
                playAudioService?.addCallback(this@TranslationFragment)
            }
        }

        // Removes the callback but keeps the service reference.
        override fun onServiceDisconnected(name: ComponentName?) {
            playAudioService?.removeCallBack(this@TranslationFragment)
        }
    }
}
