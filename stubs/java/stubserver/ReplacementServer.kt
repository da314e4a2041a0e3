package stubserver

import com.google.gson.GsonBuilder
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.utils.MD5Utils
import com.renlalio.baselibrary.utils.maputils.MapUtils
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.Random
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.sin

/** Replacement for the maker's app server (accounts, feedback, ad config, clips, OSS images), which can't be had here. */
object ReplacementServer {
    /** 只有这个包名有广告配置 */
    private const val APP = "com.tellenix.gouyufanyi"

    private class Account(val id: Long, var vip: Int, val mobile: String?, var password: String?, val openid: String?, val type: String?) {
        fun json() = json("id" to id, "vip" to vip, "mobile" to mobile, "openid" to openid, "type" to type)
    }

    private val accounts = mutableListOf<Account>()
    private val codes = mutableMapOf<String, String>()
    private var nextId = 1000L
    private val random = Random()
    private var server: HttpServer? = null
    private val gson = GsonBuilder().serializeNulls().create()

    /** 短信网关的发送记录，每条 "SMS to <phone>: <code>" */
    val smsLog: MutableList<String> = CopyOnWriteArrayList()

    /** 收到的意见反馈，每条是表单的全部字段 */
    val feedback: MutableList<Map<String, String>> = CopyOnWriteArrayList()

    /** OSS 存储的对象，键是 "<bucket>/<objectKey>" */
    val images: MutableMap<String, ByteArray> = ConcurrentHashMap()

    /**
     * Serves on 127.0.0.1 at the port of BaseConstant.baseUrl. A second call is a no-op; so is a call
     * from another class loader (another Robolectric sandbox) while the port is already served.
     */
    @Synchronized
    fun start() {
        if (server != null) return
        val http = try {
            HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), URI(BaseConstant.baseUrl).port), 0)
        } catch (e: BindException) {
            println("ReplacementServer: ${BaseConstant.baseUrl} is already served")
            return
        }
        http.createContext("/") { handle(it) }
        http.executor = Executors.newCachedThreadPool { Thread(it, "replacement-server").apply { isDaemon = true } }
        // the dispatcher thread inherits the daemon flag of the thread that starts the server
        thread(isDaemon = true) { http.start() }.join()
        server = http
    }

    /** 只供测试直接调用：服务器自己从不改 vip */
    @Synchronized
    fun setVip(userId: Long, vip: Int) {
        accounts.first { it.id == userId }.vip = vip
    }

    private fun handle(ex: HttpExchange) = try {
        val path = ex.requestURI.path
        val get = ex.requestMethod == "GET"
        val body = ex.requestBody.readBytes()
        val p = form(ex.requestURI.rawQuery) + form(if (ex.requestMethod == "POST") String(body) else null)
        when {
            get && path == "/ytkapplicaton/anSanrengouyufanyi" && p["name"] != APP -> reply(ex, 200, json("code" to 404, "msg" to "未知应用"))
            get && path == "/ytkapplicaton/anSanrengouyufanyi" -> {
                val config = javaClass.getResourceAsStream("/adconfig.json")!!.use { String(it.readBytes()) }
                reply(ex, 200, """{"code":200,"data":$config}""")
            }
            get && path.startsWith("/audio/") && path.length > 7 -> reply(ex, 200, wav(path.substring(7)), "audio/wav")
            get && path == "/wechat/access_token" -> reply(ex, 200, p["code"].let {
                if (it.isNullOrEmpty()) json("errcode" to 40029, "errmsg" to "invalid code")
                else json("openid" to "wx_" + MD5Utils.md5(it).take(16))
            })
            !get && path.startsWith("/user/") -> reply(ex, 200, account(path.substring(6), p))
            !get && path == "/manysmall/public/addvice" -> reply(ex, 200, addvice(p))
            ex.requestMethod == "PUT" && path.indexOf('/', 1) > 1 -> {
                images[path.substring(1)] = body
                ex.responseHeaders.add("ETag", "\"${md5Hex(body)}\"")
                ex.responseHeaders.add("x-oss-request-id", UUID.randomUUID().toString().replace("-", "").uppercase())
                reply(ex, 200, ByteArray(0))
            }
            // Serves every object as application/octet-stream, whereas OSS returns the
            // Content-Type given when the object was uploaded.
            get && images.containsKey(path.substring(1)) -> reply(ex, 200, images.getValue(path.substring(1)), "application/octet-stream")
            else -> reply(ex, 404, "Not Found")
        }
    } catch (e: Exception) {
        e.printStackTrace()
        runCatching { reply(ex, 500, e.toString()) }
    } finally {
        ex.close()
    }

    @Synchronized
    private fun account(action: String, p: Map<String, String>): String {
        val phone = p["phone"].orEmpty()
        val byPhone = accounts.find { phone.isNotEmpty() && it.mobile == phone }
        val byOpenid = accounts.find { it.openid != null && it.openid == p["openid"] && it.type == p["type"] }
        fun codeOk() = p["code"] != null && codes[phone] == p["code"] && codes.remove(phone) != null
        return when (action) {
            "code" -> {
                if (phone.isEmpty()) return json("ret" to 400, "msg" to "手机号不能为空")
                // 已注册的号码也发码（找回密码要用），但回 700
                val code = (1..6).joinToString("") { random.nextInt(10).toString() }
                codes[phone] = code
                "SMS to $phone: $code".let { println(it); smsLog.add(it) }
                if (byPhone != null) json("ret" to 700, "msg" to "号码已被注册") else json("ret" to 200, "msg" to "发送成功")
            }
            "register" -> when {
                phone.isEmpty() || p["password"].isNullOrEmpty() -> json("ret" to 400, "msg" to "手机号和密码不能为空")
                byPhone != null -> json("ret" to 700, "msg" to "号码已被注册")
                !codeOk() -> json("ret" to 400, "msg" to "验证码错误")
                else -> add(phone, p["password"], null, null).let { json("ret" to 200, "msg" to "注册成功") }
            }
            "password" -> when {
                byPhone == null -> json("ret" to 400, "msg" to "账号不存在")
                p["password"].isNullOrEmpty() -> json("ret" to 400, "msg" to "密码不能为空")
                !codeOk() -> json("ret" to 400, "msg" to "验证码错误")
                else -> json("ret" to 200, "msg" to "修改成功").also { byPhone.password = p["password"] }
            }
            "login" -> when {
                byPhone == null -> json("ret" to 400, "msg" to "账号不存在")
                byPhone.password != p["password"] -> json("ret" to 400, "msg" to "密码错误")
                else -> signedIn(byPhone)
            }
            "checkRegister" -> json("ret" to 200, "data" to if (byOpenid != null) "1" else "0")
            "thirdRegister" -> when {
                p["openid"].isNullOrEmpty() -> json("ret" to 400, "msg" to "openid不能为空")
                byOpenid != null -> json("ret" to 700, "msg" to "账号已注册")
                else -> add(null, null, p["openid"], p["type"]).let { json("ret" to 200, "msg" to "注册成功") }
            }
            "thirdLogin" -> if (byOpenid == null) json("ret" to 400, "msg" to "账号不存在") else signedIn(byOpenid)
            "writeOff" -> if (accounts.removeIf { it.id.toString() == p["id"] }) json("ret" to 200, "msg" to "注销成功")
            else json("ret" to 400, "msg" to "账号不存在")
            else -> json("ret" to 404, "msg" to "未知接口")
        }
    }

    private fun add(mobile: String?, password: String?, openid: String?, type: String?) =
        accounts.add(Account(nextId++, 0, mobile, password, openid, type))

    private fun signedIn(account: Account) = """{"ret":200,"msg":"登录成功","data":${account.json()}}"""

    /** 签名与 FeedBackActivity.setMapValues 相同 */
    private fun addvice(p: Map<String, String>): String {
        val signed = p.filterKeys { it in listOf("user_id", "content", "contact", "user_system", "user_package", "package_chn") }
        val sign = MD5Utils.md5(BaseConstant.TOKEN_VALUE + p[BaseConstant.TIMESTAMP] + BaseConstant.NONCE_VALUE +
                "public/addvice" + MapUtils.sortMapByValue(signed))
        return when {
            p[BaseConstant.TIMESTAMP] == null || p[BaseConstant.SIGNATURE] != sign -> json("code" to "401", "msg" to "签名错误")
            p["content"].isNullOrBlank() -> json("code" to "400", "msg" to "意见不可为空")
            else -> json("code" to "200", "msg" to "提交成功，感谢您的反馈").also { feedback.add(p) }
        }
    }

    /** 1 秒 16 位单声道 PCM，音高随 id 变化 */
    private fun wav(id: String): ByteArray {
        val rate = 16000
        val hz = 220 + Math.floorMod(id.hashCode(), 24) * 40
        val buf = ByteBuffer.allocate(44 + rate * 2).order(ByteOrder.LITTLE_ENDIAN)
        buf.put("RIFF".toByteArray()).putInt(36 + rate * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(rate * 2)
        for (i in 0 until rate) buf.putShort((sin(2 * PI * hz * i / rate) * 8000).toInt().toShort())
        return buf.array()
    }

    private fun md5Hex(bytes: ByteArray) =
        MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02X".format(it) }

    private fun form(text: String?): Map<String, String> =
        text.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "")
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun reply(ex: HttpExchange, status: Int, json: String) =
        reply(ex, status, json.toByteArray(), if (status == 200) "application/json; charset=utf-8" else "text/plain; charset=utf-8")

    private fun reply(ex: HttpExchange, status: Int, bytes: ByteArray, type: String? = null) {
        type?.let { ex.responseHeaders.set("Content-Type", it) }
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun json(vararg fields: Pair<String, Any?>): String = gson.toJson(mapOf(*fields))
}
