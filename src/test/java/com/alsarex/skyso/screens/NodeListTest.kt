/*
 * Checks NodeListAct and SelectModelView with a user signed in through MainScreens, and how
 * MainNewActivity reflects their choices. The node list is built from um.nodeList and the ping
 * times in um.pingResultObj. noPings empties those times before each test so that tests set their
 * own. open() waits until the list's refresh has replaced um.nodeList before any row is read. Rows
 * come from two RecyclerViews, the user's own nodes and the others, and are read through row()
 * once the main looper has laid them out.
 */
package com.alsarex.skyso.screens

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.alsarex.skyso.JsWebViewAct
import com.alsarex.skyso.MainNewActivity
import com.alsarex.skyso.NodeListAct
import com.alsarex.skyso.R
import com.alsarex.skyso.SelectModelView
import com.alsarex.skyso.backend.Backend
import com.alsarex.skyso.mainscreens.MainScreens
import com.alsarex.skyso.screens.Screens.awaitToast
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

/** The node list and the mode picker, with the main screen (set up as in the main-screen tests) showing the result. */
@RunWith(RobolectricTestRunner::class)
class NodeListTest : MainScreens<MainNewActivity>(MainNewActivity::class.java) {
    /**
     * The flag is held in the companion object because JUnit builds a new test instance for each
     * test; it lets only the first test wait for the start-up pings.
     */
    companion object { private var startupPinged = false }

    /** The first sign-in here starts the start-up pings (a thread a node): they record before the results are cleared. */
    @Before fun noPings() {
        // Waiting for all three results before clearing stops a late ping from writing into the
        // map after it has been emptied; three is one result per node.
        if (!startupPinged) Backend.await { um.pingResultObj.length() == 3 }
        startupPinged = true
        // The keys are copied into a list first, because removing entries while walking the live
        // keys() iterator can throw ConcurrentModificationException.
        um.pingResultObj.keys().asSequence().toList().forEach { um.pingResultObj.remove(it) }
    }

    /** Opens the node list and waits for its silent refresh to rebuild the lists. */
    private fun open(): NodeListAct {
        val before = um.nodeList
        val a = Robolectric.buildActivity(NodeListAct::class.java).setup().get()
        // The comparison is by identity: the refresh assigns a new object, so !== sees it even
        // when the contents are equal.
        Backend.await { um.nodeList !== before }
        return a
    }

    private fun row(a: Activity, list: Int, i: Int): View {
        // Idling the main looper for 50 ms lets the RecyclerView lay out its rows; without it
        // findViewHolderForAdapterPosition can return null and the !! fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        return a.findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(i)!!.itemView
    }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * createdFromResId gives the resource the drawable was loaded from, so icons are compared by
     * resource id.
     */
    private fun View.image(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId

    /**
     * On opening with one coupon a suggestion dialog appears, and the coupon tip is shown on the
     * list screen too. The own-node row shows name, expiry date, VIP and flag icons, the renew
     * button and a checkbox.
     */
    @Test fun ownNodesOtherNodesByPingRefreshAndTips() {
        um.pingResultObj.put("2", "80").put("3", "30")
        val a = open()
        val tip = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(tip.findViewById<TextView>(android.R.id.message)!!.text.startsWith("建议您优先选择"))
        assertEquals("你有1张10元优惠券，可用于续费或用于解锁新节点~", a.findViewById<TextView>(R.id.main_message_tip).text)

        var own = row(a, R.id.section_mine_list, 0)
        val expire = user.packages[0].getLong("package_expire")
        assertEquals("香港 01", own.text(R.id.section_item_name))
        // package_expire is in seconds, so it is multiplied by 1000 for Date before formatting as
        // year-month-day.
        assertEquals(SimpleDateFormat("yyyy-MM-dd").format(Date(expire * 1000)), own.text(R.id.section_item_time))
        assertEquals(R.drawable.ic_vip, own.image(R.id.section_vip))
        assertEquals(R.drawable.flag_hk, own.image(R.id.section_flag))
        // For a current, unpunished VIP node the flags read, in order: renew shown, speed-release
        // hidden, expired hidden, checkbox shown.
        assertEquals(listOf(true, false, false, true), listOf(R.id.renew_fee, R.id.section_item_release_speed,
            R.id.section_item_expired, R.id.section_item_checkbox).map { own.shown(it) })
        // other nodes ranked by ping: 3 (30) gets five stars, 2 (80, 50 behind) four
        val others = (0..1).map { row(a, R.id.section_other_list, it) }
        assertEquals(listOf("美国 01", "日本 01"), others.map { it.text(R.id.section_item_name) })
        assertEquals(listOf(R.drawable.ic_signal_5, R.drawable.ic_signal_4), others.map { it.image(R.id.section_item_rating_bar) })

        // Setting haspunish and the SVIP class, with expiry one hour ahead, then refreshing
        // through iv_right changes the row. It then shows the SVIP icon, hides renew, and shows
        // the speed-release and expired marks.
        user.packages[0].put("haspunish", 1).put("class_short_name", "SVIP")
        server.setPackageExpire(user.uid, server.now() + 3600)
        a.findViewById<View>(R.id.iv_right).performClick()
        awaitToast("刷新成功")
        own = row(a, R.id.section_mine_list, 0)
        assertEquals(R.drawable.ic_svip, own.image(R.id.section_vip))
        assertEquals(listOf(false, true, true), listOf(R.id.renew_fee, R.id.section_item_release_speed,
            R.id.section_item_expired).map { own.shown(it) })

        // several coupons: only the count; the first-time tip is not shown again
        server.user(user.uid)!!.coupons.put(JSONObject().put("id", "x").put("promoInfo", JSONObject().put("value", "5")))
        // checkPromoCount reloads the coupon list; waiting for two entries makes sure the second
        // open sees the new count.
        um.checkPromoCount()
        Backend.await { um.promoList!!.length() == 2 }
        // The total of dialogs shown so far is compared, rather than the latest dialog, since the
        // earlier tip may still be the latest one.
        val dialogs = ShadowDialog.getShownDialogs().size
        val again = open()
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
        assertEquals("你有2张优惠券，可用于续费或用于解锁新节点~", again.findViewById<TextView>(R.id.main_message_tip).text)

        // start-up pings (none answers on this host) give each node the 300 fallback; with 1 and 3 measured, 2 ranks last
        noPings()
        // isPingl is reset before refreshSpeedList so that the refresh pings the nodes again as at
        // start-up. Waiting for three results means every node has its fallback before 1 and 3 are
        // overwritten.
        um.isPingl = false
        um.refreshSpeedList()
        Backend.await { um.pingResultObj.length() == 3 }
        // Node 2 keeps the 300 fallback while 3 has 30, so 3 is listed before 2 and the names come
        // out in the same order as before.
        um.pingResultObj.put("1", "80").put("3", "30")
        val ranked = open()
        assertEquals(listOf("美国 01", "日本 01"), (0..1).map { row(ranked, R.id.section_other_list, it).text(R.id.section_item_name) })

        // With the server stopped, the manual refresh fails and shows the network-error toast
        // instead of the success one.
        server.stop()
        again.findViewById<View>(R.id.iv_right).performClick()
        awaitToast("网络错误，请稍后再试")
    }

    /**
     * A second package on node 2 gives the user two own nodes. Only the first row, the current
     * node, has its checkbox shown and ticked.
     */
    @Test fun pickingAnOwnNodeSetsItAndOtherNodesGoToThePayPage() {
        user.packages.add(JSONObject().put("id", "q${user.uid}").put("node", "2").put("package_expire", server.now() + 86400 * 30)
            .put("class_short_name", "VIP").put("haspunish", 0))
        um.refreshSpeedList()
        Backend.await { um.nodeList!!.getJSONArray(0).length() == 2 }
        val main = launch()
        val a = open()
        assertEquals(listOf(true, false), (0..1).map { row(a, R.id.section_mine_list, it).shown(R.id.section_item_checkbox) })
        assertTrue(row(a, R.id.section_mine_list, 0).findViewById<CheckBox>(R.id.section_item_checkbox).isChecked)

        // The renew button opens JsWebViewAct on the pay page, with the row's package id passed as
        // speedid.
        row(a, R.id.section_mine_list, 0).findViewById<View>(R.id.renew_fee).performClick()
        val renew = shadowOf(a).nextStartedActivity
        assertEquals(JsWebViewAct::class.java.name, renew.component?.className)
        assertEquals("解锁节点", renew.getStringExtra("title"))
        assertTrue(renew.getStringExtra("url")!!.contains("/android/pay?"))
        assertTrue(renew.getStringExtra("url")!!.contains("speedid=p${user.uid}"))

        // For a node the user doesn't own, both the buy button and a tap on the row lead to the
        // pay page with entranceid=3; the row tap asks first in a dialog.
        val other = row(a, R.id.section_other_list, 0)
        other.findViewById<View>(R.id.section_item_buy).performClick()
        assertTrue(shadowOf(a).nextStartedActivity.getStringExtra("url")!!.contains("entranceid=3"))
        other.performClick()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("请在购买后使用", ask.findViewById<TextView>(android.R.id.message)!!.text.toString())
        press(DialogInterface.BUTTON_POSITIVE, "去购买")
        assertTrue(shadowOf(a).nextStartedActivity.getStringExtra("url")!!.contains("entranceid=3"))

        // Choosing the second own row makes node 2 current and finishes the list. The running main
        // screen changes its node name at once, and a fresh launch still shows it.
        row(a, R.id.section_mine_list, 1).performClick()
        assertTrue(a.isFinishing)
        assertEquals("2", um.currentNodeInfo!!.getString("id"))
        assertEquals("日本 01", main.text(R.id.main_section_name)) // told at once, not only on resume
        closeScreens()
        assertEquals("日本 01", launch().text(R.id.main_section_name))
    }

    /**
     * Starts in auto mode. Each pass opens the picker and checks that the current mode's image has
     * the yellow background. It then picks the other mode and checks UserManager's flag, the
     * router name derived from it and the main screen's label.
     */
    @Test fun modeGoesThroughUserManagerAndPicksTheRoute() {
        um.changeModelType(false)
        val main = launch()
        for (global in listOf(true, false)) {
            val pick = Robolectric.buildActivity(SelectModelView::class.java).setup().get()
            val current = if (global) R.id.autoModelImage else R.id.globalModelImage
            assertEquals(R.drawable.shape_yellow_round_corners, shadowOf(pick.findViewById<View>(current).background).createdFromResId)
            pick.findViewById<View>(if (global) R.id.selectGlobalModel else R.id.selectAutoModel).performClick()
            assertTrue(pick.isFinishing)
            assertEquals(global, um.globalModel)
            assertEquals(if (global) "bypass-lan" else "gfwlist", um.getRouter())
            assertEquals(if (global) "全局模式" else "智能模式", main.text(R.id.main_model_name))
        }
    }
}
