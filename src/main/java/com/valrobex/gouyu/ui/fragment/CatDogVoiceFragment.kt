/*
 * Shows a two-column grid of cat or dog clips, chosen by the fragment argument, with a banner ad
 * and an extra ad view given to the adapter. Tapping a clip does not play it here; the clip is
 * passed to chooseAudioAction. The fragment binds to PlayAudioService itself and reflects playback
 * state on the selected row's image through the IPlayAudioCallback methods. Use newInstance so the
 * animal argument is set before the lazy property reads it.
 */
package com.valrobex.gouyu.ui.fragment

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valrobex.adlibrary.manager.AdController
import com.valrobex.adlibrary.util.AdConstants
import com.valrobex.gouyu.AnimalResources
import com.valrobex.gouyu.R
import com.valrobex.gouyu.adapter.CatDogAdapter
import com.valrobex.gouyu.bean.AnimalBean
import com.valrobex.gouyu.service.IPlayAudioCallback
import com.valrobex.gouyu.service.PlayAudioBinder
import com.valrobex.gouyu.service.PlayAudioService
import com.renlalio.baselibrary.utils.dLog

class CatDogVoiceFragment : ChooseAudioFragment(), IPlayAudioCallback {
    private var adController: AdController? = null
    private var playAudioService: PlayAudioService? = null
    /**
     * Enum valueOf throws for an unknown name, so a bad or missing argument falls back to dog.
     */
    private val animal: Animal by lazy {
        try {
            Animal.valueOf(arguments?.getString(ANIMAL_KEY) ?: Animal.dog.name)
        } catch (e: Exception) {
            Animal.dog
        }
    }
    private val animalAdapter by lazy {
        val voices = when (animal) {
            Animal.cat -> AnimalResources.catResources
            Animal.dog -> AnimalResources.dogResources

        }
        // Also stored in catDogAdapter for the playback callbacks, which see null until
        // onViewCreated first touches animalAdapter.
        CatDogAdapter(voices.toList()).apply {
            catDogAdapter = this
        }
    }
    private var catDogAdapter: CatDogAdapter? = null
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            if (binder is PlayAudioBinder) {
                playAudioService = binder.service
                playAudioService?.addCallback(this@CatDogVoiceFragment)

            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            playAudioService?.removeCallBack(this@CatDogVoiceFragment)
        }
    }
    /**
     * Decremented on each completion; the first completion takes it to 0 and pauses, and later
     * completions keep it at or below 0, so every later completion pauses too.
     */
    private var playCount = 1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.apply {
            // The ad placement follows the animal shown.
            adController = AdController(this, if (animal == Animal.cat) AdConstants.cat_page else AdConstants.dog_page)
        }
        context?.apply {
            bindService(
                Intent(this, PlayAudioService::class.java),
                connection,
                Context.BIND_AUTO_CREATE
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_cat_dog_voice, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.animalTitle).text = animal.title
        requireView().findViewById<RecyclerView>(R.id.animalRecycler).apply {
            // Two columns per row.
            layoutManager = GridLayoutManager(this@CatDogVoiceFragment.context, 2)
        }.adapter = animalAdapter
        animalAdapter.apply {
            itemClickListener = { _: View, bean: AnimalBean ->
                dLog(bean.name)
                chooseAudioAction?.invoke(bean, 1)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        context?.apply {
            adController?.run {
                // Runs on every resume, building a fresh FrameLayout that becomes both the
                // adapter's adView and the second ad container.
                setBannerContainer(requireView().findViewById(R.id.bannerAd)).run {
                    val frameLayout = FrameLayout(this@apply)
                    animalAdapter.adView = frameLayout
                    setContainer(frameLayout).showAd()
                }
            }
        }
        // Any clip still playing is paused whenever this fragment comes back to the foreground.
        playAudioService?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        context?.apply {
            unbindService(
                connection
            )
        }
        // The service reference is still held after unbinding, so the listener can still be
        // removed.
        playAudioService?.removeCallBack(this)
    }

    override fun onAudioPlay(animal: AnimalBean) {
        // Nothing to update while the adapter or the clicked row's view does not exist.
        catDogAdapter?.getImageViews()?.isSelected = false
    }

    override fun onAudioResume() {
        // Marks the clicked row's image as playing; onAudioPause clears it again.
        catDogAdapter?.getImageViews()?.isSelected = true

    }

    override fun onAudioPause() {
        catDogAdapter?.getImageViews()?.isSelected = false

    }

    override fun onAudioCompletion() {
        if (--playCount <= 0) playAudioService?.pause()
    }

    companion object {
        private const val ANIMAL_KEY = "animal_key"

        /**
         * Stores the enum name, which the lazy animal property turns back into an Animal.
         */
        @JvmStatic
        fun newInstance(animal: Animal) =
            CatDogVoiceFragment().apply {
                arguments = Bundle().apply {
                    putString(ANIMAL_KEY, animal.name)
                }
            }
    }
}
