package com.alsarex.skyso.mainscreens

import android.app.Activity
import android.app.Dialog
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.tencent.qq.QQ
import com.alsarex.skyso.backend.Backend
import com.alsarex.skyso.bg.BaseService
import com.alsarex.skyso.bg.ProxyService
import com.alsarex.skyso.bg.VpnService
import com.alsarex.skyso.stubserver.StubServer
import com.alsarex.skyso.utils.UserManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog

/** Shared set-up of the main-screen tests: the stand-in API server, the services to bind, a signed-in user. */
abstract class MainScreens<A : Activity>(private val type: Class<A>) {
    val app = RuntimeEnvironment.getApplication()
    val um get() = UserManager.instance
    lateinit var server: StubServer
    lateinit var user: StubServer.User
    private val controllers = mutableListOf<ActivityController<A>>()
    private val services = mutableListOf<ServiceController<out Service>>()

    /** Answers bindService with the app's services, then signs in; waits for node, coupons, notices and banner. */
    @Before fun signIn() {
        server = Backend.start()
        server.version.put("notice", false)
        // The app reads a notice's window with getInt: an end past 2038 would not fit.
        server.notices.getJSONObject(0).put("et", Int.MAX_VALUE)
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false) // as Android does
        for (cls in listOf(ProxyService::class.java, VpnService::class.java)) {
            val service = Robolectric.buildService(cls).create().also { services += it }.get()
            val intent = Intent(app, cls).setAction(BaseService.Action.SERVICE)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, cls), service.onBind(intent))
        }
        um.globalModel = false
        um.promoList = null
        um.isHasNewNotice = false
        um.mainNoticeTip = null
        user = Backend.signIn(server)
        Backend.await { um.currentNodeInfo?.getJSONObject("info")?.getString("id") == "p" + user.uid
                && um.promoList != null && um.isHasNewNotice && um.mainNoticeTip != null }
    }

    @After fun tearDown() {
        closeScreens()
        um.isInstallQQ = false // as App.checkInstall finds it here
        ShareSDK.testAccount(QQ.NAME, null, null, null)
        services.forEach { it.destroy() }
        server.stop()
    }

    fun closeScreens() {
        controllers.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        controllers.clear()
    }

    fun launch(): A = Robolectric.buildActivity(type).also { controllers += it }.setup().get()

    fun controller() = controllers.last()

    /** Another user signs in on this device (as a login does); the screen shows them on resume. */
    fun switchUser(email: String): StubServer.User {
        val other = server.addUser(email, "pw")
        um.createUser(other.json())
        controller().pause().resume()
        return other
    }

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Presses a button of the showing dialog; its listener runs from the main looper. */
    fun press(which: Int, text: String? = null) {
        val d = dialog()
        val button = (d as? android.app.AlertDialog)?.getButton(which) ?: (d as androidx.appcompat.app.AlertDialog).getButton(which)
        if (text != null) assertEquals(text, button.text)
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun A.click(id: Int) = findViewById<View>(id).performClick()

    fun A.text(id: Int) = findViewById<TextView>(id).text.toString()

    fun A.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /** The next activity the app started; [target] and the web screen's [title] are checked when given. */
    fun next(target: Class<*>? = null, title: String? = null): Intent {
        val intent = shadowOf(app).nextStartedActivity
        if (target != null) assertEquals(target.name, intent?.component?.className)
        if (title != null) assertEquals(title, intent?.getStringExtra("title"))
        return intent
    }
}
