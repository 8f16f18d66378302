/*
 * Runs a screen where the user binds an email: typing an address and tapping the send-code button
 * requests a verification code, then entering the code and a password submits both through
 * AppRequest and, on a 200 reply, creates the user in UserManager and closes the screen. A
 * successful send starts a 30-second countdown on the send-code button and arms a delayed shake of
 * the contact button. Tapping that button stops the shaking and opens a dialog built from the
 * "contact" array in UserManager's local config. timerNum, isShake and isClick are the state these
 * steps share.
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
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.SizeUtils
import com.google.android.material.appbar.AppBarLayout
import com.alsarex.skyso.utils.AppRequest
import com.alsarex.skyso.utils.MyInterface
import com.alsarex.skyso.utils.StatusBarUtils
import com.alsarex.skyso.utils.UserManager
import org.json.JSONObject

class RegistAct : AppCompatActivity() {
    /**
     * Starts false, so the first tap on the eye icon shows the password as plain text and the next
     * tap masks it again.
     */
    private var isShowPassword = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_regist)

        StatusBarUtils.setStatusBarLightMode(this)

        findViewById<ImageView>(R.id.showPassword).setOnClickListener{ setShowPassword()}
        findViewById<TextView>(R.id.sendCodeButton).setOnClickListener{ sendCode()}


        StatusBarUtils.setStatusBarMode(this)
        //沉浸状态栏
        val statusHeight = BarUtils.getStatusBarHeight()
        val appLayout = findViewById<AppBarLayout>(R.id.appbar_layout)
        val params = appLayout.layoutParams
        // The app bar is made as tall as the status bar plus a 44dp toolbar, and the top padding
        // pushes its content below the status bar; with a 24dp status bar it is 68dp tall.
        params.height = statusHeight + SizeUtils.dp2px(44f)
        findViewById<AppBarLayout>(R.id.appbar_layout).setPadding(0, statusHeight, 0, 0)
        findViewById<ImageView>(R.id.iv_common_back).setColorFilter(Color.WHITE)
        findViewById<ImageView>(R.id.iv_common_back).setOnClickListener{ finish() }
        findViewById<TextView>(R.id.tv_title).text = "绑定邮箱"
        findViewById<Button>(R.id.registButton).setOnClickListener{ registClick() }
        findViewById<Button>(R.id.contacts).setOnClickListener{ contactsUs() }

    }

    fun setShowPassword(){
        isShowPassword = !isShowPassword
        if(isShowPassword){
            findViewById<EditText>(R.id.password).transformationMethod = HideReturnsTransformationMethod.getInstance()
        }else{
            findViewById<EditText>(R.id.password).transformationMethod = PasswordTransformationMethod.getInstance()
        }
    }

    /**
     * Seconds left before the send-code button can be used again; it is set to 30 only after the
     * server confirms a send, and 0 means the button is idle.
     */
    var timerNum = 0

    private var isShake = false // 是否在晃动
    /**
     * The shake always plays first and only then checks isClick, so a click during the 45-second
     * wait still gives one shake before the loop stops.
     */
    fun startShake() { // 开始晃动
        val shake = AnimationUtils.loadAnimation(this,
            R.anim.shake
        )
        findViewById<Button>(R.id.contacts).startAnimation(shake)
        // Keeps re-posting itself every 2 seconds until the contact button is clicked or the screen is gone.
        if (!isClick && !isDestroyed){
            // 持续晃动
            Handler().postDelayed({ startShake() }, 2000)
        }
    }

    /**
     * isShake is never reset, so only the first successful send in this activity arms the shake,
     * however many codes are sent afterwards.
     */
    fun shakeTimer(){
        if (isShake){
            return
        }else{
            isShake = true
            // 45秒以后开始晃动，之后每隔2秒晃动一次
            Handler().postDelayed({ startShake() }, 45000)
        }
    }

    /**
     * Each call moves the count down by one and schedules the next call a second later. From 30
     * the button shows "29 s" down to "0 s", and the call after that, about 30 seconds after the
     * first, finds 0 and restores the enabled, highlighted button.
     */
    fun startTimer(){
        if (timerNum == 0){
            findViewById<TextView>(R.id.sendCodeButton).isEnabled = true
            findViewById<TextView>(R.id.sendCodeButton).setTextColor(ContextCompat.getColor(this,R.color.color_selectLogin))
            findViewById<TextView>(R.id.sendCodeButton).setBackgroundResource(R.drawable.shape_stroke_yellow_round_corners)
            findViewById<TextView>(R.id.sendCodeButton).text = "发送验证码"
        }else{
            findViewById<TextView>(R.id.sendCodeButton).setTextColor(ContextCompat.getColor(this,R.color.color_216))
            findViewById<TextView>(R.id.sendCodeButton).setBackgroundResource(R.drawable.shape_stroke_gray_round_corners)
            timerNum--
            findViewById<TextView>(R.id.sendCodeButton).isEnabled = false
            findViewById<TextView>(R.id.sendCodeButton).text = timerNum.toString() + " s"
            Handler().postDelayed({ startTimer() }, 1000)
        }

    }
    /**
     * Does nothing when no view has focus, because there is then no window token to hide the
     * keyboard from.
     */
    fun hiddenkeyboard() {
        var view = getCurrentFocus();
        if (view != null) {
            var imm =  getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    fun launchUrl(url: String) {
        val action = Intent.ACTION_VIEW
        val uri = Uri.parse(url)
        val intent = Intent(action, uri)
        startActivity(intent)
    }


    /**
     * Set on the first tap of the contact button and never cleared; startShake reads it to end its
     * loop.
     */
    private var isClick  = false
    fun contactsUs() {
        isClick = true
        //客服信息
        var qq = ""
        var wechatTitle = ""
        var wechat = ""
        var other = ""
        var otherTitle = ""
        var wechatCopy = 0
        var otherCopy = 0
        // Each entry titled exactly "QQ" fills qq. Any other entry fills the second slot while its
        // content is still empty, and later entries overwrite the third slot, so the last one
        // wins.
        for (i in 0 until UserManager.getInstance().localConfog.getJSONArray("contact").length()){
            var jsonObject = UserManager.getInstance().localConfog.getJSONArray("contact").getJSONObject(i)
            if (jsonObject.getString("title") == "QQ"){
                qq = jsonObject.getString("content")
            }else{
                //如果不存在微信
                if (wechat.length == 0){
                    if (jsonObject.getInt("copy") == 1){
                        wechatCopy = 1
                    }
                    wechatTitle = jsonObject.getString("title")
                    wechat = jsonObject.getString("content")
                }else{
                    // A copy flag of 1 on any later entry keeps the third button on, even if the
                    // entry that finally fills that slot has a flag of 0.
                    if (jsonObject.getInt("copy") == 1){
                        otherCopy = 1
                    }
                    otherTitle = jsonObject.getString("title")
                    other = jsonObject.getString("content")
                }
            }
        }
        // With no QQ entry the text starts with a line break, and a second-slot entry titled
        // "WeChat" with content "abc" adds the line "WeChat: abc".
        var showText = ""
        if (qq.length > 0){
            showText = "QQ: $qq"
        }
        if (wechat.length > 0){
            showText = "$showText\n$wechatTitle: $wechat"
        }
        if (other.length > 0){
            showText = "$showText\n$otherTitle: $other"
        }

        val alertDialog:AlertDialog.Builder = AlertDialog.Builder(this)
        alertDialog.setTitle("联系客服")
        alertDialog.setMessage(showText)
        // This button is added whether or not a QQ number was found. It copies the number when
        // UserManager says QQ is not installed, and otherwise opens a QQ chat link through
        // launchUrl.
        alertDialog.setNegativeButton("联系QQ") { dialogInterface: DialogInterface, i: Int ->
            if(!UserManager.getInstance().isInstallQQ)
            {
                fuzhi(qq,true)
            }else
            {
                var js = "http://wpa.qq.com/msgrd?v=3&uin="+qq+"&site=qq&menu=yes"
                launchUrl(js)
            }
        }

        // The copy buttons appear only for slots whose entries set copy to 1, so a dialog can show
        // contact text with no copy button beside it.
        if (wechatCopy == 1){
            alertDialog.setPositiveButton("复制微信") {dialogInterface: DialogInterface, i: Int ->
                fuzhi(wechat,true)
            }
        }

        if (otherCopy == 1){
            alertDialog.setNeutralButton("复制$otherTitle") {dialogInterface: DialogInterface, i: Int ->
                fuzhi(other,true)
            }
        }

        alertDialog.show()
    }

    /**
     * Copies through the older android.text ClipboardManager and shows a short toast only when
     * isTips is true.
     */
    fun fuzhi(code: String?, isTips: Boolean) {
        if (code == null){
            return
        }
        var clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.text = code
        if (isTips){ Toast.makeText(this, "已复制", Toast.LENGTH_SHORT).show()}

    }

    /**
     * The button is disabled before the request, so repeated taps cannot send several codes; only
     * the two failure paths of startSendCode turn it back on.
     */
    fun sendCode(){
        findViewById<TextView>(R.id.sendCodeButton).isEnabled = false
        var email : EditText = findViewById<EditText>(R.id.bindEmailText)
        var emailTxt = email.text.toString()
        startSendCode(emailTxt)
    }

    fun registClick(){
        hiddenkeyboard()
        var emailText = findViewById<EditText>(R.id.bindEmailText)
        var codeTxt : EditText = findViewById<EditText>(R.id.code)
        // Spaces are stripped from the email, code and password before they are checked and sent,
        // so "12 34" counts as a four-character code.
        var email = emailText.text.toString().replace(" ", "")
        var password : EditText = findViewById<EditText>(R.id.password)
        var passStr = password.text.toString().replace(" ", "")
        var code = codeTxt.text.toString().replace(" ", "")
        // Only the length is checked: any four or more characters pass, digits or not, and the
        // email and password are not checked here.
        if (code.length < 4){
            Toast.makeText(this, "请输入4位数字验证码", Toast.LENGTH_SHORT).show()
            return
        }
        registByInfo(email,code,passStr)
    }

    fun registByInfo(email:String,codeStr:String, passStr:String){
        AppRequest.getInstance().bindWithEmail(email,passStr,codeStr,0, object : MyInterface{
            override fun onFaile(data: JSONObject?) {
                Toast.makeText(this@RegistAct, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show()
            }

            override fun resultDatas(data: JSONObject) {
                // Only a reply with code 200 creates the user and closes the screen; any other
                // code shows the server's msg and leaves the form as it was.
                if (data.has("code") && data.getInt("code") == 200){
                    //创建新用户
                    UserManager.getInstance().createUser(data.getJSONObject("data"))
                    finish()
                }else{
                    Toast.makeText(this@RegistAct, data.getString("msg"), Toast.LENGTH_SHORT).show()
                }
            }

        })
    }

    fun startSendCode(email:String){
        AppRequest.getInstance().sendEmail(email,0, object : MyInterface{
            override fun onFaile(data: JSONObject?) {
                Toast.makeText(this@RegistAct, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show()
                findViewById<TextView>(R.id.sendCodeButton).isEnabled = true
            }

            override fun resultDatas(data: JSONObject) {
                if (data.has("code") && data.getInt("code") == 200){
                    Toast.makeText(this@RegistAct, "发送成功\n如未收到，请检查邮件垃圾箱", Toast.LENGTH_SHORT).show()
                    // Setting the count before startTimer is required, because startTimer with 0
                    // would just re-enable the button.
                    timerNum = 30
                    startTimer()
                    shakeTimer()
                    findViewById<EditText>(R.id.code).requestFocus()
                }else{
                    // On any non-200 reply the keyboard is hidden so the toast can be seen, and
                    // the server's msg is shown if present, with the network-error text used
                    // otherwise.
                    hiddenkeyboard()
                    if (data.has("msg")){
                        Toast.makeText(this@RegistAct, data.getString("msg"), Toast.LENGTH_SHORT).show()
                    }else{
                        Toast.makeText(this@RegistAct, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show()
                    }
                    // Re-enabled here because no countdown was started, so otherwise the button
                    // would stay disabled.
                    findViewById<TextView>(R.id.sendCodeButton).isEnabled = true
                }
            }

        })
    }
}
