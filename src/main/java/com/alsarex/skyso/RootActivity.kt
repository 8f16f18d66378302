/*
 * Shows the entry screen, where the user can open login, open registration or enter directly with
 * a stored identity. onCreate styles the system bars, starts a looping shake animation, builds the
 * progress HUD, wires the three buttons and then applies the locally stored config. The
 * direct-entry path runs loginAuto, which calls ThirdLogin; ThirdLogin hashes the stored uin into
 * a password and sends it to AppRequest.loginwithplatform. On success it stores the returned user
 * in UserManager and opens MainNewActivity. progress must be built in onCreate before any button
 * can use it.
 */
package com.alsarex.skyso

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.kaopiz.kprogresshud.KProgressHUD
import com.alsarex.skyso.utils.AppRequest
import com.alsarex.skyso.utils.MyInterface
import com.alsarex.skyso.utils.StatusBarUtils
import com.alsarex.skyso.utils.UUIDS
import com.alsarex.skyso.utils.UserManager
import org.json.JSONObject

class RootActivity: AppCompatActivity() {

    /**
     * Shared by loginAuto, which shows it, and by both ThirdLogin callbacks, which dismiss it.
     */
    lateinit var progress: KProgressHUD
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarLightMode(this)
        StatusBarUtils.setNavigationBarColor(this, ContextCompat.getColor(this, R.color.tran))
        StatusBarUtils.setStatusBarMode(this)
        setContentView(R.layout.layout_root)
        startShake()
        progress = KProgressHUD.create(this)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setCancellable(true)
            .setAnimationSpeed(2)
            .setDimAmount(0.5f)

        findViewById<Button>(R.id.loginButton).setOnClickListener {
            toLogin()
        }
        findViewById<Button>(R.id.enterButton).setOnClickListener {
            loginAuto()
        }
        findViewById<Button>(R.id.registbutton).setOnClickListener {
            toRegist()
        }

        configChange()

    }

    /**
     * Each run plays the animation and posts itself again 14 000 ms later; once the activity is
     * destroyed, no further run is posted.
     */
    fun startShake() {
        val animation = AnimationUtils.loadAnimation(this, R.anim.updown_shake)
        findViewById<ImageView>(R.id.astronautImg).startAnimation(animation)
        if (!isDestroyed) Handler().postDelayed({startShake()} , 14*1000)
    }

    /**
     * Passes the activity title but not the "isLogin" extra, which is the only difference from
     * toLogin.
     */
    fun toRegist() {
        var intent = Intent(this, LoginViewController::class.java)
        intent.putExtra("title", title)
        startActivity(intent)
    }

    /**
     * Expects UserManager to already hold a uin, and uses platform "3" for this path.
     */
    fun loginAuto() {
        progress.setLabel("登录中，请稍等")

        progress.show()
        ThirdLogin(UserManager.getInstance().uin!!, "3")

    }

    // 接口
    fun ThirdLogin(uinid: String, plat: String) {
        // For example, uin "abc" is hashed as "abc_skyso".
        val psw: String = UUIDS.toMD5(uinid + "_skyso")
        val appRequest: AppRequest = AppRequest.getInstance()
        appRequest.loginwithplatform(plat, psw, null, 0, object:
            MyInterface {
            // On failure the HUD is dismissed and a generic network-error toast is shown.
            override fun onFaile(json: JSONObject?) {
                progress.dismiss()
                Toast.makeText(this@RootActivity, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show()
            }

            override fun resultDatas(data:JSONObject) {
                progress.dismiss()
                // Only a reply whose "code" is 200 counts as success; any other reply shows its
                // "msg" text instead.
                if (data.has("code") && data.getInt("code") == 200) {
                    // The user is stored before MainNewActivity starts, so the next screen can
                    // read it from UserManager.
                    UserManager.getInstance().createUser(data.getJSONObject("data"))
                    var intent = Intent(this@RootActivity, MainNewActivity::class.java)
                    startActivity(intent)
                } else {
                    Toast.makeText(this@RootActivity, data.getString("msg"), Toast.LENGTH_SHORT).show()
                }

            }

        })
    }

    @SuppressLint("SetTextI18n")
    fun configChange() {
        try {
            // 获取项目名称，没有就使用默认名称
            if (UserManager.getInstance().localConfog.has("project_name")) {
                val name: Any = UserManager.getInstance().localConfog.get("project_name")
                if (name is String && name.isNotEmpty()) {
                    var textview = findViewById<TextView>(R.id.headerTitle)
                    textview.text = name
                }
            }

            // 获取项目描述
            if (UserManager.getInstance().localConfog.has("project_desc")) {
                val desc: Any = UserManager.getInstance().localConfog.get("project_desc")
                if (desc is String && desc.isNotEmpty()) {
                    var textview2 = findViewById<TextView>(R.id.headerDesc)
                    textview2.text = desc
                }
            }

            // The enter button shows only for a positive create_at; a missing key or a value of 0
            // hides it, so loginAuto can't be reached.
            if (UserManager.getInstance().localConfog.has("create_at") && UserManager.getInstance().localConfog.getInt("create_at") > 0) {
                findViewById<Button>(R.id.enterButton).visibility = View.VISIBLE
            } else {
                findViewById<Button>(R.id.enterButton).visibility = View.GONE
            }

        } catch (err: Exception) {

        }
    }


    fun toLogin() {
        var intent = Intent(this, LoginViewController::class.java)
        intent.putExtra("title", title)
        intent.putExtra("isLogin", "")
        startActivity(intent)
    }
}
