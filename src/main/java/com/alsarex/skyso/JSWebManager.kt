/*
 * Drives navigation inside the app's web view. It opens new web pages or the node list, and it
 * turns commands under a fixed redirect prefix into callbacks on the listener given to
 * setWeblistener. It also hands payment URLs to external activities and sets flags on the owning
 * JsWebViewAct, showing its progress dialog while an order is submitted. Certificate errors abort
 * the load, and load errors for URLs holding one scheme marker skip the default handling.
 */
package com.alsarex.skyso

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.http.SslError
import android.os.Build
import android.view.Gravity
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.annotation.RequiresApi

import com.alsarex.skyso.events.EventStopService

import java.net.URLDecoder

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class JSWebManager(private val context: Context, private val jsWebView: JsWebViewAct) : WebViewClient() {
    private val builder: AlertDialog.Builder = AlertDialog.Builder(context)
    /**
     * Decides whether the login command goes back (true) or logs out (false).
     */
    var isBindEmail = false
    /**
     * Any URL starting with this prefix is a command, and the text after the prefix picks the
     * action.
     */
    private val catchHeader = "http://skyso.redirect/"
    var webtitle = "天速回国"

    interface webCallback {
        fun logoutAction()
        fun finishAction()
        fun backAction()
        fun onFinishLoading()
        fun payAction()
        fun googlepay(orderInfo: JSONObject?)

        fun toSpeedListAction()
    }

    /**
     * Stays null until setWeblistener is called; every callback uses a safe call, so commands do
     * nothing without a listener.
     */
    private var webcb: webCallback? = null

    fun setWeblistener(listen: webCallback) {
        webcb = listen
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        // Cancelling refuses the page on any certificate error instead of proceeding.
        handler?.cancel()
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        webcb?.onFinishLoading()
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A null request gives the string "null", which matches none of the checks below.
        val spec = request?.url.toString()

        println("$spec==============")

        if (spec.contains("#newcomponent")) {
            JsWebViewAct.start(context, webtitle, spec)
            return true
        } else if (spec.contains("#app_nodelist")) {
            JsWebViewAct.startNodeListAct(context)
            return true
        }
        if (spec.startsWith(catchHeader)) {
            // For example, the prefix followed by "speedlist" yields the command "speedlist"; each
            // indexOf(...) == 0 test then checks that the command starts with that keyword.
            val command: String = spec.substring(catchHeader.length, spec.length)
            view?.stopLoading()
            if (command.indexOf("login") == 0) {
                if (isBindEmail) {
                    webcb?.backAction()
                } else {
                    webcb?.logoutAction()
                }
                return true
            } else if (command.indexOf("home") == 0) {
                jsWebView.isStartAli = true
                webcb?.payAction()
                return true
            } else if (command.indexOf("iap") == 0) {
                println(command)
                // Strips the "iap?data=" marker, URL-decodes the rest and parses it as the order
                // JSON passed to googlepay.
                val jsonStr =
                        URLDecoder.decode(command.replace("iap?data=", ""), "utf-8")
                val jsonObject = JSONObject(jsonStr)

                webcb?.googlepay(jsonObject)

                return false
            } else if (command.indexOf("speedlist") == 0) {
                webcb?.toSpeedListAction()
                return true
            } else if (command.indexOf("error") == 0) {
                // Decoding or parse failures are swallowed, so finishAction still runs; the toast
                // appears only when a msg key exists.
                try {
                    var jsonStr =
                            URLDecoder.decode(command.replace("error?data=", ""), "utf-8")
                    val jsonObject = JSONObject(jsonStr)
                    if (jsonObject.has("msg")) {
                        var toast = Toast.makeText(
                                context,
                                jsonObject.getString("msg"),
                                Toast.LENGTH_SHORT
                        )
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()

                    }
                } catch (e: java.lang.Exception) {

                }
                webcb?.finishAction()

                return true
            }
        }
        // Both letter cases of startApp, and the pay scheme, go to an external activity instead of
        // loading in the web view.
        if (spec.contains("platformapi/startApp") || spec.contains("platformapi/startapp") || spec.contains(
                        "weixin://wap/pay"
                )
        ) {
            startAlipayAc(spec)
            return true
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M &&
                spec.contains("platformapi") &&
                spec.contains("startApp")
        ) {
            startAlipayAc(spec)
            return true
        } else if (spec.contains("/buySubmit?")) {
            EventBus.getDefault().post(EventStopService())
            jsWebView.isOnPay = true
            //正在生成订单
            jsWebView.progress.setLabel("正在生成订单，请稍等")
            jsWebView.progress.show()
        }

        return super.shouldOverrideUrlLoading(view, request)
    }

    override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
    ) {
        val spec = request?.url.toString()
        // Load errors for URLs containing this scheme marker skip the default handling.
        if (spec.indexOf("alipays") != -1) {
            return
        }

        super.onReceivedError(view, request, error)
    }

    fun startAlipayAc(spec: String){
        try {
            jsWebView.isStartAli = true
            // URI_INTENT_SCHEME parses intent: URIs along with their extras. Clearing the
            // component and selector leaves action, data and categories to pick the target, and
            // BROWSABLE limits matches to activities that accept browser links. If parsing or the
            // launch fails, a short toast is shown instead.
            val intent = Intent.parseUri(spec, Intent.URI_INTENT_SCHEME)
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.component = null //清除 intent URI 中指定的组件
            intent.selector = null
            context.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(
                    context,
                    "无法唤起支付",
                    Toast.LENGTH_SHORT
            ).show()
        }
    }
}
