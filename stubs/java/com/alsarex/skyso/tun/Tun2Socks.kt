/*
 * Plain stand-in for the VPN packet engine (tun2socks). The real engine is native code that reads IP
 * packets from the tun interface and sends them through ss-local's SOCKS5 port; no registry serves
 * it. This stand-in moves no packets: in VPN mode the tun interface is built, but only ss-local's
 * SOCKS port carries traffic.
 */
package com.alsarex.skyso.tun

object Tun2Socks {
    fun start(fd: Int, mtu: Int, socksServer: String, dnsServer: String) { }
    fun stop() { }
}
