/*
 * Lets a user write feedback, attach up to two gallery images and post everything as a signed
 * form. Picking an image runs through the permission prompt, the gallery intent, onActivityResult,
 * uploadImage, zipImg and upload, which puts the file in object storage and stores its public
 * address in imageUrl1 or imageUrl2. submitFeedback later reads those two fields, builds the
 * signed map in setMapValues and posts it with OkHttp. The shared loadingDialog is shown when an
 * image upload starts and is dismissed on each exit path the upload reaches. Compressed copies are
 * written under cacheRootPath and cleared in onDestroy.
 */
package com.valrobex.gouyu.ui.activity

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher

import androidx.appcompat.app.AppCompatActivity

import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSS
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.baidu.speech.utils.LogUtil
import com.bumptech.glide.Glide
import com.gyf.immersionbar.ImmersionBar
import com.valrobex.gouyu.LifecycleCallbacks
import com.valrobex.gouyu.R
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.LoginBean
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.MD5Utils
import com.renlalio.baselibrary.utils.ToastUtils
import com.renlalio.baselibrary.utils.maputils.MapUtils
import com.renlalio.baselibrary.utils.permission.PermissionUtils
import com.renlalio.baselibrary.utils.toast

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.HashMap

import kotlinx.android.synthetic.main.activity_feed_back.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * Holds one feedback session: each image slot keeps at most one uploaded address, replaced
 * whenever that slot gets a new successful upload.
 */
class FeedBackActivity : AppCompatActivity() {

    /**
     * The request code tells onActivityResult which slot a picked image belongs to: 100 maps to
     * slot 1, 200 to slot 2, and any other code is ignored.
     */
    internal val REQUEST_CODE_GALLERY_1 = 100
    internal val REQUEST_CODE_GALLERY_2 = 200
    /**
     * An empty value means the slot has no uploaded image, so submitFeedback leaves img_one or
     * img_two out of the form; a parsed server response resets both to empty.
     */
    private var imageUrl1 = ""
    private var imageUrl2 = ""

    /**
     * Assigned in initView, so upload must not run before onCreate has called initView.
     */
    private lateinit var oss: OSS
    /**
     * The storage client uses the same base URL that submitFeedback posts to.
     */
    private var endpoint = BaseConstant.baseUrl

    private val credentialProvider: OSSCredentialProvider by lazy { OSSStsTokenCredentialProvider("YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET", "") }
    private val conf = ClientConfiguration()

    /**
     * Lazy because cacheDir needs the Activity's base context, which is not attached while fields
     * are being initialised; the first use is in initView.
     */
    private val cacheRootPath: String by lazy { "${cacheDir.absolutePath}${File.separator}upload" }
    /**
     * Shared by both decodes, in uploadImage and in zipImg, and configured once in initView.
     */
    private val options = BitmapFactory.Options()
    /**
     * Built with this Activity; the same instance is reused for every upload.
     */
    val loadingDialog = LoadingDialog(this@FeedBackActivity)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this)
            .statusBarColor(android.R.color.transparent)
            .statusBarDarkFont(true)
            .init()
        setContentView(R.layout.activity_feed_back)
        initView()
    }

    private fun initView() {
        // Not cancelable, so the dialog stays up until an upload callback or one of uploadImage's
        // early returns dismisses it.
        loadingDialog.setCancelable(false)
        loadingDialog.setTitleText("请稍后...")
        conf.connectionTimeout = 15 * 1000 // 连接超时，15秒
        conf.socketTimeout = 15 * 1000 // socket超时，15秒
        conf.maxConcurrentRequest = 5 // 最大并发请求数，5个
        conf.maxErrorRetry = 2 // 失败后最大重试次数，2次
        // Created only after conf is filled in, so the timeouts, concurrency limit and retry limit
        // apply to this client.
        oss = OSSClient(applicationContext, endpoint, credentialProvider, conf)

        // The directory has to exist before zipImg writes compressed copies into it.
        File(cacheRootPath).apply {
            if (!this.exists()) {
                this.mkdirs()
            }
        }
        options.inPreferredConfig = Bitmap.Config.ALPHA_8//设置位图颜色显示优化方式
        // The decoder rounds the sample size down to a power of two, so 10 acts as 8: a 4000x3000
        // photo decodes to about 500x375.
        options.inSampleSize = 10//设置缩放比例


        barBack.setOnClickListener { finish() }
        btn.setOnClickListener {
            submitFeedback()
        }

        image1.setOnClickListener {
            // showAd is cleared before the gallery opens; nothing in this class turns it back on.
            askPermission(arrayOf(Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
                LifecycleCallbacks.showAd = false
                gallery(REQUEST_CODE_GALLERY_1)
            }
        }
        image2.setOnClickListener {
            askPermission(arrayOf(Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
                LifecycleCallbacks.showAd = false
                gallery(REQUEST_CODE_GALLERY_2)
            }
        }
        body.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            override fun afterTextChanged(s: Editable?) {
                // The counter only reports the length: 12 typed characters show 12/255字.
                text_num_tip.text = "${s?.length}/255字"
            }

        })
    }

    internal fun gallery(code: Int) {
        // ACTION_PICK on the external images table returns a content URI in data.data, which
        // getRealFilePath resolves through the DATA column.
        var intentToPickPic = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(intentToPickPic, code)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick leaves the slot as it was; a result with no data gives a null uri,
        // which uploadImage rejects through getRealFilePath.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_GALLERY_1) {
                var uri = data?.data
                uploadImage(uri, 1)
            } else if (requestCode == REQUEST_CODE_GALLERY_2) {
                var uri = data?.data
                uploadImage(uri, 2)
            }
        }
    }

    /**
     *  imageUri 要上传的图片的uri路径
     * 执行上传逻辑
     */
    @Throws(IOException::class, JSONException::class)
    fun uploadImage(
        imageUri: Uri?,
        id: Int
    ) {
        // Shown before any checks run; each of the three early returns below dismisses it, and
        // otherwise the upload callbacks do.
        loadingDialog.show()
        var target = getRealFilePath(this, imageUri)
        if (target.isNullOrEmpty()) {
            toast("获取图片出错")
            loadingDialog.dismiss();
            return
        }
        if (!File(target).exists()) {
            toast("获取图片出错")
            loadingDialog.dismiss();
            return
        }
        // Checks that the file decodes as an image before it is previewed or uploaded; a null
        // result means it could not be decoded.
        var bitmap = BitmapFactory.decodeFile(target, options)
        if (bitmap == null) {
            toast("获取图片出错")
            loadingDialog.dismiss();
            return
        }

        // The preview loads from the original URI, not from any compressed copy; any id other than
        // 1 goes to image2.
        if (id == 1) {
            Glide.with(this).load(imageUri).into(image1)
        } else {
            Glide.with(this).load(imageUri).into(image2)
        }

        // The preview is set before the upload result is known; if the upload fails, the slot's
        // address keeps its previous value.
        zipImg(target, id)
    }


    /**
     *
     *    阿里云上传照片逻辑
     */
    internal fun upload(path: String, id: Int) {
        // 构造上传请求。
        val objectKey: String = getAliObjectKey(path)
        // The arguments are the bucket name, the generated key and the local file path, which is
        // either the picked file or its compressed copy.
        val put = PutObjectRequest("feedback-img-public", objectKey, path)
        put.setProgressCallback { request, currentSize, totalSize -> }
        // asyncPutObject returns at once, and the result arrives later in one of the two callbacks
        // below.
        oss.asyncPutObject(put, object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
            override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult) {
                // The OSS completion callback is not on the main thread. UI changes and the
                // imageUrl fields are set through runOnUiThread, so submitFeedback reads them on the UI
                // thread.
                runOnUiThread {
                    toast("上传成功")
                    // The stored address is the bucket's public host followed by objectKey, so it
                    // depends on getAliObjectKey's year/month/millis.suffix layout.
                    if (id == 1) {
                        imageUrl1 = "https://feedback-img-public.oss-cn-shenzhen.aliyuncs.com/$objectKey"
                        LogUtil.e("---------------------$imageUrl1")
                    } else {
                        imageUrl2 = "https://feedback-img-public.oss-cn-shenzhen.aliyuncs.com/$objectKey"
                        LogUtil.e("---------------------$imageUrl2")
                    }
                    loadingDialog.dismiss()
                }
            }

            override fun onFailure(
                request: PutObjectRequest?,
                clientException: ClientException?,
                serviceException: ServiceException?
            ) {
                // 请求异常。
                runOnUiThread {
                    // On failure the slot's address is not touched, so a previously uploaded image
                    // for that slot is still sent.
                    loadingDialog.dismiss()
                    toast("上传失败")
                }
                // This logging runs on the callback thread, outside runOnUiThread; either
                // exception may be null, and ?. then logs the text null for the missing details.
                clientException?.printStackTrace()
                LogUtil.e("OSS  ErrorCode:" + serviceException?.errorCode)
                LogUtil.e("OSS  RequestId:" + serviceException?.requestId)
                LogUtil.e("OSS  HostId:" + serviceException?.hostId)
                LogUtil.e("OSS  RawMessage:" + serviceException?.rawMessage)
            }
        })


    }

    private fun zipImg(target: String, id: Int) {

        var file = File(target)

        // Files under 307,200 bytes (300 KB) are uploaded unchanged, so a 250 KB photo skips
        // compression; larger files are re-encoded first.
        if (file.length() < 1024 * 300) {
            upload(target, id)
            return
        }

        // 按 options 缩放后写入缓存目录再上传
        GlobalScope.launch {
            // A null decode ends the coroutine without uploading.
            val bitmap = BitmapFactory.decodeFile(target, options) ?: return@launch
            // The copy keeps the original file name, so picking the same file again overwrites the
            // earlier copy in the cache directory.
            val zipFile = File(cacheRootPath, file.name)
            zipFile.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
            upload(zipFile.absolutePath, id)
        }
    }


    /**
     * A null uri gives null. A missing scheme or the file scheme gives the URI's path. The content
     * scheme gives the DATA column of the first row of a query. Any other scheme, an empty cursor
     * or a missing column also gives null. The cursor is closed once it has been read.
     */
    private fun getRealFilePath(context: Context, uri: Uri?): String? {
        if (null == uri) return null
        val scheme: String? = uri.scheme
        var data: String? = null
        if (scheme == null)
            data = uri.path
        else if (ContentResolver.SCHEME_FILE == scheme) {
            data = uri.path
        } else if (ContentResolver.SCHEME_CONTENT == scheme) {
            val cursor: Cursor? =
                context.contentResolver.query(uri, arrayOf(MediaStore.Images.ImageColumns.DATA), null, null, null)
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    var index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
                    if (index > -1) {
                        data = cursor.getString(index)
                    }
                }
                cursor.close()
            }
        }
        return data
    }

    /**
     * 生成阿里云端的存储的key
     *
     * @param filename 要上传的本地文件路径
     * 例：aliyuncs.com/2020/07/12312448244.jpg
     */
    private fun getAliObjectKey(filename: String): String {

        // The key has the form yyyy/MM/<millis>.<suffix>, with the month folder taken from the
        // same millisecond time that names the file.
        val objectKey = StringBuilder()

        val time = System.currentTimeMillis()

        val dateFormat = SimpleDateFormat("yyyy/MM")
        val date = dateFormat.format(time)
        objectKey.append(date).append(File.separator)

        //文件名含后缀
        var fileNameWithSuffix = filename.substring(filename.lastIndexOf(File.separator) + 1)
        //后缀
        var suffix = fileNameWithSuffix.substring(fileNameWithSuffix.lastIndexOf(".") + 1)
        objectKey.append(time).append(".").append(suffix)
        return objectKey.toString()
    }


    private fun askPermission(
        permission: Array<String>,
        method: () -> Unit
    ) {
        // Passes the rationale text, the permissions and the callback through to PermissionUtils,
        // which decides when method runs.
        PermissionUtils.askPermission(
            this@FeedBackActivity, "我们将向您获取存储权限，该权限将用来获取手机本地图片", permission, method
        )

    }

    private fun submitFeedback() {
        val suggest = body.text
        // Only a completely empty text is rejected; a text of spaces is sent.
        if (suggest.isEmpty()) {
            ToastUtils.getInstance(this@FeedBackActivity).showShortToast("意见不可为空")
            return
        }
        val loginBean = LoginBean.liveData.value
        var id = loginBean?.id
        // With no logged-in user, or an id of 0, the form is sent with user_id 111.
        if (id==null||id==0L){
            id =111
        }
        //参与加密的params
        val userInfo = HashMap<String, String>()
        userInfo["user_id"] = id.toString()
        userInfo["content"] = body.text.toString()
        // The two fields are joined with --, so if both are empty the contact is just --.
        userInfo["contact"] = qq.text.toString() + "--" + email.text.toString()
        userInfo["user_system"] = "1"
        userInfo["user_package"] = BaseConstant.packageName
        userInfo["package_chn"] = "三人猫狗语翻译交流器"

        //不参与加密的params

        val imageParams = HashMap<String, String>()
        // Only slots that hold an address are added, and these fields are kept out of the
        // signature.
        if (imageUrl1 != "") {
            imageParams["img_one"] = imageUrl1
        }
        if (imageUrl2 != "") {
            imageParams["img_two"] = imageUrl2
        }

        // The result holds the timestamp, the signature, every userInfo field and any image
        // fields, all added to the form below.
        val values = setMapValues(userInfo, imageParams)

        // 创建OkHttpClient对象
        val client = OkHttpClient()

        // 创建Request对象，并添加Form表单参数
        val requestBody = FormBody.Builder().apply {
            for ((key, value) in values) {

                add(key, value)
            }
        }.build()

        // The signature string built in setMapValues includes the tail public/addvice of this
        // path.
        val request = Request.Builder().url(BaseConstant.baseUrl + "/manysmall/public/addvice").post(requestBody).build()


        // OkHttp runs these callbacks on its own threads, so every view change and toast goes
        // through runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {

                    ToastUtils.getInstance(this@FeedBackActivity).showShortToast("无法连接服务器，请稍后重试")
                }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // A missing code or msg makes getString throw JSONException, which the catch
                    // below reports as a server error.
                    val responseText = response.body?.string()
                    if (!responseText.isNullOrEmpty()) {
                        val jsonObject = JSONObject(responseText)
                        var code = jsonObject.getString("code")
                        var msg = jsonObject.getString("msg")

                        // Any response that parses, whatever its code, clears the form and both
                        // slots and shows the server's msg, so a later submission does not resend
                        // old images.
                        runOnUiThread {

                            body.text.clear()
                            qq.text.clear()
                            email.text.clear()
                            imageUrl1 = ""
                            imageUrl2 = ""
                            image1.setImageResource(R.drawable.ic_feedback_image_add)
                            image2.setImageResource(R.drawable.ic_feedback_image_add)

                            ToastUtils.getInstance(this@FeedBackActivity).showShortToast(msg)
                        }


                    } else {
                        runOnUiThread {
                            ToastUtils.getInstance(this@FeedBackActivity).showShortToast("连接服务器出错")
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    runOnUiThread {
                        ToastUtils.getInstance(this@FeedBackActivity).showShortToast("连接服务器出错")
                    }
                }


            }
        })
    }

    /**
     * Builds the signed form: only userInfo goes into the signature, while unsignedParams (the image URLs)
     * is sent unsigned. The timestamp is in seconds, e.g. 1234567890123 ms / 1000 = 1234567890.
     */
    private fun setMapValues(userInfo: Map<String, String>, unsignedParams: Map<String, String>): MutableMap<String, String> {
        val timestamp = System.currentTimeMillis() / 1000
        val builder = StringBuilder()
        // 签名规则
        builder.append(BaseConstant.TOKEN_VALUE)
            .append(timestamp)
            .append(BaseConstant.NONCE_VALUE)
            .append("public/addvice")
            .append(MapUtils.sortMapByValue(userInfo))
        // The timestamp sent in the form is the same value hashed here; changing a signed field,
        // the order the map utility gives or the path text changes this digest.
        val sign: String = MD5Utils.md5(builder.toString())
        val copyMapData = HashMap<String, String>()
        copyMapData[BaseConstant.TIMESTAMP] = timestamp.toString()
        copyMapData[BaseConstant.SIGNATURE] = sign
        // putAll overwrites equal keys, so userInfo and then unsignedParams win over the timestamp and
        // signature entries if they ever share a key.
        copyMapData.putAll(userInfo)
        copyMapData.putAll(unsignedParams)
        return copyMapData
    }

    override fun onDestroy() {
        // Cleanup runs in a coroutine not tied to this Activity, so it keeps running after
        // super.onDestroy; a missing or empty directory is skipped.
        GlobalScope.launch {
            var dirs = File(cacheRootPath)
            var deleteDir = dirs.listFiles()
            if (deleteDir != null && deleteDir.isNotEmpty()) {
                deleteFile(dirs)
            }
        }
        super.onDestroy()
    }

    /**
     * 删除缓存文件夹和其下面的所有文件文件及文件夹
     */
    private fun deleteFile(file: File) {

        // Files are deleted directly, and for a directory the method recurses into its children;
        // listFiles returns null for a path it cannot list, and that path is skipped.
        if (file.isFile) {
            file.delete()
        } else {
            val childFiles = file.listFiles()
            if (null != childFiles) {
                for (childFile in childFiles) {
                    deleteFile(childFile)
                }
            }
        }
    }



    /**
     * Models a response with code, msg and a nested data.img_url; Data is an inner class, so each
     * Data instance belongs to an UpImageBean instance.
     */
    class UpImageBean {
        var code: String? = null
        var msg: String? = null
        var data: Data? = null

        inner class Data {
            var img_url: String? = null
        }
    }
}
