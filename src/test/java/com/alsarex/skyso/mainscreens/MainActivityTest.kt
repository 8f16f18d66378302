/*
 * Robolectric tests of MainActivity: drawer menu, global-mode switch, connect button and Ctrl+G,
 * email and QQ binding, notice tip and the forced update dialog. Each test launches the screen
 * through the MainScreens helpers (launch, next, press, dialog, switchUser). It then checks views,
 * started activities, the clipboard or UserManager state.
 */
package com.alsarex.skyso.mainscreens

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.KeyEvent
import android.view.View
import android.widget.Switch
import android.widget.TextView
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.tencent.qq.QQ
import com.alsarex.skyso.Core
import com.alsarex.skyso.JsWebViewAct
import com.alsarex.skyso.MainActivity
import com.alsarex.skyso.NodeListAct
import com.alsarex.skyso.R
import com.alsarex.skyso.RegistAct
import com.alsarex.skyso.backend.Backend
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : MainScreens<MainActivity>(MainActivity::class.java) {

    @Test fun navigationMenuOpensCouponsNodeListOrdersFaqAndContact() {
        val a = launch()
        val menu = a.findViewById<NavigationView>(R.id.navigation).menu
        // Each menu item is performed directly, and next is given the expected activity class and,
        // for web pages, the expected title.
        menu.performIdentifierAction(R.id.promo, 0)
        next(JsWebViewAct::class.java, "优惠券")
        menu.performIdentifierAction(R.id.nodelist, 0)
        next(NodeListAct::class.java)
        menu.performIdentifierAction(R.id.order, 0)
        next(JsWebViewAct::class.java, "订单记录")
        menu.performIdentifierAction(R.id.faq, 0)
        next(JsWebViewAct::class.java, "常见问题")
        menu.performIdentifierAction(R.id.contact, 0)
        // The contact item opens a dialog whose message starts with the QQ and WeChat contacts.
        assertTrue(dialog()!!.findViewById<TextView>(android.R.id.message).text.startsWith("QQ: 123456789\n微信: example_wechat"))
        press(BUTTON_POSITIVE, "复制微信")
        // The positive button must have put the WeChat id on the clipboard.
        assertEquals("example_wechat", a.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    }

    @Test fun globalModeSwitchAsksAndCancelTurnsItBackOff() {
        val a = launch()
        val switch = a.findViewById<Switch>(R.id.main_mode_switch)
        // Setting isChecked fires the switch listener, which asks for confirmation. The negative
        // button turns the switch back off and leaves globalModel false.
        switch.isChecked = true
        press(BUTTON_NEGATIVE)
        assertFalse(switch.isChecked)
        assertFalse(um.globalModel)
        switch.isChecked = true
        press(BUTTON_POSITIVE, "确定")
        assertTrue(um.globalModel)
        // The route is bypass-lan in global mode and gfwlist otherwise. Switching off takes effect
        // with no dialog to answer.
        assertEquals("bypass-lan", um.getRouter())
        switch.isChecked = false
        assertEquals("gfwlist", um.getRouter())
    }

    @Test fun connectButtonOrCtrlGOpensTheNodeListWithoutANodeElseStartsTheService() {
        val a = launch()
        a.onKeyShortcut(KeyEvent.KEYCODE_G, KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_G, 0, KeyEvent.META_CTRL_ON))
        assertEquals("127.0.0.1", Core.currentProfile!!.first.host)
        assertEquals(8388, Core.currentProfile!!.first.remotePort)
        assertEquals(Core.serviceClass.name, shadowOf(app).nextStartedService.component!!.className)
        // Clearing the user's packages empties the refreshed node list, so currentNodeInfo becomes
        // null and the button opens the node list instead.
        user.packages.clear()
        um.refreshSpeedList()
        Backend.await { um.currentNodeInfo == null }
        a.click(R.id.main_connection_button)
        next(NodeListAct::class.java)
    }

    @Test fun drawerBindsEmailAndQq() {
        val a = launch()
        val quick = switchUser("q${System.nanoTime()}@accounts.example") // placeholder address
        a.click(R.id.iv_common_back)
        // After switching users, the drawer title shows the new uid and the email button offers
        // binding.
        assertEquals("Skyso ID: " + quick.uid, a.text(R.id.email_title))
        assertEquals("绑定邮箱", a.text(R.id.bindEmailButton))
        a.click(R.id.bindEmailButton)
        next(RegistAct::class.java)
        um.isInstallQQ = true
        // Giving ShareSDK a QQ account makes the button ready to bind. Once clicked, it shows
        // bound, is disabled, and the server records key "2" for the user.
        ShareSDK.testAccount(QQ.NAME, "qq-user", "qq-union", "nick")
        Backend.await { a.text(R.id.bindQQButton) == "绑定QQ" }
        a.click(R.id.bindQQButton)
        Backend.await { a.text(R.id.bindQQButton) == "已绑定QQ" }
        assertFalse(a.findViewById<View>(R.id.bindQQButton).isEnabled)
        assertTrue(quick.platforms.has("2"))
    }

    @Test fun noticeTipOpensItsDialogAndDetails() {
        server.notices.getJSONObject(0).put("content", "客服回复可能延迟")
        um.getGlobalNotice()
        // The screen is launched only after the notice with content arrives, so it builds the tip
        // from that notice.
        Backend.await { um.mainNoticeTip!!.has("content") }
        val a = launch()
        assertEquals("春节期间客服回复可能延迟，敬请谅解", a.text(R.id.main_notice_tip))
        a.click(R.id.main_notice_tip)
        assertEquals("春节期间服务公告", shadowOf(dialog() as AlertDialog).title)
        // The negative button opens the notice's detail page.
        press(BUTTON_NEGATIVE, "查看详情")
        assertEquals("http://www.alpha.example/notice/1", next().dataString)
    }

    @Test fun updateDialogIsForcedAndShowsAgainAfterItsButton() {
        server.version.put("notice", true)
        launch()
        Backend.await { dialog() != null }
        // The neutral button is hidden, so the dialog offers no way out. After the download button
        // opens its page, the dialog is showing again.
        assertEquals(View.GONE, (dialog() as AlertDialog).getButton(BUTTON_NEUTRAL).visibility)
        press(BUTTON_NEGATIVE, "官网下载")
        assertEquals("http://www.alpha.example/download", next().dataString)
        assertTrue(dialog() != null)
    }
}
