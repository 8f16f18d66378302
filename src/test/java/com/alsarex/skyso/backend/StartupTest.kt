/*
 * Robolectric tests of the app's first API calls, each against a fresh StubServer. They cover
 * clock resync with config storage, an HTML page in place of JSON, error statuses failing the
 * background calls, and a signed online loop refused once the package expires. Each test starts
 * calls through the AppRequest or BGRequest singletons, then uses Backend.await to run the main
 * looper until an answer or stored value appears.
 */
package com.alsarex.skyso.backend

import com.alsarex.skyso.bg.BGRequest
import com.alsarex.skyso.stubserver.StubServer
import com.alsarex.skyso.utils.AppRequest
import com.alsarex.skyso.utils.UserManager
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    private lateinit var server: StubServer

    @Before fun setUp() { server = Backend.start() }
    @After fun tearDown() = server.stop()

    @Test fun staleClockIsResyncedAndTheAppConfigStored() {
        // With the server clock 600 off, the log must show the config request, a /timestamp sync
        // and the config request again, in that order. timeLimit must end within 2 of 600.
        server.skew = 600
        server.config.put("project_name", "测试加速")
        // Starting from no correction makes the measured 600 come from this sync alone.
        AppRequest.instance.timeLimit = 0
        AppRequest.instance.getAppConfig(0)
        Backend.await { UserManager.instance.localConfog.optString("project_name") == "测试加速" }
        assertTrue(server.log.joinToString { it.first }.contains("/untoken/iosconfig, /timestamp, /untoken/iosconfig"))
        assertEquals(600.0, AppRequest.instance.timeLimit.toDouble(), 2.0)
        assertTrue(UserManager.instance.preferences.local_config!!.contains("测试加速"))
    }

    /** A proxy page (200, not the API's JSON) for every request, as on a captive network. */
    @Test fun proxyPageFailsTheClockSyncAndReadsAsAnEmptyAnswer() {
        val portal = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        portal.createContext("/") { ex ->
            ex.sendResponseHeaders(200, 0)
            ex.responseBody.use { it.write("<html>请先登录网络</html>".toByteArray()) }
        }
        portal.start()
        try {
            // Points the http.proxyPort system property at the portal, so requests sent through
            // the HTTP proxy get its HTML page.
            System.setProperty("http.proxyPort", portal.address.port.toString())
            val sync = Backend.Answer()
            AppRequest.instance.syncTime(1, sync) // tries the beta and gamma hosts, then fails
            Backend.await { sync.failed }
            val nodes = Backend.Answer()
            AppRequest.instance.getSpeedLists(0, nodes)
            val loop = Backend.Answer()
            BGRequest.instance.onlineloop(JSONObject().put("uid", "1").put("url", AppRequest.instance.API_DOMAIN), 0, loop)
            Backend.await { nodes.data != null && loop.data != null }
            // Both answers must be JSON objects with no keys. An HTML body arrives through
            // resultDatas as an empty answer, not through onFaile.
            assertEquals(0, nodes.data!!.length() + loop.data!!.length())
        } finally { portal.stop(0) }
    }

    @Test fun errorStatusFailsTheTunnelsCalls() {
        // Each of the three BGRequest calls must end in onFaile. await throws after its 5 second
        // default if any never does.
        server.hosts.clear() // every request answered 502
        val answers = List(3) { Backend.Answer() }
        val url = AppRequest.instance.API_DOMAIN
        BGRequest.instance.syncTime(true, answers[0])
        BGRequest.instance.onlineloop(JSONObject().put("uid", "1").put("url", url), 0, answers[1])
        BGRequest.instance.updateTraffic(JSONObject().put("uid", "1").put("url", url), 0, answers[2])
        Backend.await { answers.all { it.failed } }
    }

    @Test fun onlineLoopIsSignedAndDecryptedUntilThePackageExpires() {
        val user = Backend.signIn(server)
        Backend.await { UserManager.instance.currentNodeInfo?.getJSONObject("info")?.getString("id") == "p${user.uid}" }
        // The pin is the MD5 of the user's key as 32 lowercase hex characters, cut to characters 8
        // through 17, which is ten characters.
        val pin = MessageDigest.getInstance("MD5").digest(user.key.toByteArray()).joinToString("") { "%02x".format(it) }.substring(8, 18)
        fun loop(): JSONObject {
            val answer = Backend.Answer()
            BGRequest.instance.onlineloop(JSONObject().put("uid", user.uid).put("speedid", "p${user.uid}").put("pin", pin)
                .put("url", AppRequest.instance.API_DOMAIN), 0, answer)
            Backend.await { answer.data != null }
            return answer.data!!
        }
        assertEquals(200, loop().getInt("code"))
        // Moving the package expiry a minute into the past makes the next loop answer code 301
        // with a message about expiry.
        server.setPackageExpire(user.uid, server.now() - 60)
        val refused = loop()
        assertEquals(301, refused.getInt("code"))
        assertTrue(refused.getString("msg").contains("到期"))
    }
}
