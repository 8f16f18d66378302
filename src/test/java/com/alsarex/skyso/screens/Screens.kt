package com.alsarex.skyso.screens

import android.app.Activity
import android.os.Looper
import android.view.View
import com.alsarex.skyso.backend.Backend
import com.alsarex.skyso.utils.AppRequest
import com.alsarex.skyso.utils.UserManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Small helpers shared by the screen tests. */
object Screens {
    /** Waits until the activity has started another one and returns its class name. */
    fun startedClass(a: Activity): String? {
        Backend.await { shadowOf(a).peekNextStartedActivity() != null }
        return shadowOf(a).nextStartedActivity.component?.className
    }

    /** Waits for a toast with this text. */
    fun awaitToast(text: String) = Backend.await { ShadowToast.showedToast(text) }

    /** The contact button shakes every 2 s until [close] destroys its screen; then only the shake already posted runs. */
    fun shakesUntilClosed(contacts: View, close: () -> Unit) {
        val looper = shadowOf(Looper.getMainLooper())
        fun shakes() = shadowOf(contacts).animations.size
        looper.idleFor(Duration.ofSeconds(3))
        assertTrue(shakes() > 0)
        close()
        looper.idleFor(Duration.ofSeconds(3))
        val count = shakes()
        looper.idleFor(Duration.ofSeconds(6))
        assertEquals(count, shakes())
    }

    /** Fetches the app config from the server as the app does at start. */
    fun loadConfig() {
        UserManager.instance.localConfog = JSONObject()
        AppRequest.instance.getAppConfig(0)
        Backend.await { UserManager.instance.localConfog.has("contact") }
    }
}
