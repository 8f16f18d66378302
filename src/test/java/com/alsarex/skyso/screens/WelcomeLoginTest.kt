/*
 * Robolectric tests that drive the launch, welcome and login/register screens against a StubServer
 * that each test starts itself. Every test begins with a fresh server, no signed-in user, and QQ
 * and WeChat marked as not installed. Screens are built with Robolectric and driven by setting
 * text and performing clicks on their views. Outcomes are checked through toasts (awaitToast), the
 * next activity started (startedClass), and the server's request log and user records. Network
 * failures are produced by removing the API host, which makes the server answer 502, or by
 * stopping the server outright. For QQ and WeChat sign-in, ShareSDK.testAccount chooses what the
 * stubbed platform answers.
 */
package com.alsarex.skyso.screens

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.tencent.qq.QQ
import cn.sharesdk.wechat.friends.Wechat
import com.alsarex.skyso.App
import com.alsarex.skyso.JsWebViewAct
import com.alsarex.skyso.LaunchActivity
import com.alsarex.skyso.LoginViewController
import com.alsarex.skyso.MainNewActivity
import com.alsarex.skyso.R
import com.alsarex.skyso.RootActivity
import com.alsarex.skyso.backend.Backend
import com.alsarex.skyso.screens.Screens.awaitToast
import com.alsarex.skyso.screens.Screens.startedClass
import com.alsarex.skyso.stubserver.StubServer
import com.alsarex.skyso.utils.AppRequest
import com.alsarex.skyso.utils.UserManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WelcomeLoginTest {
    private lateinit var server: StubServer
    /**
     * This is a getter, so every use reads UserManager.instance again instead of holding on to one
     * instance.
     */
    private val um get() = UserManager.instance
    /**
     * This is the class name that startedClass results are compared against whenever a flow should
     * end on the main screen.
     */
    private val main = MainNewActivity::class.java.name

    /**
     * The server must be up before logout and the install flags are touched.
     * qqAndWechatSignInThroughTheSignInService is the only test that overrides the flags, by
     * installing packages and calling checkInstall.
     */
    @Before fun setUp() {
        server = Backend.start()
        um.logout()
        um.isInstallQQ = false
        um.isInstallWX = false
    }
    /**
     * Some tests stop the server early to cause network errors, so stop can run twice for one
     * server.
     */
    @After fun tearDown() = server.stop()

    /**
     * The "isLogin" extra matters only by being present; its value is empty. With the extra the
     * login layout shows (see the email login test); without it the register layout shows.
     */
    private fun login(isLogin: Boolean = true) = Robolectric.buildActivity(LoginViewController::class.java,
        Intent().apply { if (isLogin) putExtra("isLogin", "") }).setup().get()
    private fun LoginViewController.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun LoginViewController.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * The loop makes two passes. The first pass has no user and expects RootActivity.
     * Backend.signIn at the end of that pass means the second pass expects the main screen.
     */
    @Test fun launchShowsTheSplashThenWelcomeWithoutUserAndMainWithOne() {
        for (expected in listOf(RootActivity::class.java.name, main)) {
            val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
            // At 900 ms of main-looper time the splash has not finished. By 1000 ms it has started
            // the next screen and is finishing, so its delay lies in that 100 ms window.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
            assertFalse(launch.isFinishing)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            assertEquals(expected, startedClass(launch))
            assertTrue(launch.isFinishing)
            Backend.signIn(server)
        }
    }

    @Test fun welcomeShowsTheConfigAndQuickEnterSignsInByDevice() {
        // The config has to be loaded before RootActivity is built, because the header texts are
        // compared with the server's project_name and project_desc.
        Screens.loadConfig()
        val root = Robolectric.buildActivity(RootActivity::class.java).setup().get()
        assertEquals(server.config.getString("project_name"), root.findViewById<TextView>(R.id.headerTitle).text.toString())
        assertEquals(server.config.getString("project_desc"), root.findViewById<TextView>(R.id.headerDesc).text.toString())
        root.findViewById<View>(R.id.loginButton).performClick()
        assertTrue(shadowOf(root).nextStartedActivity.hasExtra("isLogin"))
        root.findViewById<View>(R.id.registbutton).performClick()
        val regist = shadowOf(root).nextStartedActivity
        assertEquals(LoginViewController::class.java.name, regist.component?.className)
        assertFalse(regist.hasExtra("isLogin"))

        root.findViewById<View>(R.id.enterButton).performClick()
        assertEquals(main, startedClass(root))
        // The device sign-in goes through /user/platform with platform "3", and the server records
        // that platform on the new user.
        assertEquals("3", server.log.last { it.first == "/user/platform" }.second["platform"])
        assertTrue(server.user(um.uid!!)!!.platforms.has("3"))

        // After create_at is set to 0 and the config reloaded, a newly built welcome screen hides
        // the enter button. The older screen `root` keeps the button it already has.
        server.config.put("create_at", 0)
        Screens.loadConfig()
        val closed = Robolectric.buildActivity(RootActivity::class.java).setup().get()
        assertEquals(View.GONE, closed.findViewById<View>(R.id.enterButton).visibility)
        server.stop()
        // With the server stopped, the old screen's enter button produces the network-error toast.
        root.findViewById<View>(R.id.enterButton).performClick()
        awaitToast("网络错误，请稍后重试")
    }

    @Test fun emailLoginOpensMainOrToastsTheRefusalOrTheNetworkError() {
        val user = server.addUser("ann@mail.example", "secret1")
        val a = login()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.loginLayout).visibility)
        a.type(R.id.emailOrMobile, user.email)
        a.type(R.id.password, "wrong")
        a.click(R.id.loginButton)
        // The stub server refuses with 401 and this exact message, and the screen shows the
        // server's message as a toast.
        awaitToast("邮箱或密码错误")
        a.type(R.id.password, "secret1")
        a.click(R.id.loginButton)
        assertEquals(main, startedClass(a))
        assertEquals(user.uid, um.uid)
        server.hosts.remove("api.alpha.example") // the API answers 502
        a.click(R.id.loginButton)
        awaitToast("网络错误，请稍后重试")
        // This clears the toasts recorded so far, so the next awaitToast for the same text cannot
        // be satisfied by the earlier toast.
        ShadowToast.reset()
        server.stop()
        a.click(R.id.loginButton)
        awaitToast("网络错误，请稍后重试")
    }

    @Test fun registerSendsACodeCountsDownRegistersAndThatAccountLogsIn() {
        val screen = Robolectric.buildActivity(LoginViewController::class.java).setup()
        val a = screen.get()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.registerLayout).visibility)
        // Each click toggles the register password between shown (HideReturnsTransformationMethod)
        // and hidden (PasswordTransformationMethod).
        a.click(R.id.regiest_showPassword)
        val pass = a.findViewById<EditText>(R.id.regiest_password)
        assertTrue(pass.transformationMethod is HideReturnsTransformationMethod)
        a.click(R.id.regiest_showPassword)
        assertTrue(pass.transformationMethod is PasswordTransformationMethod)

        val email = "ann+1@mail.example"
        val password = "p#ss&w=rd+%"
        a.type(R.id.regiest_emailOrMobile, email)
        a.click(R.id.sendCodeButton)
        awaitToast("发送成功\n如未收到，请检查邮件垃圾箱")
        val send = a.findViewById<TextView>(R.id.sendCodeButton)
        // Right after sending, the button reads "29 s" and is disabled. It is still disabled after
        // 29 s of looper time and resets to its label and enabled state at 30 s.
        assertEquals("29 s", send.text.toString())
        assertFalse(send.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        assertFalse(send.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("发送验证码", send.text.toString())
        assertTrue(send.isEnabled)

        // The stored password is later compared with `password`, which has no space, so the space
        // typed here has to be removed.
        a.type(R.id.regiest_password, "p#ss& w=rd+%") // the register tab drops spaces
        a.type(R.id.code, "12 ")
        a.click(R.id.registerButton)
        awaitToast("请输入4位数字验证码")
        assertFalse(server.log.any { it.first == "/user/register" })
        // lastCode returns the code the server generated for this address at /user/sendMail.
        a.type(R.id.code, server.lastCode(email)!!)
        a.click(R.id.registerButton)
        assertEquals(main, startedClass(a))
        val user = server.user(um.uid!!)!!
        assertEquals(email to password, user.email to user.password)

        // After logging out, a new login screen with the same email and password must reach the
        // main screen as the same uid.
        um.logout()
        val b = login()
        b.type(R.id.emailOrMobile, email)
        b.type(R.id.password, password)
        b.click(R.id.loginButton)
        assertEquals(main, startedClass(b))
        assertEquals(user.uid, um.uid)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)) // 45 s after the code
        // The lambda passed here ends screen `a` through pause, stop and destroy.
        Screens.shakesUntilClosed(a.findViewById(R.id.contacts)) { screen.pause().stop().destroy() }
    }

    @Test fun findPasswordAndContactDialog() {
        Screens.loadConfig()
        val a = login()
        a.click(R.id.findPasswordButton)
        val web = shadowOf(a).nextStartedActivity
        assertEquals(JsWebViewAct::class.java.name, web.component?.className)
        // The find-password button opens JsWebViewAct with the URL from AppRequest passed as the
        // "url" extra.
        assertEquals(AppRequest.instance.getFindpasswordUrl(), web.getStringExtra("url"))

        a.click(R.id.contacts)
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog text is built from the contact entries of the loaded config.
        assertEquals("QQ: 123456789\n微信: example_wechat\n官网: www.app-site.example",
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).visibility) // 官网 has copy 0
        // The positive button copies the WeChat id to the clipboard and shows "已复制".
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitToast("已复制")
        val clip = a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("example_wechat", clip.primaryClip!!.getItemAt(0).text.toString())
        a.click(R.id.contacts)
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick() // QQ not installed: copy the number
        // This copy is checked through Backend.await instead of an immediate assertion.
        Backend.await { clip.primaryClip!!.getItemAt(0).text.toString() == "123456789" }
    }

    @Test fun qqAndWechatSignInThroughTheSignInService() {
        val a = login()
        a.click(R.id.QQLogin)
        // setUp marked both apps as not installed, so each button only toasts and no ShareSDK call
        // is expected.
        awaitToast("请安装QQ后再试")
        a.click(R.id.WXLogin)
        awaitToast("请安装微信后再试")

        val app = RuntimeEnvironment.getApplication() as App
        for (pkg in listOf("com.tencent.mobileqq", "com.tencent.mm"))
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg })
        // The packages are installed in the shadow package manager, and checkInstall makes the app
        // read them again.
        app.checkInstall(app)
        // With no account given, the stub platform calls onCancel, which the screen reports as
        // "取消授权".
        ShareSDK.testAccount(QQ.NAME, null, null, null)
        a.click(R.id.QQLogin)
        awaitToast("取消授权")

        ShareSDK.testAccount(QQ.NAME, "qq-1", "qq-union-1", "Ann")
        a.click(R.id.QQLogin)
        assertEquals(main, startedClass(a))
        assertEquals("2", server.log.last { it.first == "/user/platform" }.second["platform"])
        ShareSDK.testAccount(Wechat.NAME, "wx-1", "wx-union-1", "Bob")
        a.click(R.id.WXLogin)
        assertEquals(main, startedClass(a))
        assertEquals("1", server.log.last { it.first == "/user/platform" }.second["platform"])
        // ShareSDK keeps its accounts in static maps, and these calls put both platforms back to
        // declining.
        ShareSDK.testAccount(Wechat.NAME, null, null, null)
        ShareSDK.testAccount(QQ.NAME, null, null, null)
    }
}
