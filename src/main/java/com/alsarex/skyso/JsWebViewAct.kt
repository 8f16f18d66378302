/*
 * Hosts a web page in a WebView and acts on what the page reports back, such as closing the
 * screen, opening the node list or starting an in-app purchase. onCreate reads the title and url
 * extras before initData uses them to set up JSWebManager and load the page. The isStartAli flag
 * is read by paySuccess, which runs on every onResume and from the page's pay callback. When the
 * flag is set, paySuccess refreshes the user and node data once and closes the screen. The
 * progress HUD is created in initData so it exists before the first onResume.
 */
package com.alsarex.skyso

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.webkit.WebSettings
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.SizeUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.tjbaobao.gitee.billing.GoogleBillingUtil
import com.tjbaobao.gitee.billing.OnGoogleBillingListener
import com.alsarex.skyso.utils.AppRequest
import com.alsarex.skyso.utils.MyInterface
import com.alsarex.skyso.utils.StatusBarUtils
import com.alsarex.skyso.utils.UserManager
import kotlinx.android.synthetic.main.js_webview_activity.*
import org.json.JSONObject
import java.util.Locale

class JsWebViewAct : AppCompatActivity() {
    private var titleStr: String? = null
    private var url: String? = null
    /**
     * Public flag that paySuccess consumes. While it is true, the next onResume or payAction
     * clears it and runs the order check once.
     */
    var isStartAli = false

    /**
     * Assigned in initData, which onCreate calls, so it is ready before onResume reaches
     * paySuccess.
     */
    lateinit var progress: KProgressHUD
    var isOnPay = false    //是否跳到支付宝界面支付。
    /**
     * Copied into JSWebManager in initData.
     */
    private var isBindEmail = false
    /**
     * Set in onCreate when the url is the notice list page, so onDestroy asks UserManager to
     * recount notices.
     */
    private var isNeedRefreshNotice = false
    private var isNeedRefreshPromo = false


    companion object {
        /**
         * onCreate reads the title and url extras; the url extra is required because onCreate
         * dereferences it with !!.
         */
        fun start(context: Context, title: String, url: String) {
            val intent = Intent(context, JsWebViewAct::class.java)
            intent.putExtra("title", title)
            intent.putExtra("url", url)
            intent.putExtra("showArrow", true)
            context.startActivity(intent)
        }

        fun startNodeListAct(context: Context) {
            val intent = Intent(context, NodeListAct::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.js_webview_activity)
        StatusBarUtils.setStatusBarMode(this)
        val height = BarUtils.getStatusBarHeight()
        val lp = appbar_layout.layoutParams
        // The app bar is 44dp plus the status bar height, with top padding equal to the status bar
        // height. For example, a 24px status bar at density 3 gives 132 + 24 = 156px.
        lp.height = SizeUtils.dp2px(44f) + height
        appbar_layout.setPadding(0, height, 0, 0)
        iv_common_back.setColorFilter(Color.WHITE)


        if (intent != null) {
            titleStr = intent.getStringExtra("title")
            tv_title.text = intent.getStringExtra("title")
            url = intent.getStringExtra("url")
            // A missing url extra makes url null, and the !! here then throws
            // NullPointerException.
            if (url!!.contains("/android/noticelist")) {
                isNeedRefreshNotice = true
            }
            if (url!!.contains("/android/promoList")) {
                isNeedRefreshPromo = true
            }
        }

        iv_common_back.setOnClickListener { finish() }

        initData()
    }

    private lateinit var googleBillingUtil: GoogleBillingUtil

    /**
     * Registers the listener, builds the billing client, and 2000 ms later launches the purchase
     * of the fixed product id on the main thread.
     */
    fun googlePay(skus: String) {
        //打开调试模式
        GoogleBillingUtil.isDebug(true)
        //初始化商品数据
        GoogleBillingUtil.setSkus(arrayOf("skyso_vip_1", "skyso_vip_3", "skyso_vip_12", "skyso_svip_1", "skyso_svip_3", "skyso_svip_12"), null)
        GoogleBillingUtil.getInstance().addOnGoogleBillingListener(this, OnMyGoogleBillingListener())
        googleBillingUtil = GoogleBillingUtil.getInstance().build(this)

        Handler().postDelayed({
            googleBillingUtil.purchaseInApp(this@JsWebViewAct, "skyso_vip_1")
        }, 2000)
    }

    /**
     * Mostly logs results. Only onPurchaseSuccess acts, by consuming every returned purchase.
     */
    private inner class OnMyGoogleBillingListener : OnGoogleBillingListener() {

        override fun onSetupSuccess(isClientReady: Boolean) {
            println("内购服务初始化完成")
        }

        override fun onQuerySuccess(skuType: String, skuDetailsList: List<SkuDetails>, isResultOk: Boolean) {
            if (!isResultOk) return
            val buffer = StringBuffer()
            buffer.append("查询商品信息成功($skuType):\n")
            // The counter adds a newline between entries but not after the last one.
            var i = 0
            for (details in skuDetailsList) {
                val info = String.format(Locale.getDefault(),
                        "%s , %s", details.sku, details.price)
                buffer.append(info)
                if (i != skuDetailsList.size - 1) {
                    buffer.append("\n")
                }
                i++
            }
            println(buffer.toString())
        }

        override fun onPurchaseSuccess(purchases: List<Purchase>, isResultOk: Boolean) {
            val buffer = StringBuffer()
            buffer.append("购买商品成功")
            var i = 0
            for (purchase in purchases) {
                val info = String.format(Locale.getDefault(),
                        "%s , %s", purchase.skus, purchase.purchaseToken)
                // Consuming the token lets the same in-app product be bought again.
                googleBillingUtil.consumeAsync(this@JsWebViewAct, purchase.purchaseToken)
                buffer.append(info)
                if (i != purchases.size - 1) {
                    buffer.append("\n")
                }
                i++
            }
            println(buffer.toString())
        }

        override fun onConsumeSuccess(purchaseToken: String, isResultOk: Boolean) {
            println("消耗商品成功:$purchaseToken")
        }

        override fun onFail(tag: GoogleBillingUtil.GoogleBillingListenerTag, responseCode: Int, isServiceFail: Boolean) {
            println("操作失败:tag=" + tag.name + ",responseCode=" + responseCode)
        }

        override fun onError(tag: GoogleBillingUtil.GoogleBillingListenerTag, isServiceFail: Boolean) {
            println("发生错误:tag=" + tag.name)
        }
    }

    private fun initData() {

        // The HUD is only configured here; paySuccess sets its label and shows it.
        progress = KProgressHUD.create(this)
        progress.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)

        val webSettings = mWebView.getSettings()
        webSettings.setJavaScriptEnabled(true)
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.useWideViewPort = true
        webSettings.setDomStorageEnabled(true)
        webSettings.setSupportZoom(false)
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS


        // mixedContentMode exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }

        // JSWebManager becomes the WebViewClient and reports page actions through the callback set
        // below.
        val jsWebManager = JSWebManager(this, this)
        if (!TextUtils.isEmpty(titleStr)) {
            jsWebManager.webtitle = titleStr!!
        }
        jsWebManager.isBindEmail = isBindEmail
        jsWebManager.setWeblistener(object : JSWebManager.webCallback {
            override fun finishAction() {
                finish()
            }

            override fun backAction() {
                Toast.makeText(this@JsWebViewAct, "邮箱绑定成功", Toast.LENGTH_SHORT).show()
                finish()
            }

            override fun logoutAction() {
                Toast.makeText(this@JsWebViewAct, "密码修改成功，请重新登陆", Toast.LENGTH_SHORT).show()
                finish()
            }

            override fun toSpeedListAction() {
                startActivity(Intent(this@JsWebViewAct, NodeListAct::class.java))
                finish()
            }

            override fun payAction() {
                paySuccess()
            }

            override fun googlepay(data: JSONObject?) {
                googlePay("skyso_vip_1")
            }

            // Tops up the bar that startLoading began: 31 steps of 1 at 5 ms each, then the bar is
            // hidden after 400 ms. With startLoading's 71 steps that totals 102, which ProgressBar
            // caps at its default maximum of 100.
            override fun onFinishLoading() {
                object : Thread() {
                    override fun run() {
                        for (j in 0..30) {
                            try {
                                Thread.sleep(5L)
                            } catch (e: InterruptedException) {
                                e.printStackTrace()
                            }

                            // Stops the loop early once progressBar can no longer be found.
                            if (findViewById<View>(R.id.progressBar) == null) {
                                return
                            }
                            findViewById<ProgressBar>(R.id.progressBar).incrementProgressBy(1)
                        }
                    }
                }.start()
                Handler().postDelayed({
                    if (findViewById<View>(R.id.progressBar) == null) {
                        return@postDelayed
                    }
                    findViewById<View>(R.id.progressBar).visibility = View.INVISIBLE
                }, 400)
            }
        })

        mWebView.webViewClient = jsWebManager
        mWebView.loadUrl(url)
        startLoading()


    }


    /**
     * Shows the bar and adds 71 steps of 1, about 10 ms apart, on a background thread. That leaves
     * it at 71 of 100 until onFinishLoading adds the rest.
     */
    fun startLoading() {
        findViewById<View>(R.id.progressBar).visibility = View.VISIBLE
        object : Thread() {
            override fun run() {
                for (j in 0..70) {
                    try {
                        Thread.sleep(10)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }

                    findViewById<ProgressBar>(R.id.progressBar).incrementProgressBy(1)
                }
            }
        }.start()
    }


    /**
     * Refreshes the counts only for the list pages flagged in onCreate.
     */
    override fun onDestroy() {
        if (isNeedRefreshNotice) {
            UserManager.getInstance().checkNoticeCount()
        }
        if (isNeedRefreshPromo) {
            UserManager.getInstance().checkPromoCount()
        }
        super.onDestroy()
    }

    private var firstResume = false

    /**
     * Each resume runs paySuccess, so coming back from an external payment screen triggers the
     * order check.
     */
    override fun onResume() {
        super.onResume()
        paySuccess()
    }

    fun paySuccess () {
        // Both flags are cleared before the request, so later resumes do not send it again.
        if (isStartAli) {
            isStartAli = false
            isOnPay = false
            progress.setLabel("正在检查订单状态，请稍等")
            UserManager.getInstance().refreshUserInfo()
            progress.show()
            // On code 200, replaces UserManager's node list, rechecks it, notifies any listener
            // with the current node, dismisses the HUD and finishes. Otherwise it only toasts the
            // server's msg and leaves the HUD as it is.
            AppRequest.getInstance().getSpeedLists(0, object : MyInterface {
                override fun resultDatas(obj: JSONObject) {
                    if (obj.has("code") && obj.getInt("code") == 200) {
                        val data = obj.getJSONArray("data")
                        UserManager.getInstance().resetNodeList(data)
                        UserManager.getInstance().recheckSpeedLists()
                        val speedListChange = UserManager.getInstance().speedListChange
                        // The listener is nullable, so with none registered the notification is
                        // skipped.
                        speedListChange?.speedListChange(UserManager.getInstance().currentNodeInfo)
                        progress.dismiss()
                        Toast.makeText(this@JsWebViewAct, "操作已完成", Toast.LENGTH_SHORT).show()
                        finish()
                    } else {
                        Toast.makeText(this@JsWebViewAct, obj.getString("msg"), Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onFaile(jsonObject: JSONObject?) {

                }
            })
        }
        firstResume = true
    }

}
