package com.alsarex.skyso.screens

import android.app.Activity
import com.alsarex.skyso.backend.Backend
import com.alsarex.skyso.utils.AppRequest
import com.alsarex.skyso.utils.UserManager
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Small helpers shared by the screen tests. */
object Screens {
    /** Waits until the activity has started another one and returns its class name. */
    fun startedClass(a: Activity): String? {
        Backend.await { shadowOf(a).peekNextStartedActivity() != null }
        return shadowOf(a).nextStartedActivity.component?.className
    }

    /** Waits for a toast with this text. */
    fun awaitToast(text: String) = Backend.await { ShadowToast.showedToast(text) }

    /** Fetches the app config from the server as the app does at start. */
    fun loadConfig() {
        UserManager.instance.localConfog = JSONObject()
        AppRequest.instance.getAppConfig(0)
        Backend.await { UserManager.instance.localConfog.has("contact") }
    }
}
