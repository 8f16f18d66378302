/*
 * Robolectric tests of UserManager's state after a sign-in: node lists, coupons, notices, fallback
 * when the selected node vanishes, notice windows, a refused coupon refresh and logout. Each test
 * signs in against a fresh StubServer. It then waits until every list the sign-in loads has
 * arrived, since these fill in after createUser returns.
 */
package com.alsarex.skyso.backend

import com.alsarex.skyso.stubserver.StubServer
import com.alsarex.skyso.utils.UserManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserManagerTest {
    private lateinit var server: StubServer
    private val um get() = UserManager.instance

    @Before fun setUp() {
        server = Backend.start()
        // UserManager is a singleton that outlives each test, so these fields are reset. Otherwise
        // signIn's wait could pass on the previous test's values.
        um.promoList = null
        um.mainNoticeTip = null
        um.isHasNewNotice = false
    }
    @After fun tearDown() = server.stop()

    private fun signIn(): StubServer.User {
        val user = Backend.signIn(server)
        Backend.await {
            um.currentNodeInfo?.getJSONObject("info")?.getString("id") == "p${user.uid}" &&
                um.promoList != null && um.mainNoticeTip != null && um.isHasNewNotice
        }
        return user
    }

    @Test fun createUserLoadsNodesCouponsAndNotices() {
        val user = signIn()
        assertEquals(user.uid, um.uid)
        val own = um.nodeList!!.getJSONArray(0)
        val others = um.nodeList!!.getJSONArray(1)
        assertEquals(listOf("1"), (0 until own.length()).map { own.getJSONObject(it).getString("id") })
        assertEquals(listOf("2", "3"), (0 until others.length()).map { others.getJSONObject(it).getString("id") })
        // Only the current node carries an info object; entries of the second list are expected
        // without one.
        assertFalse(others.getJSONObject(0).has("info"))
        assertEquals("10", um.promoList!!.getJSONObject(0).getJSONObject("promoInfo").getString("value"))
        assertEquals(server.notices.getJSONObject(0).getString("desc"), um.mainNoticeTip!!.getString("desc"))
    }

    @Test fun selectionMissingFromTheNewListFallsBackToTheFirstOwnNode() {
        signIn()
        um.changeSpeedInfo(JSONObject().put("id", "gone"))
        um.refreshSpeedList()
        Backend.await { um.currentNodeInfo?.getString("id") == "1" }
        // The stored selection is JSON text, so the check looks for the id field inside it.
        assertTrue(um.preferences.selectedNode!!.contains("\"id\":\"1\""))
    }

    @Test fun noticeOutsideItsWindowClearsTheBanner() {
        signIn()
        // An end time of 0 puts the notice's window in the past, so the next fetch must clear
        // mainNoticeTip.
        server.notices.getJSONObject(0).put("et", 0)
        um.getGlobalNotice()
        Backend.await { um.mainNoticeTip == null }
    }

    @Test fun refusedPromoListKeepsTheCouponsAndStillNotifies() {
        signIn()
        val coupons = um.promoList
        server.stop()
        server = Backend.start() // the new server does not know the user
        var notified = false
        um.setUserChangeListener(object : UserManager.userChangeInterface {
            override fun promoChange() { notified = true }
            override fun noticeChange() {}
        })
        um.checkPromoCount()
        Backend.await { notified }
        // assertSame requires the very same array object, not an equal copy, so the refused call
        // must leave promoList untouched.
        assertSame(coupons, um.promoList)
    }

    @Test fun logoutForgetsTheUser() {
        signIn()
        um.logout()
        assertNull(um.localUser)
        assertNull(um.uid)
        assertNull(um.preferences.localUser)
        assertNull(um.preferences.selectedNode)
        val before = server.log.size
        um.checkPromoCount()
        um.checkNoticeCount()
        // After logout neither check may send a request. The 300 ms sleep gives any stray request
        // time to reach the server log before the counts are compared.
        Thread.sleep(300)
        assertEquals(before, server.log.size)
    }
}
