/*
 * Main screen of a proxy client, driving a background service through ShadowsocksConnection.
 * Service state arrives through the callback methods and changeState, which copies it onto the
 * status image, the status text and the connect button. The next service start or stop goes
 * through toggle. ssConnectAction writes the chosen node's JSON and a serialized user payload into
 * the current Profile, saves it, then calls toggle. Node choice, promos, notices, bind info and
 * remote config come from the UserManager singleton and are redrawn in onResume and UserManager
 * callbacks. onCreate must run setContentView and initProfile before connection.connect, because
 * the callbacks write to views and ssConnectAction dereferences Core.currentProfile.
 */
package com.alsarex.skyso

import android.app.Activity
import android.app.AlertDialog
import android.app.backup.BackupManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.os.DeadObjectException
import android.os.Handler
import android.text.ClipboardManager
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.PreferenceDataStore
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.tencent.qq.QQ
import cn.sharesdk.wechat.friends.Wechat
import com.baidu.mobstat.StatService
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.kaopiz.kprogresshud.KProgressHUD
import com.alsarex.skyso.aidl.IShadowsocksService
import com.alsarex.skyso.aidl.ShadowsocksConnection
import com.alsarex.skyso.aidl.TrafficStats
import com.alsarex.skyso.bg.BaseService
import com.alsarex.skyso.database.Profile
import com.alsarex.skyso.database.ProfileManager
import com.alsarex.skyso.preference.DataStore
import com.alsarex.skyso.preference.OnPreferenceDataStoreChangeListener
import com.alsarex.skyso.utils.AppRequest
import com.alsarex.skyso.utils.DirectBoot
import com.alsarex.skyso.utils.SingleInstanceActivity
import com.alsarex.skyso.utils.StatusBarUtils
import com.alsarex.skyso.utils.UUIDS
import com.alsarex.skyso.utils.UserManager
import com.alsarex.skyso.widget.StatsBar
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import org.json.JSONException
import org.json.JSONObject

/**
 * Receives service callbacks, public data-store changes and drawer item clicks. All setup in
 * onCreate happens only when SingleInstanceActivity.register returns non-null.
 */
class MainActivity : AppCompatActivity(), ShadowsocksConnection.Callback, OnPreferenceDataStoreChangeListener, NavigationView.OnNavigationItemSelectedListener {

    /**
     * Gates the drawer refresh in onResume and in resetBindInfo. Nothing in this class sets it to
     * true; it is internal, so the listener classes in the package can reach it.
     */
    internal var isInitLeftView = false
    /**
     * True while global mode is in effect. globalModelChange tears global mode down only when this
     * is set, so unchecking a switch whose confirmation was never accepted changes nothing.
     */
    internal var isSelectGlobalModel = false

    /**
     * Bound in onCreate and used only by the Ctrl+T shortcut.
     */
    private lateinit var stats: StatsBar

    /**
     * Lazily looked up coordinator that anchors every Snackbar built by the function of the same
     * name below.
     */
    val snackbar: CoordinatorLayout by lazy {findViewById<CoordinatorLayout>(R.id.snackbar)}


    /**
     * Builds the Snackbar without showing it, so callers can still change its text (as
     * onActivityResult does) before calling show().
     */
    fun snackbar(text: CharSequence = ""): Snackbar = Snackbar.make(snackbar, text, Snackbar.LENGTH_LONG)

    /**
     * Lazy, so ContextCompat.getColor runs only after the activity has a context. OR-ing with
     * 0xFF000000 forces the alpha byte to fully opaque whatever the resource holds.
     */
    private val customTabsIntent: CustomTabsIntent by lazy { CustomTabsIntent.Builder()
            .setToolbarColor(ContextCompat.getColor(this, R.color.material_primary_500) or 0xFF000000.toInt()).build() }
    fun launchUrl(uri: String) {
        try {
            // When no app can handle the custom tab intent, the URL is shown in a snackbar instead
            // of crashing.
            customTabsIntent.launchUrl(this, Uri.parse(uri))
        } catch (_: ActivityNotFoundException) {
            snackbar(uri).show()
        }
    }
    /**
     * Last state passed to changeState. Only that method writes it, and toggle and speedChange
     * read it to decide whether to stop the service.
     */
    var state = BaseService.State.Idle
        private set

    /**
     * Created with the no-argument constructor on the main thread, so posted work runs on the UI
     * looper. onDestroy clears its queue.
     */
    private val handler = Handler()
    /**
     * connect happens in onCreate and disconnect in onDestroy; onBinderDied repeats the pair.
     */
    internal val connection = ShadowsocksConnection(handler, true)

    /**
     * Service pushes are forwarded to changeState with the message. The profile name argument is
     * not passed on.
     */
    override fun stateChanged(state: BaseService.State, name: String?, msg: String?) = changeState(state, msg, true)

    /**
     * Required by the callback interface; this screen does not show per-profile traffic.
     */
    override fun trafficUpdated(profileId : Long, stats: TrafficStats) {
    }
    override fun trafficPersisted(profileId: Long) {
    }
    /**
     * Only Connecting, Connected and Stopping get their own look. Every other state resets the
     * button to the connect text and blue shape and may show msg in a dialog. The state is stored
     * after the views change, and stateListener is told last.
     */
    private fun changeState(state: BaseService.State, msg: String? = null,  animate: Boolean = false) {
        when (state) {
            BaseService.State.Connecting -> {
                findViewById<Button>(R.id.main_connection_button).text = "正在连接"
                findViewById<TextView>(R.id.status).text = "状态：正在连接"
            }
            BaseService.State.Connected -> {
                findViewById<ImageView>(R.id.status_img).setImageResource(R.drawable.ss_on)
                findViewById<TextView>(R.id.status).text = "状态：已连接"
                findViewById<Button>(R.id.main_connection_button).setBackgroundResource(R.drawable.shape_yellow_round_corners)
                findViewById<Button>(R.id.main_connection_button).text = "断开连接"
            }
            BaseService.State.Stopping -> {
                findViewById<ImageView>(R.id.status_img).setImageResource(R.drawable.ss_off)
                findViewById<TextView>(R.id.status).text = "状态：正在关闭"
            }
            else -> {
                if (msg != null)
                 try {
                    // The message may be JSON from the service. For example,
                    // {"code":3,"msg":"..."} shows the msg text in a dialog whose button and key
                    // listeners both receive 3. Valid JSON without "code" shows no dialog.
                    var msgDic : JSONObject = JSONObject(msg)
                    if (msgDic.has("code")) {
                        var code = msgDic.getInt("code")
                         AlertDialog.Builder(this).setTitle("提示").setMessage(msgDic.getString("msg")).setPositiveButton("知道了", ChangeStateOkListener(this, code)).setOnKeyListener(ChangeStateKeyListener(this, code)).show()

                    }
                }catch (e : JSONException){
                     // Text that is not JSON, such as a plain error string, is shown as-is with a
                     // button that only dismisses.
                     AlertDialog.Builder(this).setTitle("提示").setMessage(msg).setPositiveButton("知道了", null).show()

                }
                findViewById<Button>(R.id.main_connection_button).text = "点我连接"
                findViewById<Button>(R.id.main_connection_button).setBackgroundResource(R.drawable.shape_blue_round_corners)
                findViewById<TextView>(R.id.status).text = "状态：未连接"
            }
        }
        this.state = state


        // Static and shared by every instance. Nothing in this class assigns it, so the safe call
        // skips it while null.
        stateListener?.invoke(state)
    }

    /**
     * Shows the banner only while the current epoch second lies strictly between "st" and "et".
     * With st=100 and et=200, second 150 shows it, but 100 or 200 hide it. A missing "st", "et" or
     * "desc" key throws JSONException.
     */
    fun refreshNoticeTip(){
        // With no notice configured, the run block hides the banner and its Unit result ends the
        // method.
        var noticeTip : JSONObject = UserManager.instance.mainNoticeTip ?: return run {
            findViewById<TextView>(R.id.main_notice_tip).visibility = View.GONE
        }
        var currentTime = System.currentTimeMillis()/1000
        if (currentTime > noticeTip.getInt("st") && currentTime < noticeTip.getInt("et")){
            findViewById<TextView>(R.id.main_notice_tip).visibility = View.VISIBLE
            if (noticeTip.has("bgcolor")){
                var bgColor = noticeTip.getInt("bgcolor")
                // Only the values 1 to 3 change the background; any other bgcolor leaves the
                // banner's current background in place.
                when (bgColor) {
                    1 -> findViewById<TextView>(R.id.main_notice_tip).setBackgroundResource(R.color.color_notice_1)
                    2 -> findViewById<TextView>(R.id.main_notice_tip).setBackgroundResource(R.color.color_notice_2)
                    3 -> findViewById<TextView>(R.id.main_notice_tip).setBackgroundResource(R.color.color_notice_3)
                }
            }
            findViewById<TextView>(R.id.main_notice_tip).text = noticeTip.getString("desc")
            findViewById<TextView>(R.id.main_notice_tip).setOnClickListener(NoticeTipClickListener(this, noticeTip))
        }else{
            findViewById<TextView>(R.id.main_notice_tip).visibility = View.GONE
        }
    }
    /**
     * A running service is stopped. Otherwise VPN mode first asks for VPN consent under request
     * code 1. A null intent from VpnService.prepare means consent was already given, so
     * onActivityResult is called directly to reuse its start path. Any other serviceMode starts at
     * once.
     */
    private fun toggle() = if (state.canStop) Core.stopService() else if (DataStore.serviceMode == "vpn") {
        val intent = VpnService.prepare(this)
        if (intent != null) startActivityForResult(intent, 1) else onActivityResult(1, Activity.RESULT_OK, null)
    } else Core.startService()
    /**
     * service.state is an index into State.values(), so the enum order must match the numbers the
     * service sends. A service that died between binding and this call reads as Idle.
     */
    override fun onServiceConnected(service: IShadowsocksService) = changeState(try {
        BaseService.State.values()[service.state]
    } catch (_: DeadObjectException) {
        BaseService.State.Idle
    })
    override fun onServiceDisconnected() = changeState(BaseService.State.Idle)
    /**
     * Drops the dead binding before binding again, so the callbacks attach to the new service
     * instance.
     */
    override fun onBinderDied() {
        connection.disconnect(this)
        connection.connect(this, this)
    }
    /**
     * Request code 1 matches the VPN consent launch in toggle. A refusal shows the
     * permission-denied snackbar and does not start the service.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = when (requestCode) {
        1 -> if (resultCode == Activity.RESULT_OK) Core.startService() else
            snackbar().setText(R.string.vpn_permission_denied).show()
        else -> super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Runs only when there is no current profile. It creates one named Skyso with id 0 and
     * switches to whatever id the object holds after createProfile.
     */
    fun initProfile() {
        if (Core.currentProfile == null) {
            val mainProfile: Profile = Profile();
            mainProfile.name = "Skyso"
            mainProfile.id = 0
            ProfileManager.createProfile(mainProfile)
            Core.switchProfile(mainProfile.id)
        }
    }
    // 连接sk服务器
    fun ssConnectAction(sinfo : JSONObject) {
        // The !! relies on initProfile having run in onCreate. A missing key in sinfo throws
        // JSONException before updateProfile, so nothing is saved for that call.
        val profile = Core.currentProfile!!.first
        profile.name = sinfo.getString("name")
        profile.method = sinfo.getString("authscheme")
        profile.host = sinfo.getString("enhost")
        profile.remotePort = sinfo.getJSONObject("info").getInt("port")
        profile.password = sinfo.getJSONObject("info").getString("password")
        profile.route  = UserManager.instance.getRouter()
        // The remote DNS is fixed here instead of coming from the node data.
        profile.remoteDns = "114.114.114.114"
        profile.udpdns = true
        var userInfo : JSONObject = JSONObject()
        var pw = UserManager.instance.localUser?.getString("password")
        var uin = UserManager.instance.uin
        userInfo.put("uid", UserManager.instance.uid)
        if (UserManager.instance.ispad){
            userInfo.put("ispad", "1")
        } else {
            userInfo.put("ispad", "0")
        }
        userInfo.put("speedid", sinfo.getJSONObject("info").getString("id"))
        userInfo.put("uin", uin)
        // pw!! throws when there is no local user or password. The pin is characters 8 to 17 of
        // the 32-character hex digest, so ten characters such as "3c59dc048e" for a digest whose
        // ninth to eighteenth digits are those.
        var pin = getMd5(pw!!)
        pin = pin.substring(8, 18)
        userInfo.put("pin", pin)
        // sn is the current epoch time in whole seconds, sent as a string.
        userInfo.put("sn", (System.currentTimeMillis()/1000).toString())
        userInfo.put("version", "3.1.3")
        userInfo.put("url", AppRequest.getInstance().API_DOMAIN)
        var userString = userInfo.toString()
        profile.userinfo = userString
        ProfileManager.updateProfile(profile)
        // DirectBoot is refreshed only when the edited profile is the active one and direct-boot
        // awareness is on.
        if (DataStore.profileId == profile.id && DataStore.directBootAware) DirectBoot.update()
        // toggle stops rather than starts if the service can already be stopped, so this call only
        // connects from a stopped state.
        toggle()
    }
    /**
     * Lowercase hex MD5 of the UTF-8 bytes. Each byte is masked with 0xff so negative bytes map to
     * 0 to 255, then padded to two digits. For example, byte -1 gives "ff" and byte 10 gives "0a".
     * Returns an empty string if MD5 is unavailable.
     */
    fun getMd5(string : String): String {
        var md : MessageDigest
        try {
            md = MessageDigest.getInstance("MD5")
            var digest = md.digest(string.toByteArray())
        var md5 = StringBuffer()
        for (b in digest){
            var tmpStr = Integer.toHexString(b.toInt() and 0xff)
            if (tmpStr.length < 2){
                tmpStr = "0" + tmpStr
            }
            md5.append(tmpStr)
        }
        return md5.toString()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            return ""
        }
    }


    /**
     * isOnEva makes the next onResume call EvaDone once. onEvaTime is in epoch seconds.
     */
    private var isOnEva = false
    private var  onEvaTime = 0L

    /**
     * Redraws promos, the notice banner and the node name on every return to this screen, for
     * example after NodeListAct. speedChange also restarts the connection if the node changed
     * meanwhile.
     */
    override fun onResume() {
        super.onResume()
        refreshPromo()
        refreshNoticeTip()
        speedChange()
        showSpeedInfo()
         if (isInitLeftView) {
             initUserInfo()

         }
         if (isOnEva) {
             isOnEva = false
             EvaDone()
         }
    }


    /**
     * Last node seen by speedChange; only a change of its "id" triggers a reconnect.
     */
    private var temSelectNodeinfo: JSONObject? = null
    /**
     * Created in onCreate; the QQ and WeChat authorization methods show it.
     */
    lateinit var progress: KProgressHUD

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (SingleInstanceActivity.register(this) != null) {
            setContentView(R.layout.layout_main)
            stats = findViewById(R.id.stats)

            StatService.start(this)
            findViewById<TextView>(R.id.versionLable).text = "V: 3.1.3"
            StatusBarUtils.setStatusBarLightMode(this)

            // 连接SS服务器前需要配置节点信息
            initProfile()
            findViewById<ImageView>(R.id.iv_common_back).setBackgroundResource(R.drawable.home_panl)
            findViewById<ImageView>(R.id.iv_right).setBackgroundResource(R.drawable.notice_off)
            findViewById<ImageView>(R.id.iv_right).setOnClickListener(ToNoticeWebListener(this))
            findViewById<TextView>(R.id.main_message_tip).setOnClickListener(PromoClickListener(this))

            // Sets the idle texts and button look before the service connection can report a real
            // state.
            changeState(BaseService.State.Idle)
            // 连接服务 SK服务
            connection.connect(this, this)
            // Unregistered in onDestroy; until then serviceMode changes reach
            // onPreferenceDataStoreChanged.
            DataStore.publicStore.registerChangeListener(this)
            findViewById<ImageView>(R.id.iv_common_back).setOnClickListener(DrawerOpenListener(this))
            findViewById<TextView>(R.id.tv_title).text = "天速Skyso"
            findViewById<NavigationView>(R.id.navigation).setNavigationItemSelectedListener(this)
            var handle = Handler()
            // Runs RefreshSpeedListRunnable 300 ms after creation on a separate main-thread
            // Handler, which onDestroy does not clear.
            handle.postDelayed(RefreshSpeedListRunnable, 300)
            checkIsShowGuid()
            // The saved global mode is applied to the switch before its change listener is
            // attached below. Setting isChecked therefore does not open the confirmation dialog.
            if (UserManager.instance.globalModel){
                isSelectGlobalModel = true
                findViewById<Switch>(R.id.main_mode_switch).isChecked = true
            }
            findViewById<LinearLayout>(R.id.main_section_layout).setOnClickListener(ToSelectNodeListListener(this))
            findViewById<Switch>(R.id.main_mode_switch).setOnCheckedChangeListener(GlobalModeChangeListener(this))
            findViewById<TextView>(R.id.logoutButton).setOnClickListener(LogoutClickListener(this))
            UserManager.instance.setSpeedchangeListener(MainSpeedChangeCallback(this))
            UserManager.instance.setUserChangeListener(UserChangeCallback(this))
            findViewById<Button>(R.id.main_connection_button).setOnClickListener(ConnectButtonListener(this))

            AppRequest.getInstance().checkUpdate(0, CheckUpdateCallback(this))
            checkCanComment()
            checkBindInfo()
            progress = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
            // The bottom text is replaced only when the config has a non-empty home_btn value.
            if(UserManager.instance.localConfog.has("home_btn")&&!TextUtils.isEmpty(
                    UserManager.instance.localConfog.getString("home_btn")))
            findViewById<TextView>(R.id.bottomText).text=UserManager.instance.localConfog.getString("home_btn")

        }
    }

    /**
     * Checking opens a confirmation dialog, and its listeners apply or revert the choice.
     * Unchecking clears the stored preference and flag. If the service is connected, it is stopped
     * and GlobalModelConnectRunnable is posted 200 ms later.
     */
    fun globalModelChange(checked : Boolean){
        if (checked){
            android.app.AlertDialog.Builder(this).setTitle("提示").setPositiveButton("确定", GlobalModelChangeListener(this, checked)).setNegativeButton(R.string.no, GlobalModelCancelListener(this)).setMessage("开启全局模式会导致国外的一些APP无法正常使用，建议仅在国内资源无法访问情况下开启全局。").create().show()
        } else if (isSelectGlobalModel) {
            UserManager.instance.preferences.globalModel = null
            UserManager.instance.globalModel = false
            if (state == BaseService.State.Connected) {
                Core.stopService()
                var handler = Handler()
                handler.postDelayed(GlobalModelConnectRunnable(this), 200)
            }
            isSelectGlobalModel = false
        }
    }
    /**
     * Swaps the toolbar icon according to the unread-notice flag.
     */
    fun checkUserNotice(){
        if (UserManager.instance.isHasNewNotice) {
            findViewById<ImageView>(R.id.iv_right).setBackgroundResource(R.drawable.notice_on)
        } else {
            findViewById<ImageView>(R.id.iv_right).setBackgroundResource(R.drawable.notice_off)
        }
    }

    /**
     * Handles three cases. With no node, the cache is cleared and a connected service is stopped.
     * The first node seen is only remembered. A different id is remembered, and a connected
     * service is restarted. For example, cached id "12" and current id "15" while Connected leads
     * to stopService and then SpeedChangeRunnable 300 ms later. States other than Connected are
     * left alone.
     */
    fun speedChange() {
        showSpeedInfo()
        UserManager.instance.currentNodeInfo ?: run {
            temSelectNodeinfo= null
            if (state == BaseService.State.Connected){
                Core.stopService()
            }
            return
        }
        if (temSelectNodeinfo == null){
            temSelectNodeinfo = UserManager.instance.currentNodeInfo
        } else {
            if (temSelectNodeinfo!!.getString("id") != UserManager.instance.currentNodeInfo!!.getString("id")) {
                temSelectNodeinfo = UserManager.instance.currentNodeInfo
                if (state == BaseService.State.Connected){
                    Core.stopService()
                    var handler = Handler()
                    handler.postDelayed(SpeedChangeRunnable(this), 300)
                }
            }
        }

    }

    fun showSpeedInfo() {
        if (UserManager.instance.currentNodeInfo == null) {
            findViewById<TextView>(R.id.main_section_name).text =  "请选择节点"
        } else {
            var nodeInfo : JSONObject? = UserManager.instance.currentNodeInfo
            var name = nodeInfo?.getString("name")
            findViewById<TextView>(R.id.main_section_name).text =  name
        }
    }

    /**
     * Null input does nothing. The text goes to the clipboard through the
     * android.text.ClipboardManager text property, and the toast is optional.
     */
    internal fun fuzhi(s: String?, alert: Boolean) {
        s ?: return
        val cmb = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cmb.text = s
        if (alert){
            Toast.makeText(this, "已复制", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Bind buttons are refreshed first. An email containing "accounts.example" counts as unbound:
     * the id is shown and the bind button is enabled. Any other email is shown and the button is
     * disabled.
     */
    fun initUserInfo() {
        resetBindInfo()
        if (UserManager.instance.localUser == null){
            return
        }
        var userinfo = UserManager.instance.localUser!!
        var email = userinfo.getString("email")
        if (email.contains("accounts.example")){
            findViewById<TextView>(R.id.email_title).text = "Skyso ID: "+UserManager.instance.uid
            findViewById<TextView>(R.id.bindEmailButton).isEnabled = true
            findViewById<TextView>(R.id.bindEmailButton).setBackgroundResource(R.drawable.shape_headerview_button)
            findViewById<TextView>(R.id.bindEmailButton).text = "绑定邮箱"
        } else {
            findViewById<TextView>(R.id.bindEmailButton).text = "已绑定邮箱"
            findViewById<TextView>(R.id.bindEmailButton).setBackgroundResource(R.drawable.shape_headerview_button_un)
            findViewById<TextView>(R.id.bindEmailButton).isEnabled = false
            findViewById<TextView>(R.id.email_title).text = UserManager.instance.localUser!!.getString("email")
        }
    }

    /**
     * Only serviceMode matters. The reload is posted to the main handler and happens only if the
     * service can currently be stopped.
     */
    override fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String) {
        when (key) {
            "serviceMode" -> handler.post { if (state.canStop) Core.reloadService() }
        }
    }



    fun toSelectNodeList() {
        // 跳转节点列表
        startActivity(Intent(this, NodeListAct::class.java))
    }
    fun toNoticeWeb() {
        JsWebViewAct.start(this, "消息中心", AppRequest.getInstance().getNoticeWebUrl())
    }

    /**
     * Unknown items return false so the drawer does not treat them as handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId){
            R.id.promo -> {
                JsWebViewAct.start(this, "优惠券", AppRequest.getInstance().getPromoUrl())
            }
            R.id.nodelist -> {
                toSelectNodeList()
            }
            R.id.order -> {
                JsWebViewAct.start(this, "订单记录", AppRequest.getInstance().getOrderWebUrl())
            }
            R.id.faq -> {
                JsWebViewAct.start(this, "常见问题", AppRequest.getInstance().getFaqWebUrl())
            }
            R.id.contact -> {
                contactsUs()
            }
            else -> return false
        }
        return true
    }
    fun checkIsShowGuid(){
    }
    override fun onStart() {
        super.onStart()
        // Set to 500 while visible and to 0 in onStop; the two lifecycle calls are paired.
        connection.setBandwidthTimeout(500)
    }
    /**
     * super is never called, so Back only closes an open drawer and never leaves the screen.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer).isDrawerOpen(Gravity.START)) {
            findViewById<DrawerLayout>(R.id.drawer).closeDrawers();
        }
    }
    override fun onKeyShortcut(keyCode: Int, event: KeyEvent): Boolean {
        when {
            // Ctrl+G clicks the connect button through a new listener, and Ctrl+T tests the
            // connection. Both return true to consume the key.
            keyCode == KeyEvent.KEYCODE_G && event.hasModifiers(KeyEvent.META_CTRL_ON) -> ConnectButtonListener(this).onClick(null)
            keyCode == KeyEvent.KEYCODE_T && event.hasModifiers(KeyEvent.META_CTRL_ON) -> stats.testConnection()
            else -> return super.onKeyShortcut(keyCode, event)
        }
        return true
    }

    override fun onStop() {
        connection.setBandwidthTimeout(0)
        super.onStop()
    }
    /**
     * The listener is removed and the service unbound before queued handler work is dropped, so no
     * late callback reaches a destroyed screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        DataStore.publicStore.unregisterChangeListener(this)
        connection.disconnect(this)
        BackupManager(this).dataChanged()
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * The service is stopped before logging out, so it does not keep running for the logged-out
     * user.
     */
    fun logoutAction() {
        Core.stopService()
        UserManager.instance.logout()
        startActivity(Intent(this, RootActivity::class.java))
        finish()
    }
    fun logout(){
        android.app.AlertDialog.Builder(this).setTitle("确定要退出登录吗？").setPositiveButton("确定", LogoutListener(this)).setNegativeButton(R.string.no, null).setMessage("").create().show()
    }

    /**
     * A null list or zero entries hide the banner. With one coupon, its promoInfo "value" is
     * named, for example "你有1张10元优惠券…". With 3 coupons, only the count is named.
     */
    fun refreshPromo() {
        if (UserManager.instance.promoList == null) {
            findViewById<TextView>(R.id.main_message_tip).visibility = View.GONE
            return
        }
        if (UserManager.instance.promoList!!.length() > 0) {
            val c = UserManager.instance.promoList!!.length()
            if (c == 1) {
                val promoInfo = UserManager.instance.promoList!!.getJSONObject(0).getJSONObject("promoInfo")
                findViewById<TextView>(R.id.main_message_tip).text = "你有1张" + promoInfo.getString("value") + "元优惠券，可用于续费或用于解锁新节点~"
            } else {
                findViewById<TextView>(R.id.main_message_tip).text = "你有" + c + "张优惠券，可用于续费或用于解锁新节点~"
            }
            findViewById<TextView>(R.id.main_message_tip).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.main_message_tip).visibility = View.GONE
        }
    }

    fun resetBindInfo() {
        // The !is check also covers null. The buttons are touched only once the drawer is
        // initialized.
        if (UserManager.instance.userBindInfo !is JSONObject || !isInitLeftView)
            return
        // Key "2" marks a QQ binding and key "1" a WeChat binding, the same codes that
        // bindPlatform sends.
        if (UserManager.instance.userBindInfo!!.has("2")) {
            //qq
            findViewById<TextView>(R.id.bindQQButton).setBackgroundResource(R.drawable.shape_headerview_button_un)
            findViewById<TextView>(R.id.bindQQButton).isEnabled = false
            findViewById<TextView>(R.id.bindQQButton).text = "已绑定QQ"
        } else {
            findViewById<TextView>(R.id.bindQQButton).setBackgroundResource(R.drawable.shape_headerview_button)
            findViewById<TextView>(R.id.bindQQButton).isEnabled = true
            findViewById<TextView>(R.id.bindQQButton).text = "绑定QQ"
        }
        if (UserManager.instance.userBindInfo!!.has("1")) {
            //wx
            findViewById<TextView>(R.id.bindWxButton).setBackgroundResource(R.drawable.shape_headerview_button_un)
            findViewById<TextView>(R.id.bindWxButton).isEnabled = false
            findViewById<TextView>(R.id.bindWxButton).text = "已绑定微信"
        } else {
            findViewById<TextView>(R.id.bindWxButton).setBackgroundResource(R.drawable.shape_headerview_button)
            findViewById<TextView>(R.id.bindWxButton).isEnabled = true
            findViewById<TextView>(R.id.bindWxButton).text = "绑定微信"
        }
    }
    /**
     * 检查绑定信息
     */
    fun checkBindInfo() {
        // The result arrives in CheckBindInfoCallback.
        AppRequest.getInstance().userCheckBind(0, CheckBindInfoCallback(this))
    }


    /**
     * Requires QQ to be installed. A still-valid authorization binds immediately with the stored
     * userID under platform "2". The listener is then set and showUser starts authorization in
     * both cases.
     */
    fun oauthByQQ() {
        if (!UserManager.instance.isInstallQQ) {
            Toast.makeText(this, "请安装QQ后再试", Toast.LENGTH_SHORT).show()
            return
        }
        progress.setLabel("获取授权中，请稍等")
        progress.show()
        val qq = ShareSDK.getPlatform(QQ.NAME)
        if (qq.isAuthValid){
            val userId = qq.db.get("userID");
            bindPlatform(userId, "2")
        }
        ShareSDK.setActivity(this);
        //监听回调
        qq.setPlatformActionListener(OauthQqListener(this, qq))
        qq.showUser(null);//授权
    }


    /**
     * Same flow as oauthByQQ, but it needs WeChat, reads the stored "unionid" and binds as
     * platform "1".
     */
    fun oauthByWx() {
        if (!UserManager.instance.isInstallWX) {
            Toast.makeText(this, "请安装微信后再试", Toast.LENGTH_SHORT).show()
            return
        }
        progress.setLabel("获取授权中，请稍等")
        progress.show()
        val qq = ShareSDK.getPlatform(Wechat.NAME);
        if (qq.isAuthValid){
            val userId = qq.db.get("unionid");
            bindPlatform(userId, "1")
        }
        ShareSDK.setActivity(this);
        //监听回调
        qq.setPlatformActionListener(OauthWxListener(this, qq))
        qq.showUser(null);//授权
    }

    fun bindPlatform(openID : String, plat : String) {
        // The server receives only openID plus "_skyso" passed through UUIDS.toMD5; the raw openID
        // goes to the callback.
        val md5openid = UUIDS.toMD5(openID+"_skyso")
        val params = JSONObject()
        params.put("openid", md5openid)
        params.put("platform", plat)
        AppRequest.getInstance().userBindAdd(params, 0, BindPlatformCallback(this, plat, openID))
    }

    /**
     * Reads the evaluation flag from the local config and ignores any exception, such as a missing
     * key or a non-boolean value.
     */
    fun checkCanComment() {
        try {
            UserManager.instance.localConfog.getBoolean("evaluation")
        } catch (e : Exception){
        }
    }
    fun EvaDone() {
        var nowT = System.currentTimeMillis()/1000
        // The comment is not submitted when less than 6 seconds have passed since onEvaTime. With
        // onEvaTime=1000, second 1004 returns early and second 1006 submits.
        if (nowT - onEvaTime < 6) {
            return
        }
        AppRequest.getInstance().userCommintComment(0, EvaDoneCallback(this))
    }

    /**
     * Collects contact entries into at most three slots. The entry titled QQ fills the QQ slot,
     * the first other entry fills slot A, and each later one overwrites slot AA. For example, with
     * QQ, WeChat(copy 1), Phone(copy 0) and Email(copy 1), slot A is WeChat, AA is Email, and both
     * copy buttons appear.
     */
    fun contactsUs() {
        var ContactQQ = ""
        var ContactA = ""
        var ContactAA = ""
        var ContactATitle = ""
        var ContactAATitle = ""
        var A_Copy = false
        var AA_Copy = false
        val contactCount: Int = UserManager.instance.localConfog.getJSONArray("contact").length()
        for (i in 0 until contactCount) {
            val cinfo: JSONObject = UserManager.instance.localConfog.getJSONArray("contact").getJSONObject(i)
            if (cinfo.getString("title") == "QQ") {
                ContactQQ = cinfo.getString("content")
            } else {
                // The test is on content length, so an entry with empty content leaves slot A open
                // for the next one.
                if (ContactA.length == 0) {
                    if (cinfo.getInt("copy") == 1) {
                        A_Copy = true
                    }
                    ContactATitle = cinfo.getString("title")
                    ContactA = cinfo.getString("content")
                } else {
                    if (cinfo.getInt("copy") == 1) {
                        AA_Copy = true
                    }
                    ContactAATitle = cinfo.getString("title")
                    ContactAA = cinfo.getString("content")
                }
            }
        }
        var contactinfocontent = ""
        // Lines are joined with a leading newline, so an empty QQ value makes the message start
        // with a blank line.
        if (ContactQQ.length > 0) {
            contactinfocontent += "QQ: " + ContactQQ
        }
        if (ContactA.length > 0) {
            contactinfocontent += "\n" + ContactATitle + ": " + ContactA
        }
        if (ContactAA.length > 0) {
            contactinfocontent += "\n" + ContactAATitle + ": " + ContactAA
        }
        val dialog2 = androidx.appcompat.app.AlertDialog.Builder(this)
        dialog2.setTitle("联系客服")
        dialog2.setMessage(contactinfocontent)
        // The QQ button is added even when no QQ entry exists; the copy buttons are added only for
        // slots marked copy 1.
        dialog2.setNegativeButton("联系QQ", ContactsUsQqListener(this, ContactQQ))
        if (A_Copy == true) {
            dialog2.setPositiveButton("复制微信", ContactsUsFirstListener(this, ContactA))
        }
        if (AA_Copy == true) {
            dialog2.setNeutralButton("复制" + ContactAATitle, ContactsUsSecondListener(this, ContactAA))
        }
        dialog2.show()
    }
    /**
     * Only runs when "notice" is true. Missing "force", "version", "title", "content" or "urls"
     * keys throw JSONException.
     */
    fun checkUpdate(info : JSONObject) {
        if (info.has("notice")) {
            if (info.getBoolean("notice") == true) {
                val sprefers = getSharedPreferences("skyso", Context.MODE_PRIVATE)
                var force = info.getBoolean("force")
                force = true
                var canshow = true
                // 强制更新，
                if (!force) {
                    // ts_<version> holds epoch seconds and reads as 0 when absent, so the first
                    // prompt for a version always passes the 10-second check.
                    val lastshow = sprefers.getLong("ts_" + info.getString("version"), 0)
                    val nv = System.currentTimeMillis() / 1000
                    if (nv - lastshow > 10) {
                        canshow = true
                    } else {
                        canshow = false
                    }
                }
                if (canshow == true) {
                    val alert = AlertDialog.Builder(this)
                    alert.setTitle(info.getString("title"))
                    alert.setMessage(info.getString("content"))
                    val nc = info.getJSONArray("urls").length()
                    for (i in 0 until nc) {
                        val uinfo = info.getJSONArray("urls").getJSONObject(i)
                        // AlertDialog has one negative slot, so with three urls the positive
                        // button is url 0 and the negative button ends up as url 2.
                        if (i > 0) {
                            alert.setNegativeButton(uinfo.getString("name"), CheckUpdateSecondListener(this, uinfo, force, info))
                        } else {
                            alert.setPositiveButton(uinfo.getString("name"), CheckUpdateFirstListener(this, uinfo, force, info))
                        
                        }
                    }
                    if (!force) {
                        alert.setNeutralButton("下次再说", SaveCheckTimeListener(sprefers, info))
                    }
                    val mDialog: AlertDialog = alert.create()
                    // Touching outside does not dismiss the prompt; only its buttons do.
                    mDialog.setCanceledOnTouchOutside(false)
                    mDialog.show()
                }
            }
        }
    }
        companion object {
            /**
             * Static, so it is shared by every instance and outlives any single activity.
             */
            private var stateListener: ((BaseService.State) -> Unit)? = null
    }

}
