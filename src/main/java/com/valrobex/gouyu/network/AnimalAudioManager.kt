/*
 * Caches each animal's audio clip as a file in app storage and remembers its absolute path by
 * animal id in a private SharedPreferences file. getOrDownloadAnimal is the main entry: it reads
 * the saved path, cancels the download started by its previous call, then either hands back an
 * existing file or downloads through one shared OkHttpClient. Download results reach the caller on
 * BaseConstant.mainHandler. The call, preAnimal and runRequest fields are shared between calls and
 * track the single download that getOrDownloadAnimal currently owns.
 */
package com.valrobex.gouyu.network

import android.content.Context
import android.content.SharedPreferences
import com.renlalio.baselibrary.BaseConstant
import com.valrobex.gouyu.bean.AnimalBean
import java.io.File
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object AnimalAudioManager {
    /**
     * Preference file whose keys are animal ids as strings and whose values are absolute file
     * paths.
     */
    private const val SHARED_PREFERENCES_NAME = "animal_manager"
    private var okHttpClient: OkHttpClient = OkHttpClient()
    /**
     * Most recent download started by getOrDownloadAnimal, kept so the next call can cancel it.
     */
    private var call: Call? = null
    private var preAnimal: AnimalBean? = null
    /**
     * Animals whose download is in flight; OkHttp callback threads remove entries while callers
     * read it, so a copy-on-write list is used.
     */
    private val runRequest = CopyOnWriteArrayList<AnimalBean>()
    private fun getSharedPreference(context: Context): SharedPreferences {
        return context.getSharedPreferences(
            SHARED_PREFERENCES_NAME,
            Context.MODE_PRIVATE
        )
    }

    // Writes the downloaded audio to a local file and remembers its path under the animal id.
    private fun saveAnimalAudio(animal: AnimalBean, context: Context, response: Response): String? {
        // use closes the response even when the body is missing. An error status or a null body
        // returns null without writing a file or a preference.
        val bytes = response.use { if (it.isSuccessful) it.body?.bytes() else null } ?: return null
        // The file is named after the id only, so downloading the same animal again overwrites the
        // earlier file.
        val file = File(context.filesDir, animal.id.toString())
        file.writeBytes(bytes)
        getSharedPreference(context).edit().putString(animal.id.toString(), file.absolutePath).apply()
        return file.absolutePath
    }

    /**
     * Fire-and-forget download: failures are ignored, and the file and preference are written on
     * an OkHttp thread with no result reported.
     */
    fun putAnimalAudio(animal: AnimalBean, context: Context) {
        val request = Request.Builder().url(animal.url).get().build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
            }

            override fun onResponse(call: Call, response: Response) {
                saveAnimalAudio(animal, context, response)
            }
        })
    }

    /**
     * Returns the stored path or null without checking that the file still exists, unlike
     * getOrDownloadAnimal.
     */
    fun getAnimalAudio(
        animal: AnimalBean,
        context: Context
    ): String? {
        return getSharedPreference(context).getString(animal.id.toString(), null)
    }

    fun getOrDownloadAnimal(
        animal: AnimalBean,
        context: Context,
        onError: (() -> Unit)? = null,
        result: (String) -> Unit
    ) {
        val savedPath = getSharedPreference(context).getString(animal.id.toString(), null)
        // A cancelled call reports through onFailure with isCanceled true, so its onError is
        // skipped below.
        call?.cancel()
        runRequest.remove(preAnimal)
        // Downloads the audio and hands the local path, or a failure that is not a cancel, back on
        // the main thread.
        val download = {
            preAnimal = animal
            runRequest.add(animal)
            val request = Request.Builder().url(animal.url).get().build()
            val newCall = okHttpClient.newCall(request)
            call = newCall
            newCall.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    runRequest.remove(animal)
                    // Cancellation by a newer getOrDownloadAnimal call arrives here too and is
                    // swallowed by this check.
                    if (!call.isCanceled()) BaseConstant.mainHandler.post { onError?.invoke() }
                }

                override fun onResponse(call: Call, response: Response) {
                    val path = try {
                        saveAnimalAudio(animal, context, response)
                    } finally {
                        // Runs even if saving throws, so a failed write does not leave the animal
                        // marked as downloading.
                        runRequest.remove(animal)
                    }
                    BaseConstant.mainHandler.post { if (path != null) result(path) else onError?.invoke() }
                }
            })
        }
        // Saved path and file present: result runs at once on the caller's thread. Saved path but
        // file deleted, or nothing saved: a new download runs. Animal still listed in runRequest:
        // returns with neither callback.
        savedPath?.apply {
            if (animal in runRequest) return
            if (File(this).exists()) result(this) else {
                download()
            }
        } ?: download()

    }
}
