package com.alsarex.skyso.backend

import com.alsarex.skyso.bg.BGRequest
import com.alsarex.skyso.stubserver.StubServer
import com.alsarex.skyso.utils.AppRequest
import com.alsarex.skyso.utils.UserManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    private lateinit var server: StubServer

    @Before fun setUp() { server = Backend.start() }
    @After fun tearDown() = server.stop()

    @Test fun staleClockIsResyncedAndTheAppConfigStored() {
        server.skew = 600
        server.config.put("project_name", "测试加速")
        AppRequest.instance.timeLimit = 0
        AppRequest.instance.getAppConfig(0)
        Backend.await { UserManager.instance.localConfog.optString("project_name") == "测试加速" }
        assertTrue(server.log.joinToString { it.first }.contains("/untoken/iosconfig, /timestamp, /untoken/iosconfig"))
        assertEquals(600.0, AppRequest.instance.timeLimit.toDouble(), 2.0)
        assertTrue(UserManager.instance.preferences.local_config!!.contains("测试加速"))
    }

    @Test fun onlineLoopIsSignedAndDecryptedUntilThePackageExpires() {
        val user = Backend.signIn(server)
        Backend.await { UserManager.instance.currentNodeInfo?.getJSONObject("info")?.getString("id") == "p${user.uid}" }
        val pin = MessageDigest.getInstance("MD5").digest(user.key.toByteArray()).joinToString("") { "%02x".format(it) }.substring(8, 18)
        fun loop(): JSONObject {
            val answer = Backend.Answer()
            BGRequest.instance.onlineloop(JSONObject().put("uid", user.uid).put("speedid", "p${user.uid}").put("pin", pin)
                .put("url", AppRequest.instance.API_DOMAIN), 0, answer)
            Backend.await { answer.data != null }
            return answer.data!!
        }
        assertEquals(200, loop().getInt("code"))
        server.setPackageExpire(user.uid, server.now() - 60)
        val refused = loop()
        assertEquals(301, refused.getInt("code"))
        assertTrue(refused.getString("msg").contains("到期"))
    }
}
