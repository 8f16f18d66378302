/*
 * Covers screens tested without MainScreens: binding an email in RegistAct, the launch guide, the
 * profile config screen and the WeChat callback activity. Only the email test talks to a server;
 * it starts one with Backend.start and stops it in finally, so a failed assertion does not leave
 * it running.
 */
package com.alsarex.skyso.screens

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import cn.bingoogolapple.bgabanner.BGABanner
import cn.sharesdk.wechat.utils.WXAppExtendObject
import cn.sharesdk.wechat.utils.WXMediaMessage
import cn.sharesdk.wechat.utils.WechatHandlerActivity
import com.alsarex.skyso.LaunchActivity
import com.alsarex.skyso.LaunchScreenGuid
import com.alsarex.skyso.ProfileConfigActivity
import com.alsarex.skyso.R
import com.alsarex.skyso.RegistAct
import com.alsarex.skyso.backend.Backend
import com.alsarex.skyso.screens.Screens.awaitToast
import com.alsarex.skyso.utils.AppRequest
import com.alsarex.skyso.utils.UserManager
import com.alsarex.skyso.wxapi.WXEntryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OtherScreensTest {
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * One screen sees the API unreachable, then an email that is already registered, then a new
     * one; after each failure the send button must be enabled again.
     */
    @Test fun bindEmailSendsACodeUpdatesTheUserAndThatEmailLogsIn() {
        val server = Backend.start()
        try {
            val user = Backend.signIn(server)
            val screen = Robolectric.buildActivity(RegistAct::class.java).setup()
            val a = screen.get()
            val email = "ann+2@mail.example"
            assertEquals("绑定邮箱", a.findViewById<TextView>(R.id.tv_title).text.toString())
            server.hosts.remove("api.alpha.example") // the API answers 502
            a.type(R.id.bindEmailText, email)
            a.click(R.id.sendCodeButton)
            awaitToast("网络错误，请稍后重试")
            assertTrue(a.findViewById<View>(R.id.sendCodeButton).isEnabled)
            server.hosts.add("api.alpha.example")
            a.type(R.id.bindEmailText, user.email)
            a.click(R.id.sendCodeButton)
            awaitToast("该邮箱已注册")
            assertTrue(a.findViewById<View>(R.id.sendCodeButton).isEnabled)

            a.type(R.id.bindEmailText, email)
            a.click(R.id.sendCodeButton)
            awaitToast("发送成功\n如未收到，请检查邮件垃圾箱")
            // After a successful send, the button shows a countdown in place of its label.
            assertEquals("29 s", a.findViewById<TextView>(R.id.sendCodeButton).text.toString())
            a.type(R.id.password, "zl#3141&=+%")
            a.type(R.id.code, "0000")
            a.click(R.id.registButton)
            awaitToast("验证码错误")
            // lastCode returns the code the server sent to this email, so the second attempt must
            // succeed after the wrong code was rejected.
            a.type(R.id.code, server.lastCode(email)!!)
            a.click(R.id.registButton)
            Backend.await { a.isFinishing }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45)) // 45 s after the code
            // shakesUntilClosed checks that the contact button keeps animating while the screen
            // lives and adds no new shakes once the controller destroys it.
            Screens.shakesUntilClosed(a.findViewById(R.id.contacts)) { screen.pause().stop().destroy() }
            // The new email is checked on the server's user and on UserManager's local copy.
            // Logging in with it and the new password must then return the same uid.
            assertEquals(email, server.user(user.uid)!!.email)
            assertEquals(email, UserManager.instance.localUser!!.getString("email"))
            // Backend.Answer receives the login response; its data stays null until the reply is
            // in, which the await polls for.
            val login = Backend.Answer()
            AppRequest.instance.loginWithEmail(email, "zl#3141&=+%", 0, login)
            Backend.await { login.data != null }
            assertEquals(user.uid, login.data!!.getJSONObject("data").getString("uid"))
        } finally { server.stop() }
    }

    /**
     * The first back press shows nothing and the second shows the swipe hint. The close button
     * stays hidden until the pager reaches index 3, the last of four pages.
     */
    @Test fun guideClosesOnlyFromItsLastPage() {
        val a = Robolectric.buildActivity(LaunchScreenGuid::class.java).setup().get()
        // The BGABanner's first child is the ViewPager holding the pages, so paging is driven
        // through it.
        val pager = a.findViewById<BGABanner>(R.id.banner_guide_content).getChildAt(0) as ViewPager
        assertEquals(4, pager.adapter!!.count)
        a.onBackPressed()
        assertNull(ShadowToast.getLatestToast())
        a.onBackPressed()
        assertEquals("亲，请向左滑动看完指引哦", ShadowToast.getTextOfLatestToast())
        pager.currentItem = 2
        assertEquals(View.GONE, a.findViewById<View>(R.id.closeButton).visibility)
        pager.currentItem = 3
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.closeButton).visibility)
        assertFalse(a.isFinishing)
        a.click(R.id.closeButton)
        assertTrue(a.isFinishing)
    }

    /**
     * A plugin result carrying a help message shows it in a dialog. A second instance built while
     * the first is alive finishes at once. Back leaves the screen open but the toolbar close
     * finishes it. Once the first is destroyed, a new instance stays open.
     */
    @Test fun profileScreenHasACloseToolbarShowsPluginHelpAndIsSingleInstance() {
        val c = Robolectric.buildActivity(ProfileConfigActivity::class.java).setup()
        val a = c.get()
        val toolbar = a.findViewById<Toolbar>(com.alsarex.skyso.core.R.id.toolbar)
        assertEquals(R.drawable.ic_navigation_close, shadowOf(toolbar.navigationIcon).createdFromResId)
        shadowOf(a).callOnActivityResult(1, Activity.RESULT_OK,
            Intent().putExtra("com.alsarex.skyso.plugin.EXTRA_HELP_MESSAGE", "插件说明"))
        val help = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("插件说明", help.findViewById<TextView>(android.R.id.message)!!.text.toString())

        assertTrue(Robolectric.buildActivity(ProfileConfigActivity::class.java).setup().get().isFinishing)
        a.onBackPressed()
        assertFalse(a.isFinishing)
        shadowOf(a).clickMenuItem(android.R.id.home) // the close (up) button
        assertTrue(a.isFinishing)
        c.pause().stop().destroy()
        assertFalse(Robolectric.buildActivity(ProfileConfigActivity::class.java).setup().also { it.pause().stop().destroy() }.get().isFinishing)
    }

    /**
     * testMessage sets the message the next WXEntryActivity receives. Without an app-extend object
     * the callback starts LaunchActivity; with one, its extInfo is shown as a toast.
     */
    @Test fun wechatCallbackRelaunchesTheAppOrShowsItsExtInfo() {
        WechatHandlerActivity.testMessage(WXMediaMessage(), false)
        val relaunch = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
        assertEquals(LaunchActivity::class.java.name, shadowOf(relaunch).nextStartedActivity.component?.className)

        WechatHandlerActivity.testMessage(WXMediaMessage().apply { mediaObject = WXAppExtendObject().apply { extInfo = "来自微信" } }, true)
        Robolectric.buildActivity(WXEntryActivity::class.java).setup()
        assertEquals("来自微信", ShadowToast.getTextOfLatestToast())
    }
}
