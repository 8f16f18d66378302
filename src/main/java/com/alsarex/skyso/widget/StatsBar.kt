/*
 * The test fetch runs on a background thread, and only the final text is posted back to the main
 * thread. The URL and port are read before the thread starts, so later DataStore changes do not
 * affect a test that is already running.
 */
package com.alsarex.skyso.widget

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import com.alsarex.skyso.preference.DataStore

import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL

import kotlin.concurrent.thread

/**
 * Connection test line of the main screens: testConnection() fetches DataStore.connectionTestURL
 * through the running tunnel (ss-local's SOCKS5 port) and shows the time it took, or the error.
 */
class StatsBar(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    fun testConnection() {
        text = "正在测试连接…"
        val url = DataStore.connectionTestURL
        val port = DataStore.portProxy
        thread {
            val result = try {
                // The elapsed time covers connecting, the status line and the full body read,
                // shown in whole milliseconds: 250_400_000 ns gives 250.
                val start = System.nanoTime()
                val conn = URL(url).openConnection(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", port))) as HttpURLConnection
                conn.connectTimeout = 10_000
                conn.readTimeout = 10_000
                try {
                    val code = conn.responseCode
                    // Only 200 and 204 count as success. Any other status, such as 301, becomes an
                    // IOException whose message "HTTP 301" ends up in the failure text.
                    if (code != 200 && code != 204) throw java.io.IOException("HTTP $code")
                    conn.inputStream.use { it.readBytes() }
                } finally {
                    conn.disconnect()
                }
                "连接成功：耗时 ${(System.nanoTime() - start) / 1_000_000} 毫秒"
            } catch (e: Exception) {
                "连接测试失败：${e.message ?: e.javaClass.simpleName}"
            }
            Handler(Looper.getMainLooper()).post { text = result }
        }
    }
}
