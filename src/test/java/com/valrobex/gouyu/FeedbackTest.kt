/*
 * Drives the feedback screen end to end under Robolectric. The helpers write real PNG files,
 * answer the gallery pick the screen asks for, and set the all-files-access app op that the setup
 * grants before each test. The first test checks that empty text is refused and that the counter
 * updates. It then picks two images and waits for each upload to finish. Finally it posts the
 * form, reads back what the replacement server recorded and matches each image URL to a stored
 * object. The other tests cover picks that cannot be decoded, a cancelled pick, a signed-in post
 * without images, and the settings page round trip when the app op is refused.
 */
package com.valrobex.gouyu

import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import com.renlalio.baselibrary.bean.LoginBean
import com.valrobex.gouyu.ui.activity.FeedBackActivity
import kotlinx.android.synthetic.main.activity_feed_back.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import stubserver.ReplacementServer
import java.io.File
import java.util.Random

/** FeedBackActivity: empty text refused, the counter, all-files access, two gallery images uploaded to OSS, the signed form posted. */
class FeedbackTest : AppTest() {
    /** A noise PNG (it hardly compresses) of [side]² pixels in the app's files dir. */
    private fun png(name: String, side: Int): Uri {
        // Seeding with the side gives each size the same pixels on every run, while random colours
        // keep PNG compression from shrinking the file. This puts the 400 px file above 300 KiB
        // and the 200 px file below it.
        val random = Random(side.toLong())
        // Setting the top byte to 0xFF makes every ARGB_8888 pixel fully opaque; only the colour
        // bytes stay random.
        val bitmap = Bitmap.createBitmap(IntArray(side * side) { random.nextInt() or (0xFF shl 24) }, side, side, Bitmap.Config.ARGB_8888)
        val file = File(app.filesDir, name)
        // PNG is lossless, so the quality of 100 has no effect. `use` closes the stream, so the
        // file is complete before its size is read.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    /** Taps an image slot and answers the gallery with [uri]. */
    private fun pick(activity: FeedBackActivity, slot: ImageView, uri: Uri) {
        slot.performClick()
        // The click must have started an activity for a result; the action check fails if the slot
        // opened anything other than a gallery pick.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, request.intent.action)
        // Handing the same intent back routes the result to the activity as if the gallery had
        // returned, with the chosen URI as data.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** All-files access is an app op, switched on its settings page. */
    private fun allFilesAccess(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode("android:manage_external_storage", app.applicationInfo.uid, app.packageName, mode)

    /** The device has its shared storage, and the app all-files access. */
    @Before
    fun grantAllFilesAccess() {
        // Registering an external dir makes shared storage present; with the op also allowed, a
        // slot tap goes straight to the gallery.
        ShadowEnvironment.addExternalDir("sdcard")
        allFilesAccess(AppOpsManager.MODE_ALLOWED)
    }

    /**
     * A slot still shows the add icon while its drawable comes from that resource. A picked image
     * replaces it, and a successful post puts it back.
     */
    private fun isAddIcon(view: ImageView) = shadowOf(view.drawable).createdFromResId == R.drawable.ic_feedback_image_add

    @Test
    fun feedbackWithTwoImagesIsPosted() {
        val activity = launch(FeedBackActivity::class.java)
        // Submitting before any text is typed must only raise the refusal toast.
        activity.btn.performClick()
        assertEquals("意见不可为空", lastToast())
        activity.body.setText("我家的狗总是对着门叫")
        // The counter reads length/255; the sentence typed is 10 characters, so it shows 10/255.
        assertEquals("10/255字", activity.text_num_tip.text.toString())

        val small = png("small.png", 200)
        val big = png("big.png", 400)
        // Guards the test's premise: one file is under 300 KiB and one over, so the two images
        // take different upload paths, checked after posting.
        assertTrue(File(small.path!!).length() < 300 * 1024 && File(big.path!!).length() > 300 * 1024)
        // Snapshot of the stored keys, so the later count includes only this test's uploads.
        val before = ReplacementServer.images.keys.toSet()
        for ((slot, uri) in listOf(activity.image1 to small, activity.image2 to big)) {
            // Clearing toasts keeps the first upload's success toast from satisfying the wait for
            // the second.
            ShadowToast.reset()
            pick(activity, slot, uri)
            // Glide clears the slot at once and shows the picture when it has decoded it
            waitFor { lastToast() == "上传成功" && !ShadowDialog.getLatestDialog().isShowing && slot.drawable != null }
        }
        assertEquals(listOf(false, false), listOf(activity.image1, activity.image2).map { isAddIcon(it) })
        // Two new keys means each pick uploaded exactly one object.
        assertEquals(2, (ReplacementServer.images.keys - before).size)

        // The index the next recorded form will take, read before submitting.
        val posted = ReplacementServer.feedback.size
        activity.qq.setText("123456")
        activity.email.setText("dog@mail.example")
        activity.btn.performClick()
        waitFor { lastToast() == "提交成功，感谢您的反馈" }
        val form = ReplacementServer.feedback[posted]
        // The contact joins the two contact fields with "--", and user_id is expected as 111 here,
        // unlike the signed-in id in the next test.
        assertEquals(listOf("我家的狗总是对着门叫", "123456--dog@mail.example", "111"), listOf(form["content"], form["contact"], form["user_id"]))
        // each URL names a stored object: the small file as it is, the big one recompressed to JPEG
        val (one, two) = listOf("img_one", "img_two").map {
            // Strips the public URL prefix and prepends the bucket name, giving the key the server
            // stored the upload under; getValue fails the test if no such object exists.
            ReplacementServer.images.getValue("feedback-img-public/" + form[it]!!.removePrefix("https://feedback-img-public.oss-cn-shenzhen.aliyuncs.com/"))
        }
        assertTrue(one.contentEquals(File(small.path!!).readBytes()))
        // 0xFF 0xD8 is the JPEG start-of-image marker, and the recompressed size is back under 300
        // KiB.
        assertTrue(two.size < 300 * 1024 && two[0] == 0xFF.toByte() && two[1] == 0xD8.toByte())
        // A successful post clears all three text fields and resets both slots.
        assertEquals(listOf("", "", ""), listOf(activity.body, activity.qq, activity.email).map { it.text.toString() })
        assertEquals(listOf(true, true), listOf(activity.image1, activity.image2).map { isAddIcon(it) })
    }

    @Test
    fun unreadablePicksAndSignedInUser() {
        val activity = launch(FeedBackActivity::class.java)
        // A file with a .png name but text content, so it exists yet cannot be decoded.
        val text = File(app.filesDir, "note.png").apply { writeText("not an image") }
        // First a path that does not exist, then the undecodable file; both must end in the same
        // error toast.
        for (uri in listOf(Uri.fromFile(File(app.filesDir, "missing.png")), Uri.fromFile(text))) {
            ShadowToast.reset()
            pick(activity, activity.image1, uri)
            waitFor { lastToast() == "获取图片出错" }
        }
        // a cancelled pick does nothing
        ShadowToast.reset()
        activity.image2.performClick()
        // RESULT_CANCELED with null data mimics backing out of the gallery.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        waitFor { true }
        assertEquals(null, lastToast())

        // signed in, without images: the user's id is sent and no image field
        LoginBean.updateUserInfo("""{"id":6602,"vip":0}""")
        val posted = ReplacementServer.feedback.size
        activity.body.setText("猫")
        activity.btn.performClick()
        waitFor { ReplacementServer.feedback.size > posted }
        val form = ReplacementServer.feedback[posted]
        // With no contact fields filled, the contact is just the "--" separator, and the image
        // fields are absent rather than empty.
        assertEquals(listOf("6602", "--", null, null), listOf(form["user_id"], form["contact"], form["img_one"], form["img_two"]))
    }

    @Test
    fun allFilesAccessIsAskedOnItsSettingsPage() {
        // MODE_ERRORED denies the op, so tapping a slot shows a dialog instead of the gallery.
        allFilesAccess(AppOpsManager.MODE_ERRORED)
        val activity = launch(FeedBackActivity::class.java)
        activity.image1.performClick()
        // Confirming the dialog must open the system page for this app's all-files access.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirmBtn).performClick()
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.intent.action)
        // The op is allowed before the settings page returns, as if it was switched on there. The
        // cancelled result code does not matter: the screen goes on to the gallery pick.
        allFilesAccess(AppOpsManager.MODE_ALLOWED)
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }
}
