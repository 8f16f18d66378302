/*
 * Drives a combined login and registration screen: two tab labels swap which form is visible, and
 * each form's buttons call AppRequest with a MyInterface callback. On code 200 that callback
 * passes the returned data to UserManager.createUser and opens MainNewActivity. Third-party
 * sign-in goes through ShareSDK for WeChat or QQ. It reuses a still-valid authorization when one
 * exists and otherwise asks for one, then hashes the platform ids and sends them to the server.
 * The progress HUD is built in onCreate and must exist before any login path shows it. A
 * successful code send starts a per-second countdown on the send button and, once per activity, a
 * delayed repeating shake of the contact button that ends after the contact dialog has been
 * opened.
 */
package com.alsarex.skyso

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.ClipboardManager
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.tencent.qq.QQ
import cn.sharesdk.wechat.friends.Wechat

import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.SizeUtils
import com.google.android.material.appbar.AppBarLayout
import com.kaopiz.kprogresshud.KProgressHUD
import com.alsarex.skyso.utils.AppRequest
import com.alsarex.skyso.utils.MyInterface
import com.alsarex.skyso.utils.StatusBarUtils
import com.alsarex.skyso.utils.Tools
import com.alsarex.skyso.utils.UUIDS
import com.alsarex.skyso.utils.UserManager

import org.json.JSONObject

class LoginViewController : AppCompatActivity() {
    /**
     * Seconds left on the code-send countdown. A value of 0 means idle, and startTimer reads it to
     * decide whether to keep ticking.
     */
    private var timerNum = 0
    private var isShowPassword = false
    /**
     * Set when the first shake schedule starts and never cleared, so later successful sends do not
     * queue a second shake loop.
     */
    private var isShake = false
    /**
     * Becomes true when the contact dialog is opened. startShake stops rescheduling itself once it
     * sees this.
     */
    private var isClick = false
    /**
     * Created in onCreate and shared by the password and third-party login paths. Because it is
     * lateinit, reading it before onCreate assigns it throws.
     */
    lateinit var progress:KProgressHUD
    fun setTimerNum(timerNum: Int) {
        this.timerNum = timerNum
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.layout_login)
        StatusBarUtils.setStatusBarLightMode(this)
        StatusBarUtils.setNavigationBarColor(this, ContextCompat.getColor(this, R.color.tran))
        StatusBarUtils.setStatusBarMode(this)

        // Makes the app bar tall enough for the status bar plus a 44dp toolbar, and the padding
        // set below pushes its content under the status bar. For example, a 24px status bar on a
        // density-2 screen gives 24 + 88 = 112px.
        val statusBarHeight = BarUtils.getStatusBarHeight()
        val linearLayout: AppBarLayout = findViewById(R.id.appbar_layout)
        val params = linearLayout.layoutParams
        params.height = statusBarHeight + SizeUtils.dp2px(44.0f)
        findViewById<AppBarLayout>(R.id.appbar_layout).setPadding(0, statusBarHeight, 0, 0)
        findViewById<ImageView>(R.id.nav_closebut).setColorFilter(Color.WHITE)
        // With an isLogin extra the screen opens on the login form with the login tab highlighted,
        // the same state the login tab's click sets. Without it, the visibility set in the layout
        // is kept.
        if (intent.hasExtra("isLogin")){
            findViewById<LinearLayout>(R.id.registerLayout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.loginLayout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.button_login).setTextColor(Tools.getColor(this, R.color.color_selectLogin))
            findViewById<TextView>(R.id.button_regiest).setTextColor(Tools.getColor(this, R.color.white))

        }
        findViewById<ImageView>(R.id.nav_closebut).setOnClickListener { finish() }
        // The HUD is cancellable, so the user can hide it while a request is still pending. The
        // callbacks call dismiss on it either way.
        val hud = KProgressHUD.create(this)
        hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
        progress = hud

        // Runs after setContentView because every listener looks up its view by id.
        setupUI()
    }

    fun setupUI() {
        // The two tab labels are mirror images: each hides the other form, shows its own, and
        // swaps the highlight colour between the two labels.
        findViewById<TextView>(R.id.button_login).setOnClickListener {
            findViewById<LinearLayout>(R.id.registerLayout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.loginLayout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.button_login).setTextColor(Tools.getColor(this, R.color.color_selectLogin))
            findViewById<TextView>(R.id.button_regiest).setTextColor(Tools.getColor(this, R.color.white))
        }
        findViewById<TextView>(R.id.button_regiest).setOnClickListener {
            findViewById<LinearLayout>(R.id.loginLayout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.registerLayout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.button_regiest).setTextColor(Tools.getColor(this, R.color.color_selectLogin))
            findViewById<TextView>(R.id.button_login).setTextColor(Tools.getColor(this, R.color.white))
        }

        findViewById<Button>(R.id.contacts).setOnClickListener {  contactsUs() }
        findViewById<Button>(R.id.contactsForRegister).setOnClickListener {contactsUs() }

        findViewById<TextView>(R.id.sendCodeButton).setOnClickListener { sendCode() }
        findViewById<Button>(R.id.findPasswordButton).setOnClickListener { findPassword() }

        findViewById<Button>(R.id.loginButton).setOnClickListener { login() }
        findViewById<ImageView>(R.id.QQLogin).setOnClickListener { loginWithQQ() }
        findViewById<ImageView>(R.id.WXLogin).setOnClickListener { loginWithWX() }
        findViewById<ImageView>(R.id.regiest_showPassword).setOnClickListener { setShowPassword() }
        findViewById<Button>(R.id.registerButton).setOnClickListener { registClick() }
    }

    fun findPassword(){
        // Opens the password-recovery page in JsWebViewAct using the URL AppRequest supplies.
        JsWebViewAct.start(this, "找回密码", AppRequest.instance.getFindpasswordUrl())
    }
    fun hiddenkeyboard() {
        // Hiding needs the window token of the focused view. When nothing has focus, the call is
        // skipped.
        val view = currentFocus
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
    fun login() {
        hiddenkeyboard()
        // Both inputs are sent as typed, spaces included, whereas the registration form strips
        // every space.
        loginWithUsername(findViewById<EditText>(R.id.emailOrMobile).text.toString(), findViewById<EditText>(R.id.password).text.toString())
    }
    fun loginWithUsername(uname: String, pass: String) {
        progress.setLabel("登录中，请稍等")
        progress.show()

        // A reply counts as success only when it has a code field equal to 200. Any other reply
        // shows its msg field, which getString requires to be present.
        AppRequest.instance.loginWithEmail(uname, pass, 0,object : MyInterface {
            override fun onFaile(json: JSONObject?) {
                progress.dismiss()
                Toast.makeText(this@LoginViewController, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show()
            }

            override fun resultDatas(data: JSONObject) {
                progress.dismiss()
                if (data.has("code") && data.getInt("code") == 200) {
                    // createUser receives the data object before MainNewActivity is started.
                    UserManager.instance.createUser(data.getJSONObject("data"))
                    this@LoginViewController.startActivity(Intent(this@LoginViewController, MainNewActivity::class.java))
                } else {
                    Toast.makeText(this@LoginViewController, data.getString("msg"), Toast.LENGTH_SHORT).show()
                }
            }
        })
    }


    fun loginWithWX() {
        // When isInstallWX is false the flow returns before the HUD is shown, so nothing is left
        // to dismiss.
        val isinstall = UserManager.instance.isInstallWX
        if (isinstall == false){
            Toast.makeText(this,"请安装微信后再试",Toast.LENGTH_SHORT).show()
            return
        }
        progress.setLabel("登录中，请稍等")
        progress.show()

        val platform = ShareSDK.getPlatform(Wechat.NAME)
        // A still-valid stored authorization skips the authorization step. It goes straight to
        // ThirdLogin with the stored unionid, null as the second id, and platform code 1.
        if (platform.isAuthValid()) {
            val unionid = (platform.db.get("unionid"))
            ThirdLogin(unionid, null, "1")
            return
        }
        ShareSDK.setActivity(this)
        platform.platformActionListener = object : PlatformActionListener {

            override fun onComplete(platform1: Platform?, i: Int, hashMap: HashMap<String, Any>?) {

                if (hashMap != null) {
                    // The id is read from the platform's db after authorization, not from hashMap,
                    // which is only checked for null.
                    val unionid = (platform.db.get("unionid"))
                    ThirdLogin(unionid, null, "1")
                    return
                }
            }

            override fun onCancel(platform: Platform, i: Int) {
                progress.dismiss()
                Toast.makeText(this@LoginViewController, "取消授权", Toast.LENGTH_SHORT).show()
            }

            override fun onError(platform: Platform, i: Int, throwable: Throwable) {
                progress.dismiss()
                Toast.makeText(this@LoginViewController, "未知错误", Toast.LENGTH_SHORT).show()
            }
        }
        // showUser(null) starts authorization and reports to the listener assigned just above, so
        // that listener must be set first.
        platform.showUser(null)
    }

    fun loginWithQQ() {
        val isinstall = UserManager.instance.isInstallQQ
        if (isinstall == false){
            Toast.makeText(this,"请安装QQ后再试",Toast.LENGTH_SHORT).show()
            return
        }
        progress.setLabel("登录中，请稍等")
        progress.show()

        val platform = ShareSDK.getPlatform(QQ.NAME)
        // Unlike the WeChat path, QQ sends its userID as the first id and the unionid as the
        // second, with platform code 2.
        if (platform.isAuthValid()) {
            val userId = (platform.db.get("userID"))
            val unionid =  (platform.db.get("unionid"))
            ThirdLogin(userId, unionid, "2")
            return
        }
        ShareSDK.setActivity(this)
        platform.platformActionListener = object : PlatformActionListener {

            override fun onComplete(platform1: Platform?, i: Int, hashMap: HashMap<String, Any>?) {

                if (hashMap != null) {
                    val userId = (platform.db.get("userID"))
                    val unionid = (platform.db.get("unionid"))
                    ThirdLogin(userId, unionid, "2")
                    return
                }
            }

            override fun onCancel(platform: Platform, i: Int) {
                progress.dismiss()
                Toast.makeText(this@LoginViewController, "取消授权", Toast.LENGTH_SHORT).show()
            }

            override fun onError(platform: Platform, i: Int, throwable: Throwable) {
                progress.dismiss()
                Toast.makeText(this@LoginViewController, "未知错误", Toast.LENGTH_SHORT).show()
            }
        }
        platform.showUser(null)
    }

    /**
     * Hashes the first id with a fixed suffix appended and the second id as is, so the server
     * receives only digests. A null second id stays null. For example, a first id of "abc" is
     * hashed as "abc_skyso". Reply handling follows the same code-200 rule as loginWithUsername.
     */
    fun ThirdLogin(uinid: String, unionid: String?, plat: String) {
        val uinid = UUIDS.toMD5(uinid + "_skyso")
        var unionid : String? = unionid
        if (unionid != null) {
            unionid = UUIDS.toMD5(unionid)
        }
        AppRequest.instance.loginwithplatform(plat, uinid, unionid, 0,object : MyInterface {
            override fun onFaile(json: JSONObject?) {
                progress.dismiss()
                Toast.makeText(this@LoginViewController, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show()
            }

            override fun resultDatas(data: JSONObject) {
                progress.dismiss()
                if (data.has("code") && data.getInt("code") == 200) {
                    UserManager.instance.createUser(data.getJSONObject("data"))
                    this@LoginViewController.startActivity(Intent(this@LoginViewController, MainNewActivity::class.java))
                } else {
                    Toast.makeText(this@LoginViewController, data.getString("msg"), Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    fun sendCode() {

        // The button is disabled before the request so repeated taps cannot send twice. Both
        // failure branches re-enable it, and on success startTimer takes over the button state.
        findViewById<TextView>(R.id.sendCodeButton).isEnabled = false
        startSendCode(findViewById<EditText>(R.id.regiest_emailOrMobile).text.toString())
    }

    fun registClick() {
        hiddenkeyboard()

        // Every space is removed from all three inputs, not just leading or trailing ones, before
        // anything is checked or sent.
        val emailOrPhone = findViewById<EditText>(R.id.regiest_emailOrMobile).getText().toString().replace(" ", "")
        val password = findViewById<EditText>(R.id.regiest_password).getText().toString().replace(" ", "")
        val codeStr = findViewById<EditText>(R.id.code).getText().toString().replace(" ", "")
        // Only the code's length is checked here. Three characters are rejected, while four or
        // more pass whatever they contain. The email and password are left for the server to
        // judge.
        if (codeStr.length < 4){
            Toast.makeText(this,"请输入4位数字验证码",Toast.LENGTH_SHORT).show()
            return
        }
        registByInfo(emailOrPhone, codeStr, password)


    }

    fun setShowPassword() {
        // The flag is flipped first and the transformation is then chosen from it, keeping the
        // field in step. The flag starts false, so the first tap reveals the text.
        isShowPassword = !isShowPassword
        if (isShowPassword){
            findViewById<EditText>(R.id.regiest_password).setTransformationMethod(HideReturnsTransformationMethod.getInstance())
        } else{
            findViewById<EditText>(R.id.regiest_password).setTransformationMethod(PasswordTransformationMethod.getInstance())
        }
    }

    fun startSendCode(email: String) {

        // No HUD is shown for this request, so the disabled send button is the only sign that it
        // is pending.
        AppRequest.instance.userSendEmail(email, 0,object : MyInterface {
            override fun onFaile(json: JSONObject?) {
                Toast.makeText(this@LoginViewController, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show()
                findViewById<TextView>(R.id.sendCodeButton).isEnabled = true
            }

            override fun resultDatas(data: JSONObject) {
                // The else branch hides the keyboard and falls back to a generic message when the
                // reply has no msg, unlike the login replies, which read msg unconditionally.
                if (data.has("code") && data.getInt("code") == 200) {
                    Toast.makeText(this@LoginViewController, "发送成功\n如未收到，请检查邮件垃圾箱", Toast.LENGTH_SHORT).show()
                    // Starting from 30, the first startTimer call drops the count to 29 at once.
                    // The button then reads 29 s down to 0 s and resets one second after showing 0
                    // s, about 30 seconds in all.
                    setTimerNum(30)
                    startTimer()
                    // shakeTimer acts only on the first successful send.
                    shakeTimer()
                    findViewById<EditText>(R.id.code).requestFocus()

                } else {
                    hiddenkeyboard()
                    if (data.has("msg")) {
                        Toast.makeText(this@LoginViewController, data.getString("msg"), Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this@LoginViewController, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show()
                    }
                    findViewById<TextView>(R.id.sendCodeButton).isEnabled = true
                }
            }
        })
    }

    fun registByInfo(email: String, codeStr: String, passStr: String) {

        // Registration shows no HUD and leaves the register button enabled. The reply is handled
        // by the same code-200 and msg rules as login.
        AppRequest.instance.userResignByEmail(email, codeStr, passStr, 0,object : MyInterface {
            override fun onFaile(json: JSONObject?) {
                Toast.makeText(this@LoginViewController, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show()
            }

            override fun resultDatas(data: JSONObject) {
                if (data.has("code") && data.getInt("code") == 200) {
                    UserManager.instance.createUser(data.getJSONObject("data"))
                    this@LoginViewController.startActivity(Intent(this@LoginViewController, MainNewActivity::class.java))
                } else {
                    Toast.makeText(this@LoginViewController, data.getString("msg"), Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    fun launchUrl(url: String) {
        // ACTION_VIEW leaves it to the system to pick which app opens the URL.
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        this.startActivity(intent)
    }

    fun contactsUs() {
        isClick = true

        // Every value starts empty, so a contact missing from the config leaves out its line and
        // button below. The copy flags stay 0 unless an entry has copy equal to 1.
        var qqstring = ""
        var weChatStr = ""
        var weChatTitleStr = ""
        var weChatCopy = 0
        var settingStr = ""
        var settingTitleStr = ""
        var settingCopy = 0

        // The first non-QQ contact is shown as WeChat, any later one as a further entry
        for (i in 0 until UserManager.instance.localConfog.getJSONArray("contact").length()) {
            // Each entry needs title and content strings, and non-QQ entries also need an int copy
            // field, or org.json throws.
            val dict = UserManager.instance.localConfog.getJSONArray("contact").getJSONObject(i)

            if ("QQ" == dict.getString("title")) {
                qqstring = dict.getString("content")

            } else {
                if (weChatStr.length == 0) {
                    if (dict.getInt("copy") == 1) {
                        weChatCopy = 1
                    }
                    weChatTitleStr = dict.getString("title")
                    weChatStr = dict.getString("content")
                } else {
                    if (dict.getInt("copy") == 1) {
                        settingCopy = 1
                    }
                    settingTitleStr = dict.getString("title")
                    settingStr = dict.getString("content")
                }
            }
        }

        // Each part after QQ is prefixed with a newline, so when there is no QQ entry the text
        // starts with one.
        var contacts = ""
        if (qqstring.length > 0) {
            contacts += "QQ: $qqstring"
        }
        if (weChatStr.length > 0) {
            contacts += "\n$weChatTitleStr: $weChatStr"
        }
        if (settingStr.length > 0) {
            contacts += "\n$settingTitleStr: $settingStr"
        }

        val builder = AlertDialog.Builder(this)
        builder.setTitle("联系客服")
        builder.setMessage(contacts)
        // The QQ button is always added. When QQ is reported as not installed, it copies qqstring
        // instead of opening the chat link.
        builder.setNegativeButton("联系QQ", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                if (!UserManager.instance.isInstallQQ) {
                    fuzhi(qqstring, true)
                } else {
                    launchUrl("http://wpa.qq.com/msgrd?v=3&uin=$qqstring&site=qq&menu=yes")
                }
            }
        })

        // The copy buttons appear only for contacts whose copy field was 1, and they take the
        // dialog's positive and neutral slots.
        if (weChatCopy != 0) {
            builder.setPositiveButton("复制微信", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {

                    fuzhi(weChatStr, true)
                }
            })
        }
        if (settingCopy != 0) {
            builder.setNeutralButton("复制$settingTitleStr", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {

                    fuzhi(settingStr, true)
                }
            })
        }

        builder.show()

    }
    /**
     * Copies s through the text ClipboardManager and shows a confirmation toast only when isShow
     * is set. A null s does nothing.
     */
    internal fun fuzhi(s: String?, isShow: Boolean) {
        if (s == null) {
            return
        }
        val cmb = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cmb.setText(s)
        if (isShow) {
            Toast.makeText(this@LoginViewController, "已复制", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Counts down one step per call by reposting itself after 1000 ms. Each step greys the button,
     * keeps it disabled and shows the remaining seconds. At 0 it restores the enabled colour,
     * border and label, then stops.
     */
    fun startTimer() {
        if (timerNum == 0) {
            findViewById<TextView>(R.id.sendCodeButton).isEnabled = true
            findViewById<TextView>(R.id.sendCodeButton).setTextColor(ContextCompat.getColor(this, R.color.color_selectLogin))
            findViewById<TextView>(R.id.sendCodeButton).setBackgroundResource(R.drawable.shape_stroke_yellow_round_corners)
            findViewById<TextView>(R.id.sendCodeButton).text = "发送验证码"
            return
        }
        findViewById<TextView>(R.id.sendCodeButton).setBackgroundResource(R.drawable.shape_stroke_gray_round_corners)
        findViewById<TextView>(R.id.sendCodeButton).setTextColor(ContextCompat.getColor(this,R.color.color_216))
        setTimerNum(timerNum - 1)
        findViewById<TextView>(R.id.sendCodeButton).isEnabled = false
        findViewById<TextView>(R.id.sendCodeButton).text = timerNum.toString() + " s"
        Handler().postDelayed(object : Runnable {
            override fun run() {
                startTimer()
            }
        }, 1000)
    }

    fun shakeTimer() {
        // This guard ensures the 45-second delay, and with it the shake loop, starts at most once
        // per activity.
        if (isShake) {
            return
        }
        isShake = true

        Handler().postDelayed(object : Runnable {
            override fun run() {
                startShake()
            }
        }, 45000)
    }

    /**
     * Shakes the contact button and, until the dialog has been opened or the activity is
     * destroyed, schedules itself again 2 seconds later.
     */
    fun startShake() {
        val shake = AnimationUtils.loadAnimation(this, R.anim.shake)//加载动画资源文件
        findViewById<Button>(R.id.contacts).startAnimation(shake) //给组件播放动画效果
        if (!isClick && !isDestroyed) {
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    startShake()
                }
            }, 2000)
        }
    }
}
