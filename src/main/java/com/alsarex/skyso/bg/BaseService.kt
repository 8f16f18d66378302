/*
 * Runs the tunnel as a foreground service whose logic ProxyService and VpnService take from this
 * interface's default methods. onStartCommand starts ss-local on a worker thread and moves
 * Connecting to Connected through a main-looper handler; stopRunner tears it down when a CLOSE or
 * RELOAD broadcast, an EventStopService, a refused API answer, a start failure or an exiting
 * ss-local asks for it. Data is the state these paths share: current state, profile, process,
 * output lines and the periodic jobs. Clients see it through Binder and their registered
 * callbacks.
 */
package com.alsarex.skyso.bg

import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Process as AndroidProcess

import androidx.core.app.NotificationCompat

import com.alsarex.skyso.Core
import com.alsarex.skyso.R
import com.alsarex.skyso.aidl.IShadowsocksService
import com.alsarex.skyso.aidl.ShadowsocksConnection
import com.alsarex.skyso.aidl.TrafficStats
import com.alsarex.skyso.database.Profile
import com.alsarex.skyso.events.EventStopService
import com.alsarex.skyso.preference.DataStore
import com.alsarex.skyso.utils.MyInterface

import java.io.File
import java.io.IOException
import java.net.Socket
import java.util.concurrent.TimeUnit

import kotlin.concurrent.thread

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

/**
 * The tunnel service: runs shadowsocks-libev's ss-local for the current profile, reports its state
 * to every bound client and, while connected, keeps the online loop and the traffic report going.
 * ProxyService runs it as is, VpnService also builds the tun interface.
 */
interface BaseService {
    /**
     * Only Connecting and Connected have canStop set, so stopRunner does nothing in Idle, Stopping
     * or Stopped.
     */
    enum class State(val canStop: Boolean = false) {
        Idle, Connecting(true), Connected(true), Stopping, Stopped
    }

    object Action {
        const val SERVICE = "com.alsarex.skyso.SERVICE"
        const val CLOSE = "com.alsarex.skyso.CLOSE"
        const val RELOAD = "com.alsarex.skyso.RELOAD"
    }

    class Data(private val service: BaseService) {
        /**
         * Starts as Stopped, the only state in which onStartCommand accepts a start.
         */
        var state = State.Stopped
        var profile: Profile? = null
        @Volatile var process: java.lang.Process? = null
        /** Last lines ss-local printed: the message when it fails. */
        val output = ArrayDeque<String>()
        val handler = Handler(Looper.getMainLooper())
        val callbacks = mutableListOf<ShadowsocksConnection.Callback>()
        /**
         * Callback to its requested interval in ms; the bandwidth job runs at the smallest one.
         */
        val bandwidthListeners = mutableMapOf<ShadowsocksConnection.Callback, Long>()
        val binder = Binder(this)
        /**
         * Per-UID byte counters taken at connect, so traffic counts from then on.
         */
        private var txBase = 0L
        private var rxBase = 0L

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = service.stopRunner(intent.action == Action.RELOAD)
        }

        /** JSWebManager posts it when an order is submitted. */
        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onEvent(event: EventStopService) = service.stopRunner()

        fun changeState(s: State, msg: String? = null) {
            state = s
            // Iterates a copy, so a callback that unregisters during the call cannot break the
            // loop.
            callbacks.toList().forEach { it.stateChanged(s, profile?.name, msg) }
        }

        /**
         * Counts the whole app UID, where ss-local also runs: a base of 1000 sent bytes and a
         * counter of 1500 give txTotal 500.
         */
        val traffic get() = TrafficStats(android.net.TrafficStats.getUidTxBytes(AndroidProcess.myUid()) - txBase,
                android.net.TrafficStats.getUidRxBytes(AndroidProcess.myUid()) - rxBase)

        fun connected() {
            txBase = android.net.TrafficStats.getUidTxBytes(AndroidProcess.myUid())
            rxBase = android.net.TrafficStats.getUidRxBytes(AndroidProcess.myUid())
            changeState(State.Connected)
            // The online loop runs at once, the first traffic report after REPORT_INTERVAL, and
            // bandwidth at once; stopRunner clears all three together.
            handler.post(onlineLoop)
            handler.postDelayed(trafficReport, REPORT_INTERVAL)
            handler.post(bandwidth)
        }

        /** A refusal from the server ("code" other than 200) stops the tunnel with the server's JSON. */
        private inner class Answer(private val persisted: Boolean) : MyInterface {
            override fun resultDatas(data: JSONObject) {
                // Answers that arrive after the tunnel left Connected are ignored, including the
                // final report stopRunner sends once the state is Stopping.
                if (state != State.Connected) return
                // The whole JSON answer becomes the msg clients get with Stopped.
                if (data.has("code") && data.getInt("code") != 200) service.stopRunner(msg = data.toString())
                else if (persisted) callbacks.toList().forEach { it.trafficPersisted(profile!!.id) }
            }
            override fun onFaile(result: JSONObject?) { }
        }

        private val onlineLoop: Runnable = Runnable {
            // Without userinfo the runnable returns before re-posting itself, so the loop ends.
            BGRequest.instance.onlineloop(JSONObject(profile!!.userinfo ?: return@Runnable), 0, Answer(false))
            handler.postDelayed(onlineLoop, ONLINE_INTERVAL)
        }

        fun reportTraffic() {
            val stats = traffic
            // Sends the user's info with upload and download added; no userinfo means no report.
            BGRequest.instance.updateTraffic(JSONObject(profile!!.userinfo ?: return)
                    .put("upload", stats.txTotal).put("download", stats.rxTotal), 0, Answer(true))
        }

        private val trafficReport: Runnable = Runnable {
            reportTraffic()
            handler.postDelayed(trafficReport, REPORT_INTERVAL)
        }

        val bandwidth: Runnable = Runnable {
            // Stops rescheduling itself once the tunnel is down or the last listener is gone;
            // startListeningForBandwidth starts it again.
            if (state != State.Connected || bandwidthListeners.isEmpty()) return@Runnable
            val stats = traffic
            bandwidthListeners.keys.toList().forEach { it.trafficUpdated(profile!!.id, stats) }
            // Listeners asking for 1000 and 500 ms make the next run come after 500 ms.
            handler.postDelayed(bandwidth, bandwidthListeners.values.minOrNull()!!)
        }
    }

    class Binder(private val data: Data) : android.os.Binder(), IShadowsocksService {
        override val state get() = data.state.ordinal
        override fun registerCallback(cb: ShadowsocksConnection.Callback) {
            data.callbacks.add(cb)
        }
        override fun unregisterCallback(cb: ShadowsocksConnection.Callback) {
            // Also ends the client's bandwidth updates, so a disconnected client gets none.
            data.callbacks.remove(cb)
            data.bandwidthListeners.remove(cb)
        }
        override fun startListeningForBandwidth(cb: ShadowsocksConnection.Callback, timeout: Long) {
            data.bandwidthListeners[cb] = timeout
            // Removing first keeps a single bandwidth run queued and makes the new listener's
            // first update come at once.
            data.handler.removeCallbacks(data.bandwidth)
            data.handler.post(data.bandwidth)
        }
        override fun stopListeningForBandwidth(cb: ShadowsocksConnection.Callback) {
            data.bandwidthListeners.remove(cb)
        }
    }

    val data: Data

    /**
     * Other actions get no binder; VpnService sends the system's VPN action to
     * android.net.VpnService instead.
     */
    fun onBind(intent: Intent): IBinder? = if (intent.action == Action.SERVICE) data.binder else null

    fun onCreate() {
        val service = this as Service
        val filter = IntentFilter(Action.CLOSE).apply { addAction(Action.RELOAD) }
        // From API 33 a runtime receiver must say whether it is exported; Core's broadcasts carry
        // the app's package, so an unexported one still gets them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) service.registerReceiver(data.receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else service.registerReceiver(data.receiver, filter)
        EventBus.getDefault().register(data)
    }

    fun onDestroy() {
        // The tunnel is stopped while the receiver and EventBus registration still exist.
        stopRunner()
        (this as Service).unregisterReceiver(data.receiver)
        EventBus.getDefault().unregister(data)
    }

    fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start while running or stopping is ignored.
        if (data.state != State.Stopped) return Service.START_NOT_STICKY
        val service = this as Service
        // With no profile the service stops itself without going foreground.
        val profile = Core.currentProfile?.first ?: return Service.START_NOT_STICKY.also { service.stopSelf() }
        data.profile = profile
        // Notification id 1 on the "service" channel that Core creates; the notification opens
        // configureIntent's activity.
        service.startForeground(1, NotificationCompat.Builder(service, "service")
                .setContentTitle(profile.name)
                .setSmallIcon(R.drawable.ic_qu_shadowsocks_launcher)
                .setContentIntent(configureIntent(service))
                .build())
        data.changeState(State.Connecting)
        // startProcesses blocks until the port answers or ss-local exits, so it stays off the main
        // thread.
        thread {
            try {
                // The result goes back to the handler, so the state check and connected run on the
                // main thread with everything else.
                startProcesses(profile)
                // a stop that came before ss-local was known leaves it running: end it here
                data.handler.post { if (data.state == State.Connecting) data.connected() else if (data.state == State.Stopped) killProcesses() }
            } catch (e: Throwable) {
                // stopRunner acts only while the state is still Connecting, so a failure after a
                // stop is dropped.
                data.handler.post { stopRunner(msg = e.message ?: e.toString()) }
            }
        }
        return Service.START_NOT_STICKY
    }

    fun configureIntent(context: Context): PendingIntent = PendingIntent.getActivity(context, 0,
            Intent(context, Core.configureClass.java).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), PendingIntent.FLAG_IMMUTABLE)

    /**
     * Writes ss-local's config and starts it; returns once its SOCKS port accepts connections while
     * ss-local keeps running (it prints "listening" before it binds, and exits when the bind fails).
     */
    fun startProcesses(profile: Profile) {
        // Rewritten on each start with the profile's current values.
        val config = File((this as Service).noBackupFilesDir, "ss-local.json")
        // udpdns picks ss-local's mode: true gives "tcp_and_udp", false "tcp_only".
        config.writeText(JSONObject().put("server", profile.host).put("server_port", profile.remotePort)
                .put("local_address", "127.0.0.1").put("local_port", DataStore.portProxy)
                .put("password", profile.password).put("method", profile.method)
                .put("mode", if (profile.udpdns) "tcp_and_udp" else "tcp_only").toString())
        // The binary path can be overridden by a system property; stderr is merged into stdout, so
        // error messages land in output.
        val process = ProcessBuilder(System.getProperty("skyso.ss-local", "/usr/bin/ss-local"), "-c", config.path)
                .redirectErrorStream(true).start()
        data.process = process
        synchronized(data.output) { data.output.clear() }
        // Keeps only the last five trimmed lines under output's lock; the loop ends when ss-local
        // closes its output.
        val reader = thread {
            process.inputStream.bufferedReader().forEachLine {
                synchronized(data.output) { data.output.addLast(it.trim()); if (data.output.size > 5) data.output.removeFirst() }
            }
            // ss-local ended by itself while it was the running one
            data.handler.post { if (data.process === process) stopRunner(msg = lastOutput()) }
        }
        while (true) {
            if (process.waitFor(50, TimeUnit.MILLISECONDS)) {
                // The reader is joined so that every line ss-local printed before exiting is in
                // the exception message.
                reader.join()
                throw IOException(lastOutput())
            }
            try {
                // A successful connect can still reach another listener on the port, so ss-local
                // must also survive another 100 ms before the start counts.
                Socket("127.0.0.1", DataStore.portProxy).close()
                if (!process.waitFor(100, TimeUnit.MILLISECONDS)) return
            } catch (_: IOException) { }
        }
    }

    fun lastOutput() = synchronized(data.output) { data.output.joinToString("\n") }

    fun killProcesses() {
        val process = data.process
        // The reader thread's identity check fails once the field is cleared, so a kill made here
        // does not call stopRunner a second time.
        data.process = null
        process?.destroy()
        // Blocks until the process has exited.
        process?.waitFor()
    }

    /** Stops the tunnel; [msg] goes to the clients with Stopped. [restart] starts the service of the current mode again. */
    fun stopRunner(restart: Boolean = false, msg: String? = null) {
        if (!data.state.canStop) return
        val service = this as Service
        val wasConnected = data.state == State.Connected
        // Stopping makes any API answer still in flight a no-op.
        data.changeState(State.Stopping)
        // Removes every runnable and message on the handler, ending the online loop, the traffic
        // report and bandwidth.
        data.handler.removeCallbacksAndMessages(null)
        // The last traffic report goes out before the process is killed.
        if (wasConnected) data.reportTraffic()
        killProcesses()
        service.stopForeground(true)
        data.changeState(State.Stopped, msg)
        service.stopSelf()
        // Core.startService picks the service by the current mode, so a reload after a mode change
        // starts the other service.
        if (restart) Core.startService()
    }

    companion object {
        /**
         * Online loop every 60 s; traffic report every 5 min.
         */
        const val ONLINE_INTERVAL = 60_000L
        const val REPORT_INTERVAL = 300_000L
    }
}
