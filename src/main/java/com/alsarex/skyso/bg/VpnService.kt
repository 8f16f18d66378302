/*
 * Runs BaseService's tunnel as a VPN: after ss-local is up, a tun interface is built from the
 * profile and Tun2Socks forwards its packets to ss-local's SOCKS port. With route "bypass-lan" the
 * routes cover every IPv4 block outside the LAN list, found by recursively splitting the address
 * space. Teardown runs the other way round: the packet engine, then the interface, then ss-local.
 */
package com.alsarex.skyso.bg

import android.content.Intent
import android.os.ParcelFileDescriptor

import com.alsarex.skyso.database.Profile
import com.alsarex.skyso.preference.DataStore
import com.alsarex.skyso.tun.Tun2Socks

import java.io.IOException
import java.net.InetAddress

/**
 * VPN mode: ss-local plus a tun interface built from the profile (routes from `route`, DNS
 * `remoteDns`), joined to ss-local's SOCKS port by the packet engine.
 */
class VpnService : android.net.VpnService(), BaseService {
    companion object {
        private const val MTU = 1500
        private val LAN = listOf("0.0.0.0/8", "10.0.0.0/8", "100.64.0.0/10", "127.0.0.0/8", "169.254.0.0/16",
                "172.16.0.0/12", "192.168.0.0/16", "224.0.0.0/3").map {
            val (address, prefix) = it.split('/')
            Pair(address.split('.').fold(0L) { a, b -> a * 256 + b.toInt() }, prefix.toInt())
        }

        /** The IPv4 blocks under address/prefix that hold no LAN address: the "bypass-lan" routes. */
        private fun outsideLan(address: Long, prefix: Int): List<Pair<Long, Int>> = when {
            // The block lies inside a LAN block, so no route is needed.
            LAN.any { (a, p) -> p <= prefix && a shr (32 - p) == address shr (32 - p) } -> emptyList()
            LAN.none { (a, p) -> p > prefix && a shr (32 - prefix) == address shr (32 - prefix) } -> listOf(Pair(address, prefix))
            else -> outsideLan(address, prefix + 1) + outsideLan(address or (1L shl (31 - prefix)), prefix + 1)
        }
    }

    override val data = BaseService.Data(this)
    private var conn: ParcelFileDescriptor? = null

    override fun onCreate() {
        super<android.net.VpnService>.onCreate()
        super<BaseService>.onCreate()
    }

    /**
     * The system binds with SERVICE_INTERFACE to manage the VPN; clients bind with Action.SERVICE.
     */
    override fun onBind(intent: Intent) =
            if (intent.action == SERVICE_INTERFACE) super<android.net.VpnService>.onBind(intent) else super<BaseService>.onBind(intent)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = super<BaseService>.onStartCommand(intent, flags, startId)

    /**
     * Another VPN or the user took the VPN away, so the tunnel is stopped.
     */
    override fun onRevoke() = stopRunner()

    override fun onDestroy() {
        super<BaseService>.onDestroy()
        super<android.net.VpnService>.onDestroy()
    }

    override fun startProcesses(profile: Profile) {
        // ss-local is running and its port answers before the interface is built, so Tun2Socks has
        // something to connect to.
        super.startProcesses(profile)
        val builder = Builder()
                .setSession(profile.name ?: "")
                .setConfigureIntent(configureIntent(this))
                .setMtu(MTU)
                .addAddress(InetAddress.getByName("172.19.0.1"), 30)
                .addDnsServer(InetAddress.getByName(profile.remoteDns))
        // Bypass-lan routes go out as 4 big-endian bytes taken from each block's number; any other
        // route sends everything into the tunnel.
        if (profile.route == "bypass-lan") outsideLan(0, 0).forEach { (a, p) ->
            builder.addRoute(InetAddress.getByAddress(ByteArray(4) { (a shr (24 - 8 * it)).toByte() }), p)
        } else builder.addRoute(InetAddress.getByName("0.0.0.0"), 0)
        // ss-local runs as this app, so the app's own traffic stays outside the tunnel
        builder.addDisallowedApplication(packageName)
        // establish returns null when the app is not prepared for VPN or has lost permission.
        val conn = builder.establish() ?: throw IOException("VPN 接口建立失败")
        this.conn = conn
        Tun2Socks.start(conn.fd, MTU, "127.0.0.1:${DataStore.portProxy}", profile.remoteDns)
    }

    override fun killProcesses() {
        // The packet engine stops and the interface closes before ss-local is killed.
        Tun2Socks.stop()
        conn?.close()
        conn = null
        super.killProcesses()
    }
}
