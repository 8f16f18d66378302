/*
 * End-to-end Robolectric tests that prove traffic flows by fetching "hello" through the tunnel's
 * SOCKS port. setUp registers one controller per service class, so bindService and startService
 * reach the same instance. pump plays the system's part by handing started intents to
 * onStartCommand and running the main looper until a condition holds. The client callback records
 * every state change in order, and tests compare these against whole expected sequences. The
 * tunnel is driven through the quick toggle, the main screen, boot broadcasts and the stop event.
 * Failures covered are a wrong password, a bad cipher, a refused online loop and a denied VPN
 * permission.
 */
package com.alsarex.skyso.connection

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.KeyEvent
import android.widget.Button
import android.widget.TextView
import com.alsarex.skyso.BootReceiver
import com.alsarex.skyso.Core
import com.alsarex.skyso.MainNewActivity
import com.alsarex.skyso.R
import com.alsarex.skyso.QuickToggleShortcut
import com.alsarex.skyso.aidl.IShadowsocksService
import com.alsarex.skyso.aidl.ShadowsocksConnection
import com.alsarex.skyso.bg.BaseService
import com.alsarex.skyso.bg.BaseService.State.*
import com.alsarex.skyso.bg.ProxyService
import com.alsarex.skyso.bg.VpnService
import com.alsarex.skyso.database.Profile
import com.alsarex.skyso.database.ProfileManager
import com.alsarex.skyso.events.EventStopService
import com.alsarex.skyso.preference.DataStore
import com.alsarex.skyso.stubserver.StubServer
import com.alsarex.skyso.backend.Backend
import com.alsarex.skyso.utils.AppRequest
import com.alsarex.skyso.utils.UserManager
import com.alsarex.skyso.widget.StatsBar
import com.sun.net.httpserver.HttpServer
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.IOException
import java.net.*
import java.security.MessageDigest

/** The tunnel with Debian's ss-server (127.0.0.1) as the node, the stand-in API server and a local HTTP target. */
@RunWith(RobolectricTestRunner::class)
class TunnelTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every ss-server process started by ssServer, destroyed in tearDown.
     */
    private val procs = mutableListOf<Process>()
    /**
     * Keyed by class name, which is how pump finds the controller for a started intent's
     * component.
     */
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    /**
     * Every stateChanged call in arrival order, paired with its message. pump's timeout text
     * prints this list.
     */
    private val states = mutableListOf<Pair<BaseService.State, String?>>()
    private lateinit var stub: StubServer
    private lateinit var user: StubServer.User
    private lateinit var target: HttpServer
    private val client = object : ShadowsocksConnection.Callback {
        var service: IShadowsocksService? = null
        override fun onServiceConnected(service: IShadowsocksService) { this.service = service }
        override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) { states += state to msg }
    }
    private val connection = ShadowsocksConnection()
    /**
     * Set by mainScreen so tearDown can pause, stop and destroy the activity; it stays null in
     * tests that never open it.
     */
    private var screen: ActivityController<MainNewActivity>? = null

    /**
     * Binds port 0 so the OS picks a free port, then releases it at once.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    @Before fun setUp() {
        stub = StubServer.start()
        user = stub.addUser("tunnel@mail.example", "secret1")
        target = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        target.createContext("/") { it.sendResponseHeaders(200, 5); it.responseBody.use { o -> o.write("hello".toByteArray()) } }
        target.start()
        // Each test gets proxy mode and a new SOCKS port, which both fetch and StatsBar read from
        // DataStore.portProxy.
        DataStore.serviceMode = "proxy"
        DataStore.portProxy = freePort()
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false) // as Android does
        // Acts as Android's service manager: one instance per service answers bindService and gets startService's intents.
        for (cls in listOf(ProxyService::class.java, VpnService::class.java)) {
            val controller = Robolectric.buildService(cls).create()
            services[cls.name] = controller
            val intent = Intent(app, cls).setAction(BaseService.Action.SERVICE)
            // onBind is called once here, so every later bind for this intent gets the same
            // binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, cls), controller.get().onBind(intent))
        }
    }

    /**
     * Tears down from the screen inward: activity, client binding and services first, then the
     * ss-server processes and the HTTP servers they talked to.
     */
    @After fun tearDown() {
        screen?.pause()?.stop()?.destroy()
        connection.disconnect(app)
        services.values.forEach { it.destroy() }
        procs.forEach { it.destroy() }
        stub.stop()
        target.stop(0)
    }

    /** Delivers startService's intents (Robolectric also lists bindService's) and runs the main looper until [cond] holds. */
    private fun pump(cond: () -> Boolean) {
        // 15 second limit. The failure message includes the recorded states to show where the
        // tunnel stopped progressing.
        val end = System.currentTimeMillis() + 15000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out, states $states" }
            // nextStartedService consumes the intent, so each one is delivered once, with start id
            // 1. Intents that carry an action are not delivered.
            shadowOf(app).nextStartedService?.takeIf { it.action == null }
                    ?.let { services.getValue(it.component!!.className).get().onStartCommand(it, 0, 1) }
            shadowOf(Looper.getMainLooper()).idle()
            // The 10 ms pause gives ss-server, the service and the HTTP threads time to progress
            // outside the looper.
            Thread.sleep(10)
        }
    }

    /** A fresh ss-server on 127.0.0.1 with password "node-pw"; returns its port. */
    private fun ssServer(): Int {
        val port = freePort()
        procs += ProcessBuilder("/usr/bin/ss-server", "-s", "127.0.0.1", "-p", "$port", "-k", "node-pw", "-m", "aes-256-gcm")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        // Waits until the port accepts a TCP connection, meaning ss-server is listening.
        pump { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
        return port
    }

    /** A node on a fresh ss-server whose profile holds [password], made current. */
    private fun node(password: String, method: String = "aes-256-gcm") {
        val port = ssServer()
        // The same ten-character pin as in StartupTest: hex MD5 of the user key, characters 8 to
        // 17.
        val pin = MessageDigest.getInstance("MD5").digest(user.key.toByteArray()).joinToString("") { "%02x".format(it) }.substring(8, 18)
        val profile = Profile().apply {
            name = "香港 01"; host = "127.0.0.1"; remotePort = port; this.password = password; this.method = method
            // userinfo holds the uid, speedid, pin and url fields that StartupTest passes to
            // onlineloop, plus ispad and version.
            userinfo = JSONObject().put("uid", user.uid).put("ispad", "0").put("speedid", "p${user.uid}").put("pin", pin)
                    .put("version", "3.1.3").put("url", AppRequest.instance.API_DOMAIN).toString()
        }
        ProfileManager.createProfile(profile)
        // Makes this profile the one Core.startService launches.
        Core.switchProfile(profile.id)
    }

    /**
     * Binds first and waits for the service interface, since states only arrive through the bound
     * callback. It then waits for Connected or Stopped, so failing starts also end the wait.
     */
    private fun connect() {
        connection.connect(app, client)
        pump { client.service != null }
        Core.startService()
        pump { states.lastOrNull()?.first.let { it == Connected || it == Stopped } }
    }

    /**
     * With the tunnel down, the SOCKS connection fails with an IOException within the 3 second
     * timeouts.
     */
    private fun fetch(): String = (URL("http://127.0.0.1:${target.address.port}/")
            .openConnection(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", DataStore.portProxy))) as HttpURLConnection)
            .apply { connectTimeout = 3000; readTimeout = 3000 }.inputStream.use { String(it.readBytes()) }

    @Test fun quickToggleConnectsCarriesTrafficReloadsAndDisconnects() {
        node("node-pw")
        connection.connect(app, client)
        pump { client.service != null }
        // A fresh binding reports its state as an ordinal, and nothing has started yet.
        assertEquals(Stopped.ordinal, client.service!!.state)
        // Launching QuickToggleShortcut with ACTION_MAIN toggles the service; this first launch
        // starts it.
        Robolectric.buildActivity(QuickToggleShortcut::class.java, Intent(Intent.ACTION_MAIN)).setup()
        pump { states.lastOrNull()?.first == Connected }
        assertEquals(listOf(Connecting, Connected), states.map { it.first })
        assertEquals("hello", fetch())
        // Waits until the running service's online loop request reaches the stub server.
        pump { stub.log.any { it.first == "/online/loop" } }
        val bar = StatsBar(app)
        DataStore.connectionTestURL = "http://127.0.0.1:${target.address.port}/"
        bar.testConnection()
        pump { bar.text.startsWith("连接成功") }

        // A reload passes through a full stop and start, so it adds Stopping, Stopped, Connecting
        // and Connected, as the later sequence assertion shows.
        Core.reloadService()
        pump { states.count { it.first == Connected } == 2 }
        assertEquals("hello", fetch())

        Robolectric.buildActivity(QuickToggleShortcut::class.java, Intent(Intent.ACTION_MAIN)).setup()
        pump { states.last().first == Stopped }
        assertEquals(listOf(Connecting, Connected, Stopping, Stopped, Connecting, Connected, Stopping, Stopped), states.map { it.first })
        // A stop the user asked for carries no message, unlike the failure in
        // ssLocalFailureStopsWithItsError.
        assertNull(states.last().second)
        assertThrows(IOException::class.java) { fetch() }

        // CREATE_SHORTCUT does not toggle anything; it returns RESULT_OK with a shortcut intent
        // whose action is ACTION_MAIN.
        val shortcut = Robolectric.buildActivity(QuickToggleShortcut::class.java, Intent("android.intent.action.CREATE_SHORTCUT")).setup().get()
        assertEquals(Activity.RESULT_OK, shadowOf(shortcut).resultCode)
        assertEquals(Intent.ACTION_MAIN, shadowOf(shortcut).resultIntent.getParcelableExtra<Intent>(Intent.EXTRA_SHORTCUT_INTENT)!!.action)
    }

    /** The stand-in server lists node 1 on a fresh ss-server; a user signs in and opens the main screen. */
    private fun mainScreen(): MainNewActivity {
        // Node 1 now points at the new ss-server. version.notice stays false, since
        // MainActivityTest expects an update dialog when it is true.
        stub.setNode("1", ssServer(), "node-pw")
        stub.version.put("notice", false)
        user = Backend.signIn(stub)
        // Waits until the node's port is no longer 8388, the port MainActivityTest sees without
        // setNode, so the screen opens with the ss-server's port.
        pump { UserManager.instance.currentNodeInfo?.getJSONObject("info")?.getInt("port") != 8388 }
        return Robolectric.buildActivity(MainNewActivity::class.java).also { screen = it }.setup().get()
    }

    private fun starts() = shadowOf(app).allStartedServices.filter { it.action == null }.map { it.component!!.className }
    private fun MainNewActivity.status() = findViewById<TextView>(R.id.status).text.toString()
    private fun MainNewActivity.button() = findViewById<Button>(R.id.main_connection_button)

    /** Another node on a fresh ss-server is picked, as the node list does; the main screen takes it up on resume. */
    private fun pickOtherNode(): JSONObject {
        // Copies the current node through its JSON text, so editing the copy leaves UserManager's
        // object unchanged. Id 9 and a new port make it a different node.
        val other = JSONObject(UserManager.instance.currentNodeInfo.toString()).put("id", "9").put("name", "日本 01")
        other.getJSONObject("info").put("port", ssServer())
        UserManager.instance.changeSpeedInfo(other)
        // Pausing and resuming makes the screen read the new selection.
        screen!!.pause().resume()
        return other
    }

    /**
     * Sends Ctrl+G as a key shortcut, the keyboard path to the connect action.
     */
    private fun MainNewActivity.ctrlG() = onKeyShortcut(KeyEvent.KEYCODE_G, KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_G, 0, KeyEvent.META_CTRL_ON))

    @Test fun ctrlGConnectsTheSelectedNodeAndTheButtonDisconnects() {
        val a = mainScreen()
        a.ctrlG() // as the button: the selected node becomes the profile, then toggles
        pump { a.status() == "状态：已连接" }
        assertEquals("断开连接", a.button().text)
        assertEquals("hello", fetch())
        a.button().performClick()
        pump { a.status() == "状态：未连接" }
        assertThrows(IOException::class.java) { fetch() }

        val other = pickOtherNode()
        a.ctrlG()
        pump { a.status() == "状态：已连接" }
        // The profile now uses the other node's port, so the toggle rebuilt it from the current
        // selection.
        assertEquals(other.getJSONObject("info").getInt("port"), Core.currentProfile!!.first.remotePort)
        assertEquals("hello", fetch())
    }

    @Test fun changingNodeOrModeWhileConnectedReconnects() {
        val a = mainScreen()
        a.button().performClick()
        pump { a.status() == "状态：已连接" }
        val other = pickOtherNode()
        pump { a.status() == "状态：未连接" }
        // idleFor moves the looper clock ahead 300 ms, so tasks the screen posted with a delay run
        // before the wait for the reconnect.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
        pump { a.status() == "状态：已连接" }
        assertEquals(other.getJSONObject("info").getInt("port"), Core.currentProfile!!.first.remotePort)
        assertEquals("hello", fetch())

        a.findViewById<android.view.View>(R.id.main_mode_layout).performClick()
        // The mode screen is built from the intent the main screen started. Choosing global mode
        // there updates the label and reconnects the tunnel.
        val select = Robolectric.buildActivity(com.alsarex.skyso.SelectModelView::class.java, shadowOf(a).nextStartedActivity).setup().get()
        select.findViewById<android.view.View>(R.id.selectGlobalModel).performClick()
        assertEquals("全局模式", a.findViewById<TextView>(R.id.main_model_name).text)
        pump { a.status() == "状态：未连接" }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
        pump { a.status() == "状态：已连接" }
        // Global mode gives the bypass-lan route, matching MainActivityTest's switch test.
        assertEquals("bypass-lan", Core.currentProfile!!.first.route)
        assertEquals("hello", fetch())
    }

    @Test fun onlineLoopRefusalStopsTheTunnelAndTheMainScreenShowsTheServerMessage() {
        val a = mainScreen()
        // With the package expired, the online loop answers 301. That must stop the tunnel and
        // show the server's message in a dialog.
        stub.setPackageExpire(user.uid, stub.now() - 60)
        a.ssConnectAction(UserManager.instance.currentNodeInfo!!)
        pump { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("状态：未连接", a.status())
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertEquals("您的套餐已到期，请续费后继续使用", shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick() // code 301: asks to log out
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("确定要退出登录吗？", shadowOf(ShadowDialog.getLatestDialog() as android.app.AlertDialog).title)
    }

    @Test fun vpnModeAsksForPermissionThenStartsTheVpnService() {
        DataStore.serviceMode = "vpn"
        val a = mainScreen()
        a.ssConnectAction(UserManager.instance.currentNodeInfo!!)
        val ask = shadowOf(a).nextStartedActivityForResult
        // Request code 1 is the VPN permission request. Cancelling it must show a toast and start
        // no service.
        assertEquals(1, ask.requestCode)
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_CANCELED, null)
        assertEquals("创建VPN连接服务权限不足", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), starts())

        a.ctrlG()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        // Granting the permission starts only the VpnService.
        assertEquals(listOf(VpnService::class.java.name), starts())
        pump { a.status() == "状态：正在连接" }
        // ss-local starts; the tun interface is where Robolectric stops (VpnService.Builder needs the system's services)
        pump { a.status() == "状态：未连接" }
        val msg = shadowOf(ShadowDialog.getLatestDialog() as android.app.AlertDialog).message.toString()
        // Whatever message the stop shows, it must not contain ss-local's "ERROR:" text.
        assertFalse(msg, msg.contains("ERROR:"))
    }

    @Test fun bootStartsTheServiceOnlyWhenPersistAcrossReboot() {
        fun boot(action: String) = app.sendBroadcast(Intent(action)).also { shadowOf(Looper.getMainLooper()).idle() }
        DataStore.persistAcrossReboot = true
        boot(Intent.ACTION_LOCKED_BOOT_COMPLETED) // not direct-boot aware: only the unlocked boot starts it
        assertEquals(emptyList<String>(), starts())
        boot(Intent.ACTION_BOOT_COMPLETED)
        assertEquals(listOf(ProxyService::class.java.name), starts())
        DataStore.persistAcrossReboot = false
        // With persistence off, a boot starts nothing more, so the count stays at 1 and the
        // receiver component ends up disabled.
        boot(Intent.ACTION_BOOT_COMPLETED)
        assertEquals(1, starts().size)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.packageManager.getComponentEnabledSetting(ComponentName(app, BootReceiver::class.java)))
    }

    @Test fun wrongPasswordCarriesNothingAndTheStopEventStops() {
        node("not-the-password")
        connect()
        // Connected is reached even with a password the node rejects; only the fetch reveals the
        // failure.
        assertEquals(Connected, states.last().first)
        assertThrows(IOException::class.java) { fetch() }
        // Posting EventStopService on the default EventBus must be enough to stop the service.
        EventBus.getDefault().post(EventStopService())
        pump { states.last().first == Stopped }
    }

    @Test fun ssLocalFailureStopsWithItsError() {
        node("node-pw", method = "no-such-cipher")
        connect()
        // The state never reaches Connected, and ss-local's complaint about the cipher name
        // becomes the Stopped message.
        assertEquals(listOf(Connecting, Stopping, Stopped), states.map { it.first })
        assertTrue(states.last().second!!, states.last().second!!.contains("invalid cipher name"))
    }
}
