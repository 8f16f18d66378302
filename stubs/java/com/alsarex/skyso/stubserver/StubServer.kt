// Stand-in for the app's API back end, which cannot be had: a small HTTP server on 127.0.0.1 that the
// app reaches through the JVM proxy setting (http.proxyHost/http.proxyPort), so the app's URLs stay as
// they are. It keeps users, email codes, nodes, notices and coupons in memory (seeded from stubs/data),
// checks each request's token the way utils.networkHelper makes it and its _t against its own clock
// (701 when off), and encrypts answers the way the app decrypts them: Base64 of AES/ECB/PKCS5Padding
// with the request's 16-character token as key, then URL-encoded.
package com.alsarex.skyso.stubserver

import com.alsarex.skyso.utils.networkHelper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.Collections
import java.util.TreeMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs
import kotlin.random.Random

class StubServer private constructor(private val dataDir: File) {
    private class Refusal(val code: Int, msg: String) : Exception(msg)

    inner class User(val uid: String, var email: String, var password: String) {
        /** Sent to the app as "password"; the tunnel pin is derived from it. */
        val key = (1..16).map { "0123456789abcdef"[Random.nextInt(16)] }.joinToString("")
        val platforms = JSONObject()
        val packages = mutableListOf<JSONObject>()
        val coupons = JSONArray(this@StubServer.coupons.getJSONArray("welcome").toString())
        val readNotices = mutableSetOf<String>()
        val rewarded = mutableSetOf<String>()
        fun json(): JSONObject = JSONObject().put("uid", uid).put("email", email).put("password", key)
    }

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private fun read(name: String) = File(dataDir, name).readText()
    val config = JSONObject(read("config.json"))
    val version = JSONObject(read("version.json"))
    val notices = JSONArray(read("notices.json"))
    private val nodeData = JSONObject(read("nodes.json"))
    private val nodes = nodeData.getJSONArray("nodes")
    private val coupons = JSONObject(read("coupons.json"))
    private val users = LinkedHashMap<String, User>()
    private val codes = HashMap<String, String>()
    private var nextId = 10001
    private val salt: String = captureSalt()

    /** Seconds this server's clock runs ahead of the machine's. */
    @Volatile var skew = 0L
    /** Hosts this server answers for; any other host gets 502 as from a proxy (api.beta/gamma are the app's fallbacks). */
    val hosts = Collections.synchronizedSet(mutableSetOf("api.alpha.example", "android.alpha.example", "www.alpha.example", "www.timesync.example"))
    /** Every request that reached an endpoint: path and parameters (safe to read while requests arrive). */
    val log: MutableList<Pair<String, Map<String, String>>> = CopyOnWriteArrayList()
    val port: Int get() = http.address.port
    fun now() = System.currentTimeMillis() / 1000 + skew

    /** The last code sent by email to this address (the server is the mailbox). */
    @Synchronized fun lastCode(email: String): String? = codes[email]

    /** Adds an email user (with the trial package) and returns it. */
    @Synchronized fun addUser(email: String, password: String): User = newUser(email, password)

    @Synchronized fun user(uid: String): User? = users[uid]

    /** Sets the expiry (Unix seconds) of every package the user holds. */
    @Synchronized fun setPackageExpire(uid: String, expire: Long) {
        users.getValue(uid).packages.forEach { it.put("package_expire", expire) }
    }

    /** Points a node at a running ss-server. */
    @Synchronized fun setNode(id: String, port: Int, password: String, host: String = "127.0.0.1") {
        node(id).put("port", port).put("password", password).put("enhost", host)
    }

    fun stop() = http.stop(0)

    private fun node(id: String) = (0 until nodes.length()).map { nodes.getJSONObject(it) }.first { it.getString("id") == id }

    private fun newUser(email: String?, password: String): User {
        val uid = (nextId++).toString()
        // A user with no email gets a placeholder address that both main screens recognise as unbound.
        val user = User(uid, email ?: "$uid@accounts.example.nomail.example", password)
        val trial = nodeData.getJSONObject("trial")
        user.packages.add(JSONObject().put("id", "p$uid").put("node", trial.getString("node"))
            .put("package_expire", now() + trial.getLong("days") * 86400)
            .put("class_short_name", trial.getString("class_short_name")).put("haspunish", 0))
        users[uid] = user
        return user
    }

    private fun captureSalt(): String {
        var s = ""
        networkHelper.getInstance().getParsWithToken(object : JSONObject() {
            override fun put(name: String, value: Any?): JSONObject {
                if (name == "salt") s = value as String
                return super.put(name, value)
            }
        })
        return s
    }

    /** The token as networkHelper makes it: sorted parameters plus its salt, URL-encoded, MD5 hex chars 5..20. */
    private fun token(params: Map<String, String>): String {
        val sorted = TreeMap(params - "token" + ("salt" to salt))
        val p = sorted.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") }
        val hex = MessageDigest.getInstance("MD5").digest(p.toByteArray()).joinToString("") { "%02x".format(it) }
        return hex.substring(5, 21)
    }

    private fun encrypt(text: String, key: String): String {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.toByteArray(), "AES"))
        return URLEncoder.encode(Base64.getEncoder().encodeToString(cipher.doFinal(text.toByteArray())), "UTF-8")
    }

    private fun handle(ex: HttpExchange) {
        val query = ex.requestURI.rawQuery ?: ""
        val params = query.split("&").filter { it.isNotEmpty() }.associate {
            val kv = it.split("=", limit = 2)
            kv[0] to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
        }
        val path = ex.requestURI.path
        val served = (ex.requestURI.host ?: ex.requestHeaders.getFirst("Host")?.substringBefore(":")) in hosts
        if (served) log.add(path to params)
        val (status, body) = if (served) synchronized(this) { answer(path, params) } else 502 to "unknown host"
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
        ex.responseHeaders.add("Connection", "close")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun ok(data: Any? = null) = JSONObject().put("code", 200).put("msg", "ok").apply { if (data != null) put("data", data) }
    private fun stale(p: Map<String, String>) = p["_t"]?.let { abs((it.toLongOrNull() ?: 0) - now()) > 120 } ?: false
    private val staleAnswer = JSONObject().put("code", 701).put("msg", "时间戳错误")

    private fun answer(path: String, p: Map<String, String>): Pair<Int, String> {
        when (path) {
            "/timestamp" -> return 200 to ok(now()).toString()
            "/untoken/iosconfig" -> return 200 to (if (stale(p)) staleAnswer else ok(config)).toString()
            "/untoken/version" -> return 200 to ok(if (newer(version.getString("version"), p["version"] ?: "0")) version
                else JSONObject().put("notice", false)).toString()
            "/android/noticelist" -> {
                users[p["uid"]]?.readNotices?.addAll((0 until notices.length()).map { notices.getJSONObject(it).getString("id") })
                return 200 to (0 until notices.length()).joinToString("", "<html><body>", "</body></html>") {
                    "<p>" + notices.getJSONObject(it).getString("title") + "</p>"
                }
            }
        }
        val token = p["token"]
        if (token == null || token.length != 16) return 400 to "missing token"
        val json = try {
            if (token != token(p)) throw Refusal(403, "签名错误")
            if (stale(p) || p["_t"] == null) staleAnswer else signed(path, p)
        } catch (r: Refusal) {
            JSONObject().put("code", r.code).put("msg", r.message)
        } ?: return 404 to "not found"
        return 200 to encrypt(json.toString(), token)
    }

    private fun newer(a: String, b: String): Boolean {
        val x = a.split(".").map { it.toIntOrNull() ?: 0 }
        val y = b.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) if (x.getOrElse(i) { 0 } != y.getOrElse(i) { 0 }) return x.getOrElse(i) { 0 } > y.getOrElse(i) { 0 }
        return false
    }

    private fun need(p: Map<String, String>, key: String) = p[key]?.takeIf { it.isNotEmpty() } ?: throw Refusal(400, "缺少参数 $key")
    private fun user(p: Map<String, String>) = users[p["uid"]] ?: throw Refusal(404, "用户不存在")
    private fun byEmail(email: String) = users.values.firstOrNull { it.email.equals(email, true) }

    private fun sendCode(email: String) {
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw Refusal(400, "邮箱格式不正确")
        if (byEmail(email) != null) throw Refusal(400, "该邮箱已注册")
        val code = (1000 + Random.nextInt(9000)).toString()
        codes[email] = code
        println("StubServer: mail to $email: code $code")
    }

    private fun checkCode(email: String, code: String) {
        if (codes[email] != code) throw Refusal(400, "验证码错误")
        if (byEmail(email) != null) throw Refusal(400, "该邮箱已注册")
        codes.remove(email)
    }

    private fun reward(user: User, kind: String, msg: String): JSONObject {
        if (!user.rewarded.add(kind)) throw Refusal(400, msg)
        user.coupons.put(JSONObject(coupons.getJSONObject(kind).toString()))
        return ok()
    }

    private fun signed(path: String, p: Map<String, String>): JSONObject? = when (path) {
        "/user/sendMail", "/user/sendBindEmail" -> { sendCode(need(p, "email")); ok() }
        "/user/register" -> {
            val email = need(p, "email")
            checkCode(email, need(p, "code"))
            ok(newUser(email, need(p, "password")).json())
        }
        "/user/login" -> {
            val u = byEmail(need(p, "email"))
            if (u == null || u.password.isEmpty() || u.password != p["password"]) throw Refusal(401, "邮箱或密码错误")
            ok(u.json())
        }
        "/user/platform" -> {
            val platform = need(p, "platform")
            if (platform !in listOf("1", "2", "3")) throw Refusal(400, "不支持的登录方式")
            val openid = need(p, "openid")
            val u = users.values.firstOrNull { it.platforms.optString(platform) == openid }
                ?: newUser(null, "").also { it.platforms.put(platform, openid) }
            ok(u.json())
        }
        "/user/bindEmail" -> {
            val u = user(p)
            val email = need(p, "email")
            checkCode(email, need(p, "code"))
            u.email = email
            u.password = need(p, "password")
            ok(u.json())
        }
        "/user/checkPlatform" -> ok(user(p).platforms)
        "/user/addPlatform" -> {
            val u = user(p)
            val platform = need(p, "platform")
            val openid = need(p, "openid")
            if (users.values.any { it !== u && it.platforms.optString(platform) == openid }) throw Refusal(400, "该账号已绑定其他用户")
            u.platforms.put(platform, openid)
            ok()
        }
        "/user/info" -> ok(user(p).json())
        "/user/addIosComment" -> reward(user(p), "comment", "您已经评价过了")
        "/user/addShare" -> reward(user(p), "share", "您已经分享过了")
        "/promo/list" -> ok(user(p).coupons)
        "/notice/active" -> {
            val active = (0 until notices.length()).map { notices.getJSONObject(it) }
                .firstOrNull { it.getLong("st") <= now() && now() <= it.getLong("et") }
            ok(JSONObject().apply { if (active != null) put("notice", active) })
        }
        "/notice/list" -> {
            val u = user(p)
            ok(JSONArray((0 until notices.length()).map {
                val n = notices.getJSONObject(it)
                JSONObject(n.toString()).put("new", if (n.getString("id") in u.readNotices) 0 else 1)
            }))
        }
        "/speed/list" -> {
            val u = users[p["uid"]]
            ok(JSONArray((0 until nodes.length()).map { i ->
                val n = nodes.getJSONObject(i)
                val out = JSONObject(n.toString())
                out.remove("port")
                out.remove("password")
                val pack = u?.packages?.firstOrNull { it.getString("node") == n.getString("id") }
                if (pack != null) out.put("info", JSONObject().put("id", pack.getString("id")).put("port", n.getInt("port"))
                    .put("password", n.getString("password")).put("package_expire", pack.getLong("package_expire"))
                    .put("renew_notice", if (pack.getLong("package_expire") - now() < 3 * 86400) 1 else 0)
                    .put("haspunish", pack.getInt("haspunish")).put("class_short_name", pack.getString("class_short_name")))
                out
            }))
        }
        "/online/loop" -> {
            val u = user(p)
            val pin = MessageDigest.getInstance("MD5").digest(u.key.toByteArray()).joinToString("") { "%02x".format(it) }.substring(8, 18)
            if (p["pin"] != pin) throw Refusal(302, "登录信息已失效，请重新登录")
            val pack = u.packages.firstOrNull { it.getString("id") == p["speedid"] } ?: throw Refusal(303, "线路不存在，请重新选择")
            if (pack.getLong("package_expire") < now()) throw Refusal(301, "您的套餐已到期，请续费后继续使用")
            ok(JSONObject().put("package_expire", pack.getLong("package_expire")))
        }
        "/traffic/report" -> { user(p); ok() }
        else -> null
    }

    companion object {
        /**
         * Starts a server on a free port of 127.0.0.1 with the data of stubs/data (or of the
         * directory named by the stubserver.data property) and routes the JVM's HTTP through it.
         */
        @JvmStatic fun start(): StubServer {
            val server = StubServer(File(System.getProperty("stubserver.data", "stubs/data")))
            server.http.createContext("/") { server.handle(it) }
            server.http.start()
            System.setProperty("http.proxyHost", "127.0.0.1")
            System.setProperty("http.proxyPort", server.port.toString())
            System.setProperty("http.nonProxyHosts", "localhost|127.*|[::1]")
            return server
        }

        @JvmStatic fun main(args: Array<String>) {
            val server = start()
            println("StubServer: listening on 127.0.0.1:${server.port} (use it as the HTTP proxy)")
        }
    }
}
