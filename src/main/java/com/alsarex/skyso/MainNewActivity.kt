/*
 * Runs the main connection screen: it turns the selected node's JSON into the current proxy
 * profile, starts or stops the background service, and reflects service state in a status label,
 * the connect button and a rotating image. Node data flows from UserManager through
 * ssConnectAction into Core.currentProfile, is saved by ProfileManager, and toggle() then stops
 * the service or asks for VPN permission and starts it. State callbacks from ShadowsocksConnection
 * all pass through changeState, which keeps `state` and the animator's mState in step with the UI.
 * The screen also refreshes notices, promos, bind status, contact and update dialogs from
 * UserManager data on each resume. initAnimator must have run before any Connected state reaches
 * playRoation, because playRoation touches the lateinit animator.
 */
package com.alsarex.skyso

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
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
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.PreferenceDataStore

import cn.sharesdk.framework.ShareSDK

import com.baidu.mobstat.StatService
import com.kaopiz.kprogresshud.KProgressHUD
import com.pdog.dimension.dp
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
 * Acts as the callback target for the service binding and for preference-store changes, so both
 * kinds of events land on this activity's main thread.
 */
class MainNewActivity : AppCompatActivity(), ShadowsocksConnection.Callback, OnPreferenceDataStoreChangeListener {

    /**
     * While false, onResume skips initUserInfo and resetBindInfo returns early, so the drawer's
     * bind labels are never touched before the drawer has been set up.
     */
    var isInitLeftView = false //是否初始化过用户数据 false 未开始初始化 否则 已初始化
    /**
     * Set to true in onCreate only when UserManager reports global mode, at the same time as the
     * mode label is changed.
     */
    var isSelectGlobalModel = false // 是否被设置为全局模式
    /**
     * Epoch seconds, not milliseconds; EvaDone compares it against the current time in seconds.
     */
    private var onEvaTime: Long = 0

    /**
     * One-shot flag: onResume clears it before calling EvaDone, so a single return to the screen
     * triggers at most one comment submission.
     */
    private var isOnEva = false

    /**
     * Decided once in setupUI; it makes getINVisible hide views with GONE instead of INVISIBLE.
     */
    private var isSmallScreen = false // 是否是小屏手机。

    /**
     * Built on the first launchUrl call and reused for every later link.
     */
    private val customTabsIntent by lazy { CustomTabsIntent.Builder().build() }

    /**
     * Launch uri in custom tabs.
     */
    fun launchUrl(uri: String) {
        // If no app can handle the custom tab, the URL itself is shown as a toast, so the user
        // still sees the link.
        try {
            customTabsIntent.launchUrl(this, Uri.parse(uri))
        } catch (_: ActivityNotFoundException) {
            // 无法打开时直接提示链接
            ts_showmsg(uri)
        }
    }

    lateinit var progress: KProgressHUD
    private lateinit var stats: StatsBar

    //天速提示,显示在屏幕中央的提示
    fun ts_showmsg(msg: String) {
        // A long toast centred on the screen rather than at the default bottom position.
        var toast = Toast.makeText(this, msg, Toast.LENGTH_LONG)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

    /**
     * Mirrors the last state given to changeState; only changeState writes it, and toggle,
     * speedChange and the preference listener read it.
     */
    var state = BaseService.State.Idle
        private set
    override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) = changeState(state, msg, true)
    override fun trafficUpdated(profileId: Long, stats: TrafficStats) {
    }

    override fun trafficPersisted(profileId: Long) {
    }

    //切换状态
    private fun changeState(state: BaseService.State, s: String? = null, animate: Boolean = false) {
        when (state) {
            BaseService.State.Connected -> {
                this.findViewById<TextView>(R.id.status)!!.text = "状态：已连接"
                playRoation()
                this.findViewById<Button>(R.id.main_connection_button)!!.setBackgroundResource(R.drawable.shape_blue_round_corners)

                this.findViewById<Button>(R.id.main_connection_button)!!.text = "断开连接"
            }
            // The button background is left as it was, so a connection attempt keeps the colour of
            // the previous state until Connected or a reset arrives.
            BaseService.State.Connecting -> {
                this.findViewById<Button>(R.id.main_connection_button)!!.text = "正在连接"
                this.findViewById<TextView>(R.id.status)!!.text = "状态：正在连接"
            }
            BaseService.State.Stopping -> {
                this.findViewById<TextView>(R.id.status)!!.text = "状态：正在关闭"
            }
            else -> {
                // s is the service's message. JSON with "code" shows "msg" in a dialog, and codes
                // 300–399 also open the logout confirmation. For example, {"code":302,"msg":"x"}
                // shows "x", and tapping OK asks to log out. JSON without "code" shows nothing.
                // Text that is not JSON, or JSON lacking "msg", throws JSONException and is shown
                // raw instead.
                if (s != null) {
                    try {
                        var info = JSONObject(s)
                        if (info.has("code")) {
                            var code = info.getInt("code")
                            AlertDialog.Builder(this).setTitle("提示").setMessage(info.getString("msg")).setPositiveButton("知道了") { dialog, which ->
                                if (code >= 300 && code < 400) {
                                    logout()
                                }

                            }.setOnKeyListener { dialog, keyCode, event ->
                                dialog.dismiss()
                                if (code >= 300 && code < 400) {
                                    logout()
                                }
                                true
                            }.show()
                        }
                    } catch (e: JSONException) {
                        AlertDialog.Builder(this).setTitle("提示").setMessage(s).setPositiveButton("知道了", null).show()
                    }
                }

                this.findViewById<Button>(R.id.main_connection_button)!!.text = "点我连接"
                this.findViewById<Button>(R.id.main_connection_button)!!.setBackgroundResource(R.drawable.shape_yellow_round_corners)
                this.findViewById<TextView>(R.id.status)!!.text = "状态：未连接"
                stopRoation()
            }
        }
        // The field is updated after the UI has changed, and the shared listener is told last, so
        // it sees a screen that already matches the new state.
        this.state = state
        stateListener?.invoke(state)
    }

    companion object {
        /**
         * Held in the companion, so it is shared by every instance of this activity; while null,
         * state changes notify nobody.
         */
        private var stateListener: ((BaseService.State) -> Unit)? = null
    }


    /**
     * Created while the activity is constructed on the main thread, so posts run on the main
     * looper; onDestroy clears its pending callbacks.
     */
    private val handler = Handler()
    /**
     * Bound in onCreate, unbound in onDestroy, and rebound in onBinderDied; onStart and onStop
     * switch its bandwidth timeout on and off.
     */
    val connection = ShadowsocksConnection(handler, true)


    /**
     * Shows the tip only while the current epoch second lies strictly between "st" and "et". For
     * example, st=100, et=200, now=150 makes it visible, and now=200 hides it. A "bgcolor" of 1 to
     * 3 picks a colour, and any other value keeps the current background. On a click, a "url" with
     * jumptype 1 opens in AppRequest's browser and any other jumptype opens in a custom tab.
     */
    fun refreshNoticeTip(){
        var noticeTip = UserManager.instance.mainNoticeTip
        if(noticeTip == null){
            findViewById<TextView>(R.id.main_notice_tip).visibility = getINVisible()
            return
        }
        var stime =  System.currentTimeMillis() / 1000 //当前时间
        if(stime > noticeTip.getInt("st") && stime < noticeTip.getInt("et")){
            findViewById<TextView>(R.id.main_notice_tip).visibility = View.VISIBLE
            if(noticeTip.has("bgcolor")){
                when(noticeTip.getInt("bgcolor")){
                    1 -> findViewById<TextView>(R.id.main_notice_tip).setBackgroundResource(R.color.color_notice_1)
                    2 -> findViewById<TextView>(R.id.main_notice_tip).setBackgroundResource(R.color.color_notice_2)
                    3 -> findViewById<TextView>(R.id.main_notice_tip).setBackgroundResource(R.color.color_notice_3)
                }
            }
            findViewById<TextView>(R.id.main_notice_tip).text = noticeTip.getString("desc")

            findViewById<TextView>(R.id.main_notice_tip).setOnClickListener {
                if(noticeTip.has("url")){
                    if(noticeTip.getInt("jumptype") == 1){
                        AppRequest.instance.openWebBrowser(this, noticeTip.getString("url"))
                    }else{
                        this.launchUrl(noticeTip.getString("url"))
                    }
                }
            }
        }else{
            findViewById<TextView>(R.id.main_notice_tip).visibility = getINVisible()
        }
    }



    // 旋转imageview
    private lateinit var mAnimator: ObjectAnimator
    private val STATE_PLAYING: Int = 1
    private val STATE_PAUSE: Int = 2
    private val STATE_STOP: Int = 3

    /**
     * The node remembered by speedChange; its "id" is compared with the current node to detect
     * that the user switched nodes.
     */
    private var temSelectNodeinfo : JSONObject? = null

    private var mState: Int = STATE_STOP

    /**
     * Resets mState to STOP before building the animator, so the next playRoation starts it
     * instead of resuming it. One full turn takes 24000 ms at a constant speed and repeats
     * forever.
     */
    private fun initAnimator() {
        this.mState = STATE_STOP
        this.mAnimator = ObjectAnimator.ofFloat(this.findViewById<ImageView>(R.id.status_img), "rotation", 0f, 360f)
        this.mAnimator.duration = 24000 // 24秒一周
        this.mAnimator.repeatCount = ValueAnimator.INFINITE
        this.mAnimator.repeatMode = ValueAnimator.RESTART
        this.mAnimator.interpolator = LinearInterpolator() // 匀速

    }

    /**
     * 开启动画
     */
    fun playRoation() {
        // From STOP it starts and from PAUSE it resumes, so the image continues from its last
        // angle; when already PLAYING, nothing happens.
        if (this.mState == STATE_STOP) {
            this.mAnimator.start()
            this.mState = STATE_PLAYING
        } else if (this.mState == STATE_PAUSE) {
            this.mAnimator.resume()
            this.mState = STATE_PLAYING
        }
    }
    /**
     * 暂停动画
     */
    fun stopRoation() {
        // Pauses rather than ends the animation, so a later playRoation resumes from the same
        // angle. Calls in STOP or PAUSE do nothing and never touch mAnimator.
        if (this.mState == STATE_PLAYING) {
            this.mAnimator.pause()
            this.mState = STATE_PAUSE
        }
    }


    private fun toggle() {
        // A running or stoppable service is stopped. In VPN mode, prepare returns an intent only
        // while permission is still missing, and its answer comes back as request 1. A null intent
        // means permission is already held, so onActivityResult is called directly with RESULT_OK
        // to share the same start path. Other modes start at once.
        if (state.canStop) {
            Core.stopService()
        } else if (DataStore.serviceMode == "vpn") {
            val intent = VpnService.prepare(this)
            if (intent != null) startActivityForResult(intent, 1)
            else onActivityResult(1, Activity.RESULT_OK, null)
        } else {
            Core.startService()
        }
    }

    override fun onServiceConnected(service: IShadowsocksService) {
        val state = try {
            // The service sends its state as an ordinal into State.values(); if the binder is
            // already dead, the screen falls back to Idle.
            BaseService.State.values()[service.state]
        } catch (_: DeadObjectException) {
            BaseService.State.Idle
        }
        changeState(state)

    }

    override fun onServiceDisconnected() = changeState(BaseService.State.Idle)
    override fun onBinderDied() {
        // Disconnecting before connecting drops the dead binding so that a fresh one can be made.
        connection.disconnect(this)
        connection.connect(this, this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = when (requestCode) {
        // Only request 1, the VPN permission prompt, is handled here: approval starts the service,
        // and refusal shows a toast.
        1 -> if (resultCode == Activity.RESULT_OK) Core.startService() else {

             ts_showmsg( "创建VPN连接服务权限不足")
        }
        else -> super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * 若账号无配置文件(从未使用过app)，需自己创建一个临时的空配置文件
     */
    fun initProfile(){
        //账号无配置
        if (Core.currentProfile == null) {
            // Runs only when there is no current profile. It creates one with id 0 and switches to
            // it, because ssConnectAction dereferences Core.currentProfile with !!.
            val profile = Profile()
            profile.name = "Skyso"
            profile.id = 0L
            ProfileManager.createProfile(profile)
            Core.switchProfile(profile.id)
        }
    }
    /**
     * 连接节点
     */
    fun ssConnectAction(sinfo: JSONObject){
        // Overwrites the current profile with the node's fields on every connect. The keys name,
        // authscheme, enhost, info.port, info.password and info.id must all be present, or a
        // JSONException leaves this method before the profile is saved.
        val profile = Core.currentProfile!!.first
        profile.name =  sinfo.getString("name") //节点名
        profile.method = sinfo.getString("authscheme") //加密方式
        profile.host = sinfo.getString("enhost") //主机
        profile.remotePort = sinfo.getJSONObject("info").getInt("port") // 端口
        profile.password = sinfo.getJSONObject("info").getString("password") // 密码
        profile.route = UserManager.instance.getRouter()    //路由模式
        //DNS信息
        profile.remoteDns = "114.114.114.114"
        // 是否开启udp
        profile.udpdns = true
        //用户信息
        var sper = JSONObject()
        var uname : String? = null
        var localUser = UserManager.instance.localUser
        if(localUser != null)
            // The stored password becomes the input for "pin". With no local user, uname stays
            // null and the uname!! below throws.
            uname = localUser?.getString("password")
        var uin = UserManager.instance.uin

        // uid信息
        sper.put("uid", UserManager.instance.uid)
        // ispad标志位信息
        if(UserManager.instance.ispad){
            sper.put("ispad", "1")
        }else{
            sper.put("ispad", "0")
        }
        // speedid信息
        sper.put("speedid", sinfo.getJSONObject("info").getString("id"))
        sper.put("uin", uin)
        // Takes characters 8 to 17 of the 32-character hex digest, a 10-character pin.
        var spin = getMd5(uname!!).substring(8, 18)
        sper.put("pin", spin)
        // Epoch seconds as a string, taken at the moment the profile is built.
        sper.put("sn", (System.currentTimeMillis() / 1000).toString())
        sper.put("version", "3.1.3")
        sper.put("url", AppRequest.instance.API_DOMAIN)
        // The whole JSON is stored as one string in the profile.
        profile.userinfo = sper.toString()


        // Saved before toggle() so that the stored profile matches what the service is started or
        // stopped with.
        ProfileManager.updateProfile(profile)
        // Direct-boot data is refreshed only when this profile is the selected one and direct-boot
        // awareness is on.
        if (DataStore.profileId == profile.id && DataStore.directBootAware) DirectBoot.update()
        // toggle() stops a running service instead of restarting it, so calling this while
        // connected disconnects.
        this.toggle()

    }


    /**
     * Produces a lowercase hex string of two characters per byte. Each byte is masked to 0–255 and
     * zero-padded, so byte -1 gives "ff" and byte 10 gives "0a". Returns an empty string if MD5 is
     * unavailable.
     */
    fun getMd5(s: String) : String {
        try {
            val md = MessageDigest.getInstance("MD5")//创建一个提供信息摘要算法的对象，初始化为md5算法对象
            val result = md.digest(s.toByteArray())//计算后获得字节数组

            val sb = StringBuffer()
            for (b in result) {
                var i = b.toInt() and 0xff
                var s = Integer.toHexString(i)
                if (s.length < 2) {
                    s = "0" + s
                }
                sb.append(s)
            }
            return sb.toString()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * Re-reads promos, notices, the unread marker and the node selection on every return to the
     * screen, since these may have changed while another screen was in front.
     */
    override fun onResume() {
        super.onResume()
        refreshPromo()
        refreshNoticeTip()
        checkUserNotice()
        speedChange()
        showSpeedInfo()
        if(isInitLeftView){
            initUserInfo() //刷新用户信息
        }
        if(isOnEva){
            isOnEva = false
            EvaDone()
        }

    }

    fun setupUI(){
        val density = resources.displayMetrics.densityDpi
        // A density of 480 dpi or lower counts as small. For example, 440 dpi shrinks the status
        // image to a 200 dp square, while 560 dpi keeps the layout size.
        if (density <= 480) {
            isSmallScreen = true

            this.findViewById<ImageView>(R.id.status_img).apply {
                val lp = layoutParams
                lp.width = 200f.dp.toInt()
                lp.height = 200f.dp.toInt()
                layoutParams = lp
            }
        }
        println(density)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When another instance is already registered, this returns before setContentView, and
        // none of the views below are set up.
        if (SingleInstanceActivity.register(this) == null) return // single instance

        setContentView(R.layout.layout_main_new)
        stats = findViewById(R.id.stats)

        setupUI()
        // 百度统计
        StatService.start(this)
        //显示版本
        this.findViewById<TextView>(R.id.versionLable).setText("V: 3.1.3")
        StatusBarUtils.setStatusBarMode(this)
        this.initProfile()

        this.findViewById<ImageView>(R.id.nav_right).setOnClickListener(ToNoticeClickListener(this))

        //促销信息展示按钮
        this.findViewById<TextView>(R.id.main_message_tip).setOnClickListener(PromoClickListener(this))
        // Runs before initAnimator. That is fine because the Idle branch only calls stopRoation,
        // which touches the animator only when mState is PLAYING, and mState starts as STOP.
        changeState(BaseService.State.Idle)
        connection.connect(this, this)
        DataStore.publicStore.registerChangeListener(this) // put after connection.connect

        //打开左侧抽屉
        this.findViewById<ImageView>(R.id.nav_left).setOnClickListener(LeftViewClickListener(this))
        Handler().postDelayed(RefreshSpeedTask,300)


        //检查显示引导页
        checkIsShowGuid()

        // 全局模式提醒
        if(UserManager.instance.globalModel){
            isSelectGlobalModel = true
            this.findViewById<TextView>(R.id.main_model_name).setText("全局模式")
        }

        this.findViewById<LinearLayout>(R.id.main_section_layout).setOnClickListener {
            this.toSelectNodeList()
        }


        this.findViewById<TextView>(R.id.logoutButton).setOnClickListener {
            this.logout()
        }

        //验证能否评论功能
        this.checkCanComment()
        this.findViewById<LinearLayout>(R.id.main_mode_layout).setOnClickListener(OpenSelectModelClickListener(this))
        //当天速发生变化(到期)
        UserManager.instance.setSpeedchangeListener(MainNewSpeedChangeListener(this))
        //用户信息变化
        UserManager.instance.setUserChangeListener(MainNewUserChangeListener(this))

        //连接按钮
        this.findViewById<Button>(R.id.main_connection_button).setOnClickListener(SsConnectClickListener(this))

        //检查是否需要更新
        AppRequest.instance.checkUpdate(0, CheckUpdateCallback(this))

        // Asks the server for bind status; CheckBindInfoCallback receives the reply.
        this.checkBindInfo()

        // init Progress
        progress = KProgressHUD.create(this)
        // The same HUD is reused by oauthByQQ and oauthByWx; the user can cancel it.
        progress.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
        progress.setCancellable(true)
        progress.setAnimationSpeed(2)
        progress.setDimAmount(0.5f)
        //首页底部文字
        if(UserManager.instance.localConfog.has("home_btn") && !TextUtils.isEmpty(UserManager.instance.localConfog.getString("home_btn") )){
            this.findViewById<TextView>(R.id.bottomText).setText(UserManager.instance.localConfog.getString("home_btn"))
        }
        initAnimator()

        // Only a non-empty String replaces the title; any other type or an empty value keeps the
        // layout's title.
        if(UserManager.instance.localConfog.has("project_name")){
            var value = UserManager.instance.localConfog.get("project_name")
            if(!(value is String) || value.length <= 0){
                // 不能修改
            }else{
                findViewById<TextView>(R.id.nav_title).setText(value)
            }
        }
    }

    fun checkUserNotice(){
        // Swaps the right nav icon for its unread variant while UserManager reports a new notice.
        if(UserManager.instance.isHasNewNotice){
            findViewById<ImageView>(R.id.nav_right).setBackgroundResource(R.drawable.ic_homeright_unread)

        }else{
            findViewById<ImageView>(R.id.nav_right).setBackgroundResource(R.drawable.ic_homeright)
        }
    }


    //通知 1 --更新状态位
    fun speedChange(){
        // Handles three cases. With no current node, the memory is cleared and a connected service
        // is stopped. With nothing remembered yet, the node is only remembered, with no reconnect.
        // With a different "id", the new node is remembered and, if connected, the service is
        // stopped. For example, switching from node A to B while connected stops the service, then
        // checks again 300 ms later.
        showSpeedInfo()
        // 当前连接的配置发生了变化，包括了过期的情况
        if(UserManager.instance.currentNodeInfo == null){
            temSelectNodeinfo = null
            if(state == BaseService.State.Connected){
                //断开连接
                Core.stopService()
            }
            return
        }

        if(temSelectNodeinfo == null){
            temSelectNodeinfo = UserManager.instance.currentNodeInfo
        }else{
            if(temSelectNodeinfo!!.getString("id") != UserManager.instance.currentNodeInfo!!.getString("id")){
                //如果有连接则断开连接
                temSelectNodeinfo = UserManager.instance.currentNodeInfo
                if(state == BaseService.State.Connected){
                    //断开连接
                    Core.stopService()
                    //300毫秒后重连
                    Handler().postDelayed(Runnable {
                        // Reconnects only if the service has fully reached Stopped by then; if it
                        // is still Stopping after 300 ms, no reconnect is made.
                        if(state == BaseService.State.Stopped){
                            SpeedChangeReconnectRunnable(this).run()
                        }
                    }, 300)
                }
            }
        }
    }

    /**
     * 显示链接信息
     */
    fun showSpeedInfo(){
        // With no node selected, the remaining-time box is removed from the layout with GONE, not
        // just hidden.
        if(UserManager.instance.currentNodeInfo == null){
            findViewById<TextView>(R.id.main_section_name).setText("请选择节点")
            findViewById<FrameLayout>(R.id.leftTimeView).visibility = View.GONE
        }else{
            findViewById<FrameLayout>(R.id.leftTimeView).visibility = View.VISIBLE
            findViewById<TextView>(R.id.vipLeftTimeLable).setText(getLeftDays(UserManager.instance.currentNodeInfo))
            findViewById<TextView>(R.id.main_section_name).setText(UserManager.instance.currentNodeInfo?.getString("name"));
        }
    }

    /**
     *  剩余时间展示
     */
    fun getLeftDays(sp: JSONObject?): String{
        // Whole days left come from integer division of the remaining seconds by 86400. For
        // example, an expiry 200000 s away gives 2 days. Anything under one full day, including an
        // expired package, shows 1 day. A null node or any parsing failure shows "-".
        try {
            if(sp is JSONObject) {
                var gap = (sp.getJSONObject("info")!!.getLong("package_expire") - System.currentTimeMillis() / 1000) / 86400
                if(gap > 0){
                    return "剩余时长： " + gap.toString() + "天"
                }else{
                    return "剩余时长： 1天"
                }

            }else{
                return "剩余时长： -"
            }
        }catch (e: Exception){
            return "剩余时长： -";
        }
    }

    /**
     * 信息展示
     */
    fun initUserInfo(){
        // Bind labels are refreshed first so they update even when no user is logged in. An email
        // containing the marker string counts as not bound and shows the bind button.
        resetBindInfo()
        if(UserManager.instance.localUser == null){
            return
        }
        findViewById<TextView>(R.id.tiansuIDLable).setText("天速 ID: " + UserManager.instance.uid)
        var semail = UserManager.instance.localUser!!.getString("email")
        if(semail.contains("nomail.example")){
            this.findViewById<TextView>(R.id.bindEmaiLable).setText("邮箱: " )
            this.findViewById<TextView>(R.id.bindEmailButton).visibility = View.VISIBLE
        }else{
            this.findViewById<TextView>(R.id.bindEmaiLable).setText("邮箱: " + UserManager.instance.localUser!!.getString("email"))
            this.findViewById<TextView>(R.id.bindEmailButton).visibility = View.GONE
        }
    }

    /**
     * Only a "serviceMode" change is acted on. It is posted to the main handler and reloads the
     * service only when it is running or stoppable.
     */
    override fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String) {
        when (key) {
            "serviceMode" ->
                handler.post {
                    if (state.canStop) Core.reloadService()
                }
        }
    }

    /**
     * 跳转列表
     */
    fun toSelectNodeList(){
        startActivity(Intent(this, NodeListAct::class.java))
    }

    /**
     * 消息中心
     */
    fun toNoticeWeb(){

        JsWebViewAct.start(this, "消息中心", AppRequest.instance.getNoticeWebUrl())
    }

    /**
     *  初始化左侧菜单
     */
    fun setUpLeftViewAction(){

        //跳转到天速
        findViewById<LinearLayout>(R.id.Left_selectNode).setOnClickListener(SelectNodeListClickListener(this))

        // Wires the drawer's rows to their listeners; each listener holds this activity.
        findViewById<LinearLayout>(R.id.Left_myContact).setOnClickListener(ContactUsClickListener(this))

        findViewById<LinearLayout>(R.id.Left_orderlist).setOnClickListener(OrderRecordClickListener(this))

        findViewById<LinearLayout>(R.id.Left_toFaq).setOnClickListener(FaqClickListener(this))
        findViewById<LinearLayout>(R.id.Left_topromo).setOnClickListener(PromoClickListener(this))


    }
    override fun onStart() {
        super.onStart()
        // The bandwidth timeout is 500 while the screen is started and is set back to 0 in onStop.
        connection.setBandwidthTimeout(500)
    }

    override fun onBackPressed(){
        // Back only closes an open drawer; with the drawer closed, the press does nothing and the
        // activity stays open.
        if(this.findViewById<DrawerLayout>(R.id.drawer).isDrawerOpen(Gravity.START)){
            this.findViewById<DrawerLayout>(R.id.drawer).closeDrawers();
        }
    }
    override fun onKeyShortcut(keyCode: Int, event: KeyEvent): Boolean {
        when {
            // Ctrl+G acts like tapping the connect button, and Ctrl+T tests the connection; both
            // return true, and other keys go to the default handling.
            keyCode == KeyEvent.KEYCODE_G && event.hasModifiers(KeyEvent.META_CTRL_ON) -> {
                SsConnectClickListener(this).onClick(null)
            }
            keyCode == KeyEvent.KEYCODE_T && event.hasModifiers(KeyEvent.META_CTRL_ON) -> {
                stats.testConnection()
            }
            else -> return super.onKeyShortcut(keyCode, event)
        }
        return true
    }

    override fun onStop() {
        connection.setBandwidthTimeout(0)
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters and disconnects so that no callback reaches a destroyed activity, then
        // clears only the field handler's pending posts.
        DataStore.publicStore.unregisterChangeListener(this)
        connection.disconnect(this)
        BackupManager(this).dataChanged()
        handler.removeCallbacksAndMessages(null)
    }

    fun logoutAction(){
        // Stops the service before clearing the user, then replaces this screen with RootActivity.
        Core.stopService()
        UserManager.instance.logout()
        //直接跳转Root
        startActivity(Intent(this, RootActivity::class.java))
        finish()
    }

    /**
     * 注销
     */
    fun logout(){
        // Only asks for confirmation; the actual logout runs in LogoutListener when the user
        // confirms.
        AlertDialog.Builder(this)
            .setTitle("确定要退出登录吗？")
            .setPositiveButton("确定", LogoutListener(this))
            .setNegativeButton(R.string.no, null)
            .setMessage("")
            .create()
            .show()
    }

    //检查道具显示
    fun refreshPromo(){
        // With one promo, its "promoInfo.value" is named, as in "1张10元"; with three, only the
        // count 3 is shown. A null or empty list hides the tip.
        if(UserManager.instance.promoList != null){
            var promoList = UserManager.instance.promoList!!
            val promoLength = promoList.length()

            if(promoLength > 0){
                // 显示优惠券信息
                if(promoLength == 1){
                    val promoInfo = UserManager.instance.promoList!!.getJSONObject(0)!!.getJSONObject("promoInfo")
                    findViewById<TextView>(R.id.main_message_tip).setText("你有1张" + promoInfo!!.getString("value") + "元优惠券，可用于续费或用于解锁新节点~")
                }else{
                    findViewById<TextView>(R.id.main_message_tip).setText("你有" + promoLength.toString() + "张优惠券，可用于续费或用于解锁新节点~")
                }
                findViewById<TextView>(R.id.main_message_tip).visibility = View.VISIBLE
            }else{
                // 不显示优惠券信息
                findViewById<TextView>(R.id.main_message_tip).visibility = getINVisible()
            }
        }else{
            // 不显示优惠券信息
            findViewById<TextView>(R.id.main_message_tip).visibility = getINVisible()
        }

    }



    /**
     *
     * 设备是否显示 4 或 8
     */
    fun getINVisible(): Int{
        // On small screens, hidden views give up their space with GONE; elsewhere INVISIBLE keeps
        // the layout fixed.
        if(isSmallScreen) return View.GONE;
        return View.INVISIBLE;
    }

    /**
     * 还原绑定状态
     */
    fun  resetBindInfo(){
        // Does nothing until the bind info is a JSONObject and the drawer has been initialised.
        // Key "2" marks the first platform as bound and key "1" the second, as the inline notes
        // state.
        if(!(UserManager.instance.userBindInfo is JSONObject) || !isInitLeftView ) return

        // qq: 2
        val userBindInfo = UserManager.instance.userBindInfo!!
        if(userBindInfo.has("2")){
            findViewById<TextView>(R.id.bindQQLable).setText("QQ: 已绑定")
            findViewById<TextView>(R.id.bindQQButton).visibility = View.GONE
        }else{
            findViewById<TextView>(R.id.bindQQButton).visibility = View.VISIBLE
            findViewById<TextView>(R.id.bindQQLable).setText("QQ: " )
        }

        // 微信: 1
        if(UserManager.instance.userBindInfo!!.has("1")){
            findViewById<TextView>(R.id.bindWxButton).visibility = View.GONE;
            findViewById<TextView>(R.id.bindWxLable).setText("微信: 已绑定")
        }else{
            findViewById<TextView>(R.id.bindWxButton).visibility = View.VISIBLE// 更新未绑定
            findViewById<TextView>(R.id.bindWxLable).setText("微信: " )
        }
    }

    /**
     * 验证绑定信息
     */
    fun checkBindInfo(){
        // Asks the server for bind status; the reply goes to CheckBindInfoCallback.
        AppRequest.instance.userCheckBind(0, CheckBindInfoCallback(this))
    }

    /**
     * qq oauth2
     */
    fun oauthByQQ(){
        // Stops early if the app is not installed. When authorization is already valid, it binds
        // right away with userID and unionid under platform "2". It then still registers
        // OauthQqListener and requests the user profile.
        if(!UserManager.instance.isInstallQQ){
            Toast.makeText(this, "请安装QQ后再试", Toast.LENGTH_SHORT).show()
            return
        }
        progress.setLabel("获取授权中，请稍等").show()
        val QQ = ShareSDK.getPlatform(cn.sharesdk.tencent.qq.QQ.NAME)
        if(QQ.isAuthValid()){
             var opid = QQ.db.get("userID")
             var uid = QQ.db.get("unionid")
            bindPlatform(opid!!, uid, "2")
        }
        ShareSDK.setActivity(this)
        QQ.setPlatformActionListener(OauthQqListener(this, QQ))
        QQ.showUser(null)
    }

    /**
     * weixin oautht2
     */
    fun oauthByWx(){
        if(!UserManager.instance.isInstallWX){
            Toast.makeText(this, "请安装微信后再试", Toast.LENGTH_SHORT).show()
            return
        }
        progress.setLabel("获取授权中，请稍等").show()
        val weixin = ShareSDK.getPlatform(cn.sharesdk.wechat.friends.Wechat.NAME)
        // This platform binds its unionid as the openID argument, with no second id, under
        // platform "1".
        if(weixin.isAuthValid()){
            var uid = weixin.db.get("unionid")
            bindPlatform(uid!!, null, "1")
        }
        ShareSDK.setActivity(this)
        weixin.setPlatformActionListener(OauthWxListener(this, weixin))
        weixin.showUser(null)
    }

    /**
     * 绑定平台
     */
    fun bindPlatform(openID: String, opid: String?, plat : String){

        // md5设置
        var md5_openID = UUIDS.toMD5(openID + "_skyso")
        // The openID is hashed with a suffix appended, and the second id is hashed as-is only when
        // non-empty. Without it, the "unionid" field is left out of the request. The raw openID,
        // not the hash, is handed to the callback.
        var md5_opid : String? = null
        if(opid != null && opid.length > 0){
            md5_opid = UUIDS.toMD5(opid)
        }

        // 绑定参数生成
        var json = JSONObject()
        json.put("openid",md5_openID)
        json.put("platform", plat)
        if(md5_opid != null && md5_opid.length > 0 ){
            json.put("unionid", md5_opid)
        }
        AppRequest.instance.userBindAdd(json, 0, BindPlatformCallback(this, plat, openID))
    }

    /**
     * 评论
     */
    fun EvaDone(){
        // Skips submission if fewer than 6 seconds have passed since onEvaTime. For example,
        // onEvaTime=1000 and now=1004 returns without sending anything.
        if(System.currentTimeMillis() / 1000 - onEvaTime < 6){
            return
        }
        AppRequest.instance.userCommintComment(0, EvaDoneCallback(this))
    }


    /**
     *  验证能否分享功能
     */
    fun checkCanComment(){
    }

    fun contactsUs(){
        var qq = ""
        var content1 = ""
        var content2 = ""
        var istocopy1 = 0
        var istocopy2 = 0
        var tiltle1 = ""
        var tiltle2 = ""
        // Scans "contact": an entry titled "QQ" fills qq, and the last such entry wins. The first
        // other entry with non-empty content fills slot 1, and each later one overwrites slot 2.
        // For example, [QQ, Mail, Phone, Site] leaves Site in slot 2.
        for( i in 0 until UserManager.instance.localConfog.getJSONArray("contact").length()){
            val info = UserManager.instance.localConfog.getJSONArray("contact").getJSONObject(i)
            if(info.getString("title") == "QQ"){
                qq = info.getString("content")
            } else {
                if(content1.length == 0){
                    if(info.getInt("copy") == 1){
                        istocopy1 = 1
                    }
                    tiltle1 = info.getString("title")
                    content1 = info.getString("content")
                } else {
                    if(info.getInt("copy") == 1){
                        istocopy2 = 1
                    }
                    tiltle2 = info.getString("title")
                    content2 = info.getString("content")
                }
            }
        }

        // The message lists only the non-empty entries; without a qq entry, it begins with a
        // newline.
        var showcontant = ""
        if(qq.length > 0){
            showcontant = "QQ: " + qq
        }
        if(content1.length > 0){
            showcontant = showcontant + "\n" + tiltle1 + ": " + content1
        }
        if(content2.length > 0){
            showcontant = showcontant + "\n" + tiltle2 + ": " + content2
        }

        val alert = androidx.appcompat.app.AlertDialog.Builder(this)
        alert.setTitle("联系客服")
        alert.setMessage(showcontant)
        // This button is always added. If no app handles the chat URL, the qq value is copied to
        // the clipboard instead.
        alert.setNegativeButton("联系QQ") { _, _ ->
            val url = "mqqwpa://im/chat?chat_type=wpa&uin=${qq}&version=1&src_type=web&web_src=wpa.qq.com"
            try {
                val intent1 = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent1)
            } catch (e: Exception) {
                fuzhi(qq, true)
            }
        }
        // A copy button is added only for slots whose entry has copy=1; slot 1 uses a fixed label
        // and slot 2 uses its own title.
        if(istocopy1 == 1){
            alert.setPositiveButton("复制微信") { _, _ -> fuzhi(content1, true) }
        }
        if(istocopy2 == 1){
            alert.setNeutralButton("复制" + tiltle2) { _, _ -> fuzhi(content2, true) }
        }
        alert.show()

    }

    fun fuzhi(ts: String?, isShow: Boolean) {
        // A null value returns at once without touching the clipboard; isShow only controls the
        // confirmation toast.
        if (ts == null) return
        (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setText(ts)
        if(isShow) Toast.makeText(this, "已复制", Toast.LENGTH_SHORT).show()
    }


    fun checkUpdate(sinfo : JSONObject){
        try {
            // Nothing is shown unless "notice" is true. A forced update always shows. Otherwise it
            // shows only if more than 604800 seconds (7 days) have passed since the "ts_<version>"
            // time, which defaults to 0, so a version's first check always shows. For example, a
            // time stored 3 days ago keeps it hidden.
            if(sinfo.has("notice") && sinfo.getBoolean("notice")){
                //检查更新时间
                val sharedPref = getSharedPreferences("skyso", Context.MODE_PRIVATE)
                var isshow = false
                // 不是强制更新，检查间隔
                if(sinfo.getBoolean("aforce") == false){
                    var ts = sharedPref.getLong("ts_" + sinfo.getString("version"), 0L)
                    isshow = ((System.currentTimeMillis() / 1000 - ts) > (60 * 60 * 24 * 7))
                }else{
                    isshow = true
                }
                if(isshow){

                    val alert = AlertDialog.Builder(this)
                    alert.setTitle(sinfo.getString("title"))
                        .setMessage(sinfo.getString("content"))
                    // 展示url信息
                    val urls = sinfo.getJSONArray("urls")
                    val urlslen = urls.length()
                    // The first URL becomes the positive button. Each later URL replaces the
                    // single negative button, so only the last of them stays.
                    for(i in 0 until urlslen){
                        var sinfourl = sinfo.getJSONArray("urls").getJSONObject(i)
                        if(i > 0){
                            alert.setNegativeButton(sinfourl.getString("name"), CheckUpdateSecondClickListener(this, sinfourl))
                        }
                        else{
                            alert.setPositiveButton(sinfourl.getString("name"), CheckUpdateClickListener(this, sinfourl))
                        }
                    }
                    // The "不再提示" button is offered only for updates that are not forced.
                    if(sinfo.getBoolean("aforce") == false){
                        alert.setNeutralButton("不再提示", CheckUpdateDismissListener(sharedPref, sinfo))
                    }
                    val dialog = alert.create()
                    // Touching outside the dialog does not dismiss it. Any exception while reading
                    // sinfo is swallowed, and then no dialog appears.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show()
                }
            }
        }catch (e: Exception){}
    }

    fun checkIsShowGuid(){
    }
}
