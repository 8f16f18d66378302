/*
 * Drives MainNewActivity under Robolectric against the server and signed-in user that MainScreens
 * prepares, and checks what each part of the main screen shows and which screen, dialog or toast a
 * tap leads to. Each test calls launch() to build and resume the activity. It then acts through
 * clicks, a key shortcut or UserManager refresh calls, and reads views or the next started intent.
 * Changes made to the server or to the user record reach the screen only after a UserManager call
 * such as checkPromoCount or getGlobalNotice. So tests make that call and then poll with
 * Backend.await until the view updates.
 */
package com.alsarex.skyso.mainscreens

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.tencent.qq.QQ
import com.alsarex.skyso.JsWebViewAct
import com.alsarex.skyso.MainNewActivity
import com.alsarex.skyso.NodeListAct
import com.alsarex.skyso.R
import com.alsarex.skyso.RegistAct
import com.alsarex.skyso.RootActivity
import com.alsarex.skyso.backend.Backend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainNewActivityTest : MainScreens<MainNewActivity>(MainNewActivity::class.java) {

    /**
     * The binding labels are read from the current user when the screen resumes, which is why
     * switchUser pauses and resumes the activity before the email label is checked again.
     */
    @Test fun drawerShowsAccountAndBindsQqButNotAMissingWechat() {
        val a = launch()
        a.click(R.id.nav_left)
        assertTrue(a.isInitLeftView) // the drawer's views are set up on its first opening
        assertEquals("天速 ID: " + user.uid, a.text(R.id.tiansuIDLable))
        assertEquals("邮箱: " + user.email, a.text(R.id.bindEmaiLable))
        assertFalse(a.shown(R.id.bindEmailButton))
        val quick = switchUser("q${System.nanoTime()}@nomail.example") // placeholder address: not bound yet
        assertEquals("邮箱: ", a.text(R.id.bindEmaiLable))
        a.click(R.id.bindEmailButton)
        next(RegistAct::class.java)

        // The install flags live on UserManager rather than on the device. With QQ marked
        // installed and a ShareSDK test account set, the QQ bind goes through and is recorded on
        // the switched user (quick), not the first one. With WeChat marked missing, its button
        // only toasts.
        um.isInstallQQ = true
        um.isInstallWX = false
        ShareSDK.testAccount(QQ.NAME, "qq-user", "qq-union", "nick")
        assertEquals("QQ: ", a.text(R.id.bindQQLable))
        a.click(R.id.bindQQButton)
        // The bind finishes asynchronously, so the label is polled until it reads as bound; only
        // after that is the button's hidden state meaningful.
        Backend.await { a.text(R.id.bindQQLable) == "QQ: 已绑定" }
        assertFalse(a.shown(R.id.bindQQButton))
        assertTrue(quick.platforms.has("2"))
        a.click(R.id.bindWxButton)
        assertEquals("请安装微信后再试", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Each entry starts one activity, and next() takes them off the application's started-activity
     * queue in order, so the checks must follow the click order. The three web entries all open
     * JsWebViewAct and differ only in the title extra.
     */
    @Test fun leftMenuOpensNodeListContactOrdersFaqAndCoupons() {
        val a = launch()
        a.click(R.id.nav_left)
        a.click(R.id.Left_selectNode)
        next(NodeListAct::class.java)
        a.click(R.id.Left_orderlist)
        next(JsWebViewAct::class.java, "订单记录")
        a.click(R.id.Left_toFaq)
        next(JsWebViewAct::class.java, "常见问题")
        a.click(R.id.Left_topromo)
        next(JsWebViewAct::class.java, "优惠券")
        a.click(R.id.Left_myContact)
        // The message is matched by prefix only, so lines after the QQ and WeChat ones don't
        // affect the test. The positive button copies just the WeChat id, read back from the
        // clipboard's first item.
        assertTrue(dialog()!!.findViewById<TextView>(android.R.id.message).text.startsWith("QQ: 123456789\n微信: example_wechat"))
        press(BUTTON_POSITIVE, "复制微信")
        assertEquals("example_wechat", a.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    }

    @Test fun navRightOpensNoticeCentreAndMarksUnread() {
        val a = launch()
        val icon = a.findViewById<View>(R.id.nav_right)
        assertEquals(R.drawable.ic_homeright_unread, shadowOf(icon.background).createdFromResId) // the count came before the screen
        a.click(R.id.nav_right)
        next(JsWebViewAct::class.java, "消息中心")
        // After notices 1 and 2 are marked read on the user and checkNoticeCount runs again, the
        // icon is expected to switch back to the plain drawable.
        user.readNotices += listOf("1", "2")
        um.checkNoticeCount()
        Backend.await { shadowOf(icon.background).createdFromResId == R.drawable.ic_homeright }
    }

    /**
     * The tip depends on the coupon count. With one coupon it names that coupon's value. With two
     * or more it gives only the count: adding a second coupon of value 5 turns the text into the
     * two-coupon form with no value. With none it is hidden.
     */
    @Test fun couponTipShowsOneWithItsValueSeveralOrNone() {
        val a = launch()
        assertEquals("你有1张10元优惠券，可用于续费或用于解锁新节点~", a.text(R.id.main_message_tip))
        a.click(R.id.main_message_tip)
        next(JsWebViewAct::class.java, "优惠券")
        user.coupons.put(JSONObject("""{"id":"x","promoInfo":{"value":"5"}}"""))
        um.checkPromoCount()
        Backend.await { a.text(R.id.main_message_tip) == "你有2张优惠券，可用于续费或用于解锁新节点~" }
        assertTrue(a.shown(R.id.main_message_tip))
        // Index 1 is removed before index 0 because JSONArray.remove shifts later items down; the
        // other order would leave index 1 out of range on the second call.
        user.coupons.remove(1)
        user.coupons.remove(0)
        um.checkPromoCount()
        Backend.await { !a.shown(R.id.main_message_tip) }
    }

    /**
     * The banner takes its text, colour index, click behaviour and time window from the server's
     * first notice, which getGlobalNotice reads again after each change.
     */
    @Test fun noticeBannerFollowsItsWindowColourAndJumpType() {
        val a = launch()
        val tip = a.findViewById<TextView>(R.id.main_notice_tip)
        assertTrue(a.shown(R.id.main_notice_tip))
        assertEquals("春节期间客服回复可能延迟，敬请谅解", tip.text)
        assertEquals(a.getColor(R.color.color_notice_1), (tip.background as ColorDrawable).color)
        tip.performClick() // jumptype 2: custom tab
        // A custom-tab intent carries EXTRA_SESSION, which is how it is told apart from the plain
        // browser VIEW intent checked further down.
        assertTrue(next().hasExtra(CustomTabsIntent.EXTRA_SESSION))

        // Changing bgcolor to 3 must switch the background to color_notice_3, and jumptype 1 must
        // switch the tap to an ordinary browser intent.
        server.notices.getJSONObject(0).put("bgcolor", 3).put("jumptype", 1)
        um.getGlobalNotice()
        Backend.await { (tip.background as ColorDrawable).color == a.getColor(R.color.color_notice_3) }
        tip.performClick() // jumptype 1: the browser
        val browser = next()
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("http://www.alpha.example/notice/1", browser.dataString)
        assertFalse(browser.hasExtra(CustomTabsIntent.EXTRA_SESSION))

        server.notices.getJSONObject(0).put("et", 0) // window over
        um.getGlobalNotice()
        Backend.await { !a.shown(R.id.main_notice_tip) }
    }

    /**
     * With notice on in the version answer, launch shows an update dialog whose neutral button
     * silences this version. A second launch still asks the server but shows nothing. Setting
     * aforce brings the dialog back with the neutral button hidden, and the positive button opens
     * the download link.
     */
    @Test fun updateDialogSilencesAVersionForAWeekUnlessForced() {
        server.version.put("notice", true)
        launch()
        Backend.await { dialog() != null }
        assertEquals("官网下载", (dialog() as AlertDialog).getButton(BUTTON_NEGATIVE).text)
        press(BUTTON_NEUTRAL, "不再提示")

        closeScreens()
        // Counting version requests first lets the test wait for the second launch's own request
        // rather than the one left over from the first launch.
        val asked = server.log.count { it.first == "/untoken/version" }
        launch()
        Backend.await { server.log.count { it.first == "/untoken/version" } > asked }
        // The sleep gives the answer to that request time to arrive before the await lets its
        // handling run.
        Thread.sleep(300)
        Backend.await { true } // its answer has been handled
        assertNull(dialog())

        closeScreens()
        server.version.put("aforce", true)
        launch()
        Backend.await { dialog() != null }
        assertEquals(View.GONE, (dialog() as AlertDialog).getButton(BUTTON_NEUTRAL).visibility)
        press(BUTTON_POSITIVE, "立即更新")
        assertEquals("http://www.alpha.example/download/skyso-3.2.0.apk", next().dataString)
    }

    /**
     * The expiry is set three days and one hour ahead. The extra hour keeps the remaining time
     * from dropping below 3 days while the test runs, so the label reads 3 days. With no packages
     * left, the name falls back to the prompt text and the remaining-time row is hidden.
     */
    @Test fun showsNodeNameAndRemainingDaysUntilTheNodeIsGone() {
        val a = launch()
        assertEquals("香港 01", a.text(R.id.main_section_name))
        server.setPackageExpire(user.uid, server.now() + 3 * 86400 + 3600)
        um.refreshSpeedList()
        Backend.await { a.text(R.id.vipLeftTimeLable) == "剩余时长： 3天" }
        user.packages.clear()
        um.refreshSpeedList()
        Backend.await { a.text(R.id.main_section_name) == "请选择节点" }
        assertFalse(a.shown(R.id.leftTimeView))
    }

    /**
     * onKeyShortcut is called directly with Ctrl in the meta state; the stats view shows the
     * testing text at once, before any result.
     */
    @Test fun ctrlTTestsTheConnectionInTheStatsBar() {
        val a = launch()
        a.onKeyShortcut(KeyEvent.KEYCODE_T, KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_T, 0, KeyEvent.META_CTRL_ON))
        assertEquals("正在测试连接…", a.text(R.id.stats))
    }

    /**
     * The negative button leaves the activity open. Confirming starts RootActivity, finishes this
     * screen and clears the user id in UserManager.
     */
    @Test fun logoutAsksForConfirmationThenReturnsToRoot() {
        val a = launch()
        a.click(R.id.logoutButton)
        press(BUTTON_NEGATIVE)
        assertFalse(a.isFinishing)
        a.click(R.id.logoutButton)
        press(BUTTON_POSITIVE, "确定")
        next(RootActivity::class.java)
        assertTrue(a.isFinishing)
        assertNull(um.uid)
    }
}
