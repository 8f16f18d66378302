package com.alsarex.skyso.backend

import android.os.Looper
import com.alsarex.skyso.stubserver.StubServer
import com.alsarex.skyso.utils.AppRequest
import com.alsarex.skyso.utils.MyInterface
import com.alsarex.skyso.utils.UserManager
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** Shared test helper: the stand-in API server, waiting for the app's answers, signing a user in. */
object Backend {
    /** A fresh server (new users, codes, data) that the app's HTTP now goes through. */
    fun start(): StubServer = StubServer.start()

    /** Runs the main looper, where the app's answers arrive, until cond holds (at least once). */
    fun await(timeoutMs: Long = 5000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for the app" }
            Thread.sleep(5)
        }
    }

    /** Adds an email user on the server, logs in through AppRequest and UserManager.createUser as the login screen does. */
    fun signIn(server: StubServer): StubServer.User {
        val user = server.addUser("u${System.nanoTime()}@mail.example", "secret1")
        val answer = Answer()
        AppRequest.instance.loginWithEmail(user.email, "secret1", 0, answer)
        await { answer.data != null }
        UserManager.instance.createUser(answer.data!!.getJSONObject("data"))
        return user
    }

    /** Keeps what an API call answered. */
    class Answer : MyInterface {
        var data: JSONObject? = null
        var failed = false
        override fun resultDatas(data: JSONObject) { this.data = data }
        override fun onFaile(result: JSONObject?) { failed = true }
    }
}
