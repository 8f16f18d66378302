/*
 * Exercises JsWebViewAct and its JSWebManager client with a signed-in user. Each test opens the
 * screen with a title and URL, then feeds it navigations through go(), which calls
 * shouldOverrideUrlLoading as the WebView would. The return value tells whether the client took
 * the navigation over. Its effects show up as started intents, toasts, finishing, UserManager
 * refreshes, EventBus events or billing log output. A server is started and signed into before
 * each test and stopped after it.
 */
package com.alsarex.skyso.screens

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import com.alsarex.skyso.JSWebManager
import com.alsarex.skyso.JsWebViewAct
import com.alsarex.skyso.NodeListAct
import com.alsarex.skyso.R
import com.alsarex.skyso.backend.Backend
import com.alsarex.skyso.events.EventStopService
import com.alsarex.skyso.screens.Screens.awaitToast
import com.alsarex.skyso.stubserver.StubServer
import com.alsarex.skyso.utils.UserManager
import com.tjbaobao.gitee.billing.GoogleBillingUtil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.URLEncoder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WebScreenTest {
    private lateinit var server: StubServer
    private val um get() = UserManager.instance
    private val page = "http://android.alpha.example/android/faq"

    @Before fun setUp() {
        server = Backend.start()
        Backend.signIn(server)
        // Waiting for coupons and notices lets the sign-in's own background requests finish before
        // a test resets these fields or counts logged requests.
        Backend.await { um.promoList != null && um.isHasNewNotice }
    }
    @After fun tearDown() = server.stop()

    /**
     * setup() runs create, start and resume, so the page has been loaded by the time the
     * controller is returned.
     */
    private fun open(url: String = page): ActivityController<JsWebViewAct> = Robolectric.buildActivity(JsWebViewAct::class.java,
        Intent().putExtra("title", "帮助").putExtra("url", url)).setup()
    private fun JsWebViewAct.web() = findViewById<WebView>(R.id.mWebView)
    /**
     * The client is read back through the shadow and cast, so the test calls the same object the
     * screen installed.
     */
    private fun JsWebViewAct.manager() = shadowOf(web()).webViewClient as JSWebManager

    /** The page navigates to url: the screen's client decides. */
    private fun JsWebViewAct.go(url: String) = manager().shouldOverrideUrlLoading(web(), object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })
    private fun JsWebViewAct.next() = shadowOf(this).nextStartedActivity
    /**
     * The JSON is URL-encoded into a data query parameter, the form in which the redirect commands
     * take their arguments.
     */
    private fun data(json: String) = "?data=" + URLEncoder.encode(json, "utf-8")

    /**
     * Most checks get a fresh screen, because several of these redirects finish the one they run
     * on.
     */
    @Test fun loadsItsPageAndFollowsLinksAndCommands() {
        val a = open().get()
        assertEquals(page, shadowOf(a.web()).lastLoadedUrl)
        assertEquals("帮助", a.findViewById<TextView>(R.id.tv_title).text.toString())
        // A link with the newcomponent fragment opens in a new JsWebViewAct; returning true keeps
        // the current WebView from loading it.
        assertTrue(a.go("$page/detail#newcomponent"))
        val inner = a.next()
        assertEquals("$page/detail#newcomponent", inner.getStringExtra("url"))
        assertEquals("帮助", inner.getStringExtra("title")) // the page's own title
        // The redirect with the app_nodelist fragment starts NodeListAct and keeps this screen
        // open, while the speedlist redirect below also finishes it.
        assertTrue(a.go("http://skyso.redirect/home#app_nodelist"))
        assertEquals(NodeListAct::class.java.name, a.next().component?.className)
        assertFalse(a.isFinishing)

        val list = open().get()
        assertTrue(list.go("http://skyso.redirect/speedlist"))
        assertEquals(NodeListAct::class.java.name, list.next().component?.className)
        assertTrue(list.isFinishing)

        val changed = open().get()
        // The login redirect toasts about a changed password and finishes the screen, or toasts
        // about the email binding when isBindEmail is set.
        assertTrue(changed.go("http://skyso.redirect/login"))
        awaitToast("密码修改成功，请重新登陆")
        assertTrue(changed.isFinishing)
        val bound = open().get()
        bound.manager().isBindEmail = true
        bound.go("http://skyso.redirect/login")
        awaitToast("邮箱绑定成功")

        val failed = open().get()
        assertTrue(failed.go("http://skyso.redirect/error" + data("""{"msg":"订单不存在"}""")))
        awaitToast("订单不存在")
        assertTrue(failed.isFinishing)
        // Malformed JSON in data still finishes the screen, but adds no toast.
        val broken = open().get()
        val toasts = ShadowToast.shownToastCount()
        broken.go("http://skyso.redirect/error?data=%7Bbroken")
        assertTrue(broken.isFinishing)
        assertEquals(toasts, ShadowToast.shownToastCount())
    }

    /**
     * The listener counts speed-list refreshes. The home redirect refreshes once, toasts and
     * finishes. A weixin pay link is handed out as a browsable VIEW intent, and resuming
     * afterwards refreshes again and finishes.
     */
    @Test fun paymentFinishedRefreshesTheNodesAndPaymentAppsOpenByIntent() {
        var refreshed = 0
        um.setSpeedListChangeListener(object : UserManager.speedListChangeInteface {
            override fun speedListChange(speedList: JSONObject?) { refreshed++ }
        })
        val home = open().get()
        assertTrue(home.go("http://skyso.redirect/home"))
        awaitToast("操作已完成")
        assertTrue(home.isFinishing)
        assertEquals(1, refreshed)

        val c = open()
        assertTrue(c.get().go("weixin://wap/pay?prepayid=42"))
        val pay = c.get().next()
        assertEquals(Uri.parse("weixin://wap/pay?prepayid=42"), pay.data)
        assertTrue(pay.hasCategory(Intent.CATEGORY_BROWSABLE))
        c.pause().resume() // back from the payment app: the order is checked
        Backend.await { refreshed == 2 }
        assertTrue(c.get().isFinishing)

        // checkActivities(true) makes startActivity fail when no activity handles the intent, so
        // the alipays link ends in the cannot-launch toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(open().get().go("alipays://platformapi/startApp?appId=1"))
        awaitToast("无法唤起支付")
    }

    /**
     * Counts EventStopService posts while it is registered with EventBus.
     */
    class Stops { var count = 0; @Subscribe fun on(e: EventStopService) { count++ } }

    /**
     * A buySubmit URL is left to the WebView (false) but still posts exactly one stop event, sets
     * isOnPay and shows a dialog.
     */
    @Test fun buySubmitStopsTheTunnelAndInAppPurchaseUsesTheBillingService() {
        val a = open().get()
        val stops = Stops()
        EventBus.getDefault().register(stops)
        try { assertFalse(a.go("http://android.alpha.example/android/buySubmit?id=1")) } finally { EventBus.getDefault().unregister(stops) }
        assertEquals(1, stops.count)
        assertTrue(a.isOnPay)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        // purchase() captures System.out while an iap command runs, since the outcome is checked
        // in what the billing helper prints. Two seconds of looper time let its callbacks run
        // before output is restored.
        fun purchase(): String {
            val out = ByteArrayOutputStream()
            val console = System.out
            System.setOut(PrintStream(out, true, "UTF-8"))
            try {
                assertFalse(a.go("http://skyso.redirect/iap" + data("""{"sku":"skyso_vip_1"}""")))
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            } finally { System.setOut(console) }
            return out.toString("UTF-8")
        }
        assertTrue(purchase().contains("操作失败:tag=PURCHASE,responseCode=1")) // unpaid
        // testPaid makes the billing helper report a purchase with this token, and the finally
        // block resets it so later tests see none. The log must then show the sku with that token
        // and the consume success.
        GoogleBillingUtil.testPaid("token-1")
        try {
            val paid = purchase()
            assertTrue(paid, paid.contains("[skyso_vip_1] , token-1") && paid.contains("消耗商品成功:token-1"))
        } finally { GoogleBillingUtil.testPaid(null) }
    }

    /**
     * Both flags are cleared, and the notice and coupon pages are opened and destroyed. Only
     * requests logged after the saved size are checked, so the list and promo calls must come from
     * these pages closing.
     */
    @Test fun closingTheNoticeOrCouponPageRefreshesTheirCounts() {
        um.isHasNewNotice = false
        um.promoList = null
        val sent = server.log.size
        for (path in listOf("/android/noticelist?uid=1", "/android/promoList?uid=1")) open("http://android.alpha.example$path").pause().stop().destroy()
        Backend.await { um.isHasNewNotice && um.promoList != null }
        assertTrue(server.log.drop(sent).map { it.first }.containsAll(listOf("/notice/list", "/promo/list")))
    }
}
