package com.alsarex.skyso.start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.alsarex.skyso.LaunchActivity
import com.alsarex.skyso.backend.Backend
import com.alsarex.skyso.stubserver.StubServer
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The README's start command (not part of the test run): with the stand-in API server and Debian's ss-server as
 * node 1 up before the app is created, does what the launcher does, then reports the screen reached and saves its
 * screenshot under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    companion object {
        private lateinit var server: StubServer
        private lateinit var node: Process

        /** Runs before Robolectric creates App, whose start-up requests (server time, app config) then reach the server. */
        @BeforeClass @JvmStatic fun backEnd() {
            server = Backend.start()
            node = ProcessBuilder("ss-server", "-s", "127.0.0.1", "-p", "8388", "-k", "node-1-secret", "-m", "aes-256-gcm")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        }

        @AfterClass @JvmStatic fun stop() {
            node.destroy()
            server.stop()
        }
    }

    @Test
    fun start() {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val next = shadowOf(launch).nextStartedActivity
        val screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<android.app.Activity>, next).setup().get()
        Backend.await(2000) { true }
        val view = screen.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Reached screen: ${screen.javaClass.simpleName}; screenshot: ${file.absolutePath}")
    }
}
