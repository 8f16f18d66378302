/*
 * Builds signed request URLs for the app's backend, sends them through Retrofit calls, and keeps
 * the client's clock offset and active server hosts in one shared singleton. Each API method puts
 * its own fields in a JSONObject and passes it to getRequestUrl. That method adds common fields, a
 * timestamp shifted by timeLimit and a token. The response body is decrypted with that token,
 * checked by checkTime, and handed to a MyInterface callback. When the server answers with code
 * 701, the method calls syncTime and then calls itself again with times + 1, so timeLimit and the
 * three domain fields are state that every request depends on.
 */
package com.alsarex.skyso.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import com.jisuio.network.ServiceClient
import com.alsarex.skyso.App
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.URLDecoder

class AppRequest {
    /**
     * Holds the one AppRequest, created when the holder object is first initialized; because
     * construction starts network calls, getting the instance also starts the clock sync and the
     * config fetch.
     */
    private object SingletonHolder {
        val holder = AppRequest()
    }
    companion object {
        /**
         * Exposed as a static field for Java callers; it is read from SingletonHolder when the
         * companion is initialized, so every caller shares the same timeLimit and domains.
         */
        @JvmField val instance = SingletonHolder.holder
        fun getInstance() = instance
    }
    /**
     * Seconds to add to the local epoch seconds to match the server clock; syncTime sets it and
     * getRequestUrl adds it to "_t".
     */
    var timeLimit = 0L
    /**
     * Endpoint paths relative to API_DOMAIN, WEB_DOMAIN or WWW_HEADER; the method that uses each
     * path decides which base it is joined to.
     */
    private val synctimeUrl = "/timestamp"
    private val uinLogin = "/user/uinlogin"
    private val platformLoginApi = "/user/platform"
    private val startApi = "/entrance/speed"
    private val promosListApi = "/promo/list"
    private val promosListWeb = "/android/promoList"
    private val noticeListUrl = "/android/noticelist"
    private val liceUrl = "/free/rule"
    private val faqUrl = "/app/faq"
    private val orderListUrl = "/android/payment"
    private val checkShareUrl = "/user/checkShare"
    private val userSharedUrl = "/user/addShare"
    private val buy_url = "/android/pay"
    private val configApi = "/untoken/iosconfig"
    private val globalNoticeApi = "/notice/active"
    private val notice_list = "/notice/list"
    private val refreshUserApi = "/user/info"
    private val userCheckCommentUrl = "/user/checkIosComment"
    private val userCommintCommentUrl = "/user/addIosComment"
    private val userBindAccountApi = "/user/bindEmail"
    private val userSendEmailApi = "/user/sendBindEmail"
    private val userSendEmail = "/user/sendMail"
    private val userRegistUrl = "/user/register"
    private val emailLogin = "/user/login"
    private val userBindCheckUrl = "/user/checkPlatform"
    private val userBindAddJUrl = "/user/addPlatform"
    private val speedApi = "/speed/list"
    /**
     * Lazy, so App.myApplication is read only on first access; the !! throws at that point if the
     * application reference is still null.
     */
    private val preferences: SharedPreferencesUtils by lazy {
        SharedPreferencesUtils(App.myApplication!!)
    }
    /**
     * Base hosts for API calls, web pages and the public site; syncTime may replace all three at
     * once when it falls back to another host.
     */
    var API_DOMAIN: String? = null
    internal var WEB_DOMAIN: String? = null
    internal var WWW_HEADER: String? = null
    /**
     * Runs once per instance: it sets the default hosts and then starts the time sync and the
     * config fetch, both asynchronously.
     */
    init {
        if (API_DOMAIN == null) {
            API_DOMAIN = "http://api.alpha.example"
            WEB_DOMAIN = "http://android.alpha.example"
            WWW_HEADER = "http://www.alpha.example"
        }
        // Starts at checkCount 1 so syncTime can fall back to hosts 2 and 3; both callbacks are
        // empty because syncTime stores the result in timeLimit and the domain fields itself.
        this.syncTime(1 ,object:MyInterface {
            override fun onFaile(json: JSONObject?) { }
            override fun resultDatas(data: JSONObject) { }
        })
        // Starts without waiting for the sync above, so this first request may carry "_t" with
        // timeLimit still 0; a 701 reply then makes getAppConfig sync and retry on its own.
        this.getAppConfig(0)
    }
    /**
     * parstr is the signed path and query to append to a base host; token is the key that
     * decodeByStr later uses to decrypt the reply to that same request.
     */
    data class Result(val parstr:String, val token:String)
    /**
     * Mutates pars in place: it adds the shared fields, lets networkHelper add "token", removes
     * "salt", and returns the URL string together with the token. A JSONException while adding the
     * fields is only printed, so the fields added before it stay in pars.
     */
    fun getRequestUrl(url: String, pars: JSONObject):Result {
        try {
            pars.put("version", "3.1.3")
            pars.put("salt", "FlySO")
            pars.put("device", "ANDROID")
            // uin is sent only when it is a non-empty String; a null or empty uin leaves the key
            // out.
            if (UserManager.getInstance().uin is String) {
                if (UserManager.getInstance().uin!!.length > 0) {
                    pars.put("uin", UserManager.getInstance().uin)
                }
            }
            // Example: local time 1000 s with timeLimit 25 gives "_t" = "1025", the server's clock
            // value for the same moment.
            pars.put("_t", ((System.currentTimeMillis() / 1000) + this@AppRequest.timeLimit).toString())
            if (UserManager.getInstance().ispad) {
                pars.put("pad", "1")
            }
            // getString throws if localUser has no "uid"; that JSONException lands in the catch
            // above and the key is simply missing.
            if (UserManager.getInstance().localUser != null) {
                pars.put("uid", UserManager.getInstance().localUser!!.getString("uid"))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        /**
         * Must run after every field is in place; the "token" read two lines below is expected to
         * be put into pars by this call.
         */
        networkHelper.getInstance().getParsWithToken(pars)
        /**
         * "salt" is present only while the token is computed and is removed before
         * networkHelper.getRequestUrl builds the query string from pars.
         */
        pars.remove("salt")
        /**
         * Outside the try, so if no "token" key exists, org.json throws JSONException to the
         * caller of getRequestUrl.
         */
        val token = pars.getString("token")
        return Result(networkHelper.getRequestUrl(url, pars),token)
    }
    /**
     * URL-decodes the body, then decrypts it with AES using the request's token as the key and
     * parses the plaintext as JSON.
     */
    internal fun decodeByStr(encoded: String, key: String): JSONObject{
        try{
        val decoded = URLDecoder.decode(encoded, "UTF-8")
            return JSONObject(AES().decrypt(decoded,key))
        }catch (e: Exception){
            // Any failure, whether decoding, decrypting or parsing, yields an empty object; it has
            // no "code", so checkTime passes it and callers hand it to resultDatas.
            return JSONObject()
        }
    }
    //同步时间
    fun syncTime(checkCount:Int, callBack: MyInterface){
        // checkCount 2 and 3 choose fixed fallback hosts; 1 and any other value, such as the 999
        // used by the API methods, use the current API_DOMAIN.
        val url = if (checkCount == 2) {
            "http://api.beta.example" + synctimeUrl
        } else if (checkCount ==3){
            "http://api.gamma.example" + synctimeUrl
        } else{
            this@AppRequest.API_DOMAIN + synctimeUrl
        }
        // The response arrives asynchronously; syncTime returns right away and reports through
        // callBack.
        val call = ServiceClient.getService().test(url = url)
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body is String && body.isNotEmpty()) {
                        // A body that is not JSON is passed to onFailure, so it takes the same
                        // fallback path as a network error.
                        val json = try { JSONObject(body) } catch (e: JSONException) { return onFailure(call, e) }
                        val now = System.currentTimeMillis() / 1000
                        // Example: the server's "data" is 1700 and local seconds are 1690, so
                        // timeLimit becomes 10; a local clock that runs ahead gives a negative
                        // offset.
                        this@AppRequest.timeLimit = json.getInt("data") - now
                        // When a fallback host answered, all three base domains move to that host
                        // family so that later requests go where the sync worked.
                        if (checkCount == 2) {
                            this@AppRequest.API_DOMAIN = "http://api.beta.example"
                            this@AppRequest.WEB_DOMAIN = "http://android.beta.example"
                            this@AppRequest.WWW_HEADER = "http://www.beta.example"
                        }
                        if (checkCount ==3){
                            this@AppRequest.API_DOMAIN = "http://api.gamma.example"
                            this@AppRequest.WEB_DOMAIN = "http://android.gamma.example"
                            this@AppRequest.WWW_HEADER = "http://www.gamma.example"
                        }
                        // Success carries an empty object; callers only use this as a signal to
                        // retry their request.
                        callBack.resultDatas(JSONObject())
                    }else{
                        // An empty body moves on to the next host; after the third attempt, the
                        // failure is reported.
                        if (checkCount < 3){
                            syncTime(checkCount+1,callBack)
                        }else{
                            callBack.onFaile(null)
                        }
                    }
                }else{
                    if (checkCount < 3){
                        syncTime(checkCount+1,callBack)
                    }else{
                        callBack.onFaile(null)
                    }
                }
            }
            // Example: starting at 1, host 1 fails, then 2, then 3, so onFaile runs once after
            // three requests; a call started at 999 reports onFaile after its first failure.
            override fun onFailure(call: Call<String>, t: Throwable) {
                if (checkCount < 3){
                    this@AppRequest.syncTime(checkCount+1,callBack)
                }else{
                    callBack.onFaile(null)
                }
            }
        })
    }
    /**
     * Returns false only when "code" is the integer 701, which the API methods treat as a rejected
     * timestamp; any other code, or no code, counts as passing.
     */
    fun checkTime(json: JSONObject): Boolean{
        if (json.has("code") && json.getInt("code") == 701){
            return false
        }else{
            return true
        }
    }
    /**
     * Fetches the server config and stores it in UserManager and its preferences; it reports
     * nothing back, so callers cannot tell whether it succeeded.
     */
    fun getAppConfig(times: Int){
        val pars = JSONObject()
        // Sent with only the common fields from getRequestUrl; the body is parsed as plain JSON
        // and is not decrypted.
        val r = this.getRequestUrl(configApi, pars)
        val parstr = r.parstr
        val url = this.API_DOMAIN + parstr
        val call = ServiceClient.getService().test(url = url)
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body is String && body.isNotEmpty()) {
                        // Malformed JSON ends the attempt quietly, with no retry and nothing
                        // stored.
                        val json = try { JSONObject(body) } catch (e: JSONException) { return }
                        if (!this@AppRequest.checkTime(json)){
                            // Example: starting at 0, three 701 replies lead to three syncs and
                            // calls with times 1, 2 and 3; a fourth 701, at times 3, stops the
                            // retries.
                            if (times > 2){
                                return
                            }
                            // The sync uses the current API_DOMAIN; if it fails, onFaile is empty,
                            // so the config request is dropped.
                            this@AppRequest.syncTime(999,object:MyInterface{
                                override fun resultDatas(data: JSONObject) {
                                    this@AppRequest.getAppConfig(times+1)
                                }

                                override fun onFaile(json: JSONObject?) {

                                }
                            })
                        }else{
                            // Stored only when "data" is a JSON object; the cached string in
                            // preferences is the same object serialized.
                            if (json.has("data") && json.get("data") is JSONObject){
                                UserManager.getInstance().localConfog = json.getJSONObject("data")
                                UserManager.getInstance().preferences.local_config = UserManager.getInstance().localConfog.toString()
                            }
                        }
                    }
                }
            }
            // Network failures retry every 3 seconds; times increases on each retry but is checked
            // only on the 701 path, so this path has no cap of its own.
            override fun onFailure(call: Call<String>, t: Throwable) {
                // Handler() without an argument binds to the Looper of the thread running this
                // callback, and the retry runs on that thread.
                val handler = Handler()
                handler.postDelayed(object :Runnable{
                    override fun run() {
                        this@AppRequest.getAppConfig(times+1)
                    }
                },3000)
            }
        })
    }
    /**
     * Builds a signed payment page URL on WEB_DOMAIN for the given node; nothing is requested
     * here, the string is returned for a web view or browser.
     */
    fun getNodePayWebUrl(uid: String, entranceid: String, speedID: String): String{
        val pars = JSONObject()
        try {
            pars.put("uid", uid)
            pars.put("entranceid", entranceid)
            // An empty speedID omits "speedid", so the page gets only uid and entranceid.
            if (speedID.isNotEmpty()) {
                pars.put("speedid", speedID)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val r = this.getRequestUrl(buy_url,pars)
        val parstr = r.parstr
        val urls = WEB_DOMAIN + parstr
        return urls
    }
    /**
     * Plain, unsigned URL on the public site host with a fixed device query.
     */
    fun getFindpasswordUrl(): String{
        return this.WWW_HEADER + "/find?device=ios"
    }
    /**
     * Signed URL for the payment list page; uid comes from UserManager.uid, and getRequestUrl may
     * add a separate uid from localUser, which overwrites it.
     */
    fun getOrderWebUrl():String{
        val pars = JSONObject()
        pars.put("uid",UserManager.getInstance().uid)
        val r = this.getRequestUrl(orderListUrl,pars)
        val parstr = r.parstr
        var urls = WEB_DOMAIN + parstr
        return urls
    }
    /**
     * Signed URL for the notice list page on WEB_DOMAIN, built the same way as the order URL.
     */
    fun getNoticeWebUrl(): String{
        val pars = JSONObject()
        pars.put("uid",UserManager.getInstance().uid)
        val r = this.getRequestUrl(noticeListUrl,pars)
        val parstr = r.parstr
        val urls = WEB_DOMAIN + parstr
        return urls
    }
    /**
     * Signed URL for the promo list page on WEB_DOMAIN, built the same way as the order URL.
     */
    fun getPromoUrl(): String{
        val pars = JSONObject()
        pars.put("uid",UserManager.getInstance().uid)
        val r = this.getRequestUrl(promosListWeb,pars)
        val parstr = r.parstr
        var urls = WEB_DOMAIN + parstr
        return urls
    }
    /**
     * Opens the URL with ACTION_VIEW; startActivity throws ActivityNotFoundException if no
     * installed app handles the URI.
     */
    fun openWebBrowser(activity: Activity, url: String) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
    /**
     * Unsigned URL with a fixed version and device query; checkUpdate requests it directly.
     */
    fun getUpdateUrl(): String{
        return this.API_DOMAIN + "/untoken/version?version=3.1.3&device=ANDROID"
    }
    /**
     * The only signed page built on WWW_HEADER rather than WEB_DOMAIN.
     */
    fun getFaqWebUrl():String{
        val pars = JSONObject()
        pars.put("uid",UserManager.getInstance().uid)
        val r = this.getRequestUrl(faqUrl,pars)
        val parstr = r.parstr
        var urls = WWW_HEADER + parstr
        return urls
    }
    /**
     * Template shared by the encrypted API methods below: sign, send, decrypt with the token, on
     * 701 sync the time and repeat with times + 1, and otherwise hand the decrypted JSON to
     * resultDatas. Every non-success branch calls onFaile(null), so the callback learns nothing
     * about why the request failed.
     */
    fun getGlobalNotice(times: Int,callBack: MyInterface){
        val pars = JSONObject()
        pars.put("uid",UserManager.getInstance().uid)
        val r = this.getRequestUrl(globalNoticeApi,pars)
        val parstr = r.parstr
        // Kept in the closure because each retry signs anew and gets a new token, and each reply
        // must be decrypted with the token of its own request.
        val token = r.token
        val urls = this.API_DOMAIN + parstr
        val call = ServiceClient.getService().test(url = urls)
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body is String && body.isNotEmpty()) {
                        // A body that cannot be decrypted becomes an empty object and still
                        // reaches resultDatas.
                        val json = decodeByStr(body,token)
                        // Example: a call started at times 0 can be repeated up to three times; a
                        // 701 on the call at times 3 reports onFaile.
                        if (!this@AppRequest.checkTime(json)){
                            if (times > 2){
                                callBack.onFaile(null)
                                return
                            }
                            // With 999, syncTime uses only the current API_DOMAIN, with no
                            // fallback hosts, so a failed sync ends this request with onFaile.
                            this@AppRequest.syncTime(999,object:MyInterface{
                                override fun resultDatas(data: JSONObject) {
                                    this@AppRequest.getGlobalNotice(times+1, callBack)
                                }

                                override fun onFaile(json: JSONObject?) {
                                    callBack.onFaile(null)
                                }
                            })
                        }else{
                            callBack.resultDatas(json)
                        }
                    }else{
                        // A successful HTTP status with an empty body is treated as a failure.
                        callBack.onFaile(null)
                    }
                }else{
                    callBack.onFaile(null)
                }
            }
            override fun onFailure(call: Call<String>, t: Throwable) {
                callBack.onFaile(null)
            }
        })
    }
    /**
     * Fetches the notice list for UserManager.uid; it uses the same sign, decrypt and 701 retry
     * flow as getGlobalNotice.
     */
    fun userGetNoticeList(times: Int, callBack: MyInterface){
        val pars = JSONObject()
        pars.put("uid", UserManager.getInstance().uid)
        val r = this.getRequestUrl(notice_list,pars)
        val parstr = r.parstr
        val token = r.token
        val urls = this.API_DOMAIN + parstr
        val call = ServiceClient.getService().test(url = urls)
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body is String && body.isNotEmpty()) {
                        val json = decodeByStr(body, token)
                        if (!this@AppRequest.checkTime(json)){
                            if (times > 2){
                                callBack.onFaile(null)
                                return
                            }
                            this@AppRequest.syncTime(999,object:MyInterface{
                                override fun resultDatas(data: JSONObject) {
                                    this@AppRequest.userGetNoticeList(times+1, callBack)
                                }

                                override fun onFaile(json: JSONObject?) {
                                    callBack.onFaile(null)
                                }
                            })
                        }else{
                            callBack.resultDatas(json)
                        }
                    }else{
                        callBack.onFaile(null)
                    }
                }else{
                    callBack.onFaile(null)
                }
            }
            override fun onFailure(call: Call<String>, t: Throwable) {
                callBack.onFaile(null)
            }
        })
    }
    /**
     * Reports a completed share for UserManager.uid; the server's decrypted reply is passed
     * through unchanged.
     */
    fun userShareDoneRequest(times: Int, callBack: MyInterface){
        val pars = JSONObject()
        pars.put("uid", UserManager.getInstance().uid)
        val r = this.getRequestUrl(userSharedUrl,pars)
        val parstr = r.parstr
        val token = r.token
        val urls = this.API_DOMAIN + parstr
        val call = ServiceClient.getService().test(url = urls)
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body is String && body.isNotEmpty()) {
                        val json = decodeByStr(body, token)
                        if (!this@AppRequest.checkTime(json)){
                            if (times > 2){
                                callBack.onFaile(null)
                                return
                            }
                            this@AppRequest.syncTime(999,object:MyInterface{
                                override fun resultDatas(data: JSONObject) {
                                    this@AppRequest.userShareDoneRequest(times+1, callBack)
                                }

                                override fun onFaile(json: JSONObject?) {
                                    callBack.onFaile(null)
                                }
                            })
                        }else{
                            callBack.resultDatas(json)
                        }
                    }else{
                        callBack.onFaile(null)
                    }
                }else{
                    callBack.onFaile(null)
                }
            }
            override fun onFailure(call: Call<String>, t: Throwable) {
                callBack.onFaile(null)
            }
        })
    }
    /**
     * Unlike the other API methods, the update check is unsigned and its reply is parsed as plain
     * JSON, but it keeps the same 701 sync and retry handling.
     */
    fun checkUpdate(times: Int, callBack: MyInterface){
        val urls = this.getUpdateUrl()
        val call = ServiceClient.getService().test(url = urls)
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body is String && body.isNotEmpty()) {
                        // Malformed JSON reports onFaile; the return passes along the callback's
                        // Unit result.
                        val json = try { JSONObject(body) } catch (e: JSONException) { return callBack.onFaile(null) }
                        if (!this@AppRequest.checkTime(json)){
                            if (times > 2){
                                callBack.onFaile(null)
                                return
                            }
                            this@AppRequest.syncTime(999,object:MyInterface{
                                override fun resultDatas(data: JSONObject) {
                                    this@AppRequest.checkUpdate(times+1, callBack)
                                }

                                override fun onFaile(json: JSONObject?) {
                                    callBack.onFaile(null)
                                }
                            })
                        }else{
                            // Only code 200 with an object "data" gives a result, and the callback
                            // receives the inner object; any other reply, or an empty body, calls
                            // neither callback.
                            if (json.has("code") && json.getInt("code")==200 && json.has("data") && json.get("data") is JSONObject){
                                callBack.resultDatas(json.getJSONObject("data"))
                            }
                        }
                    }
                }else{
                    callBack.onFaile(null)
                }
            }
            override fun onFailure(call: Call<String>, t: Throwable) {
                callBack.onFaile(null)
            }
        })
    }
    /**
     * Precondition: UserManager.localUser must be set, because its "uid" is read with !! and
     * getString, and either one throws before any request is sent.
     */
    fun userCheckBind(times: Int,callBack: MyInterface){
        val pars = JSONObject()
        pars.put("uid", UserManager.getInstance().localUser!!.getString("uid"))
        val r = this.getRequestUrl(userBindCheckUrl,pars)
        val parstr = r.parstr
        val token = r.token
        val urls = this.API_DOMAIN + parstr
        val call = ServiceClient.getService().test(url = urls)
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body is String && body.isNotEmpty()) {
                        val json = decodeByStr(body, token)
                        if (!this@AppRequest.checkTime(json)){
                            if (times > 2){
                                callBack.onFaile(null)
                                return
                            }
                            this@AppRequest.syncTime(999,object:MyInterface{
                                override fun resultDatas(data: JSONObject) {
                                    this@AppRequest.userCheckBind(times+1, callBack)
                                }

                                override fun onFaile(json: JSONObject?) {
                                    callBack.onFaile(null)
                                }
                            })
                        }else{
                            callBack.resultDatas(json)
                        }
                    }else{
                        callBack.onFaile(null)
                    }
                }else{
                    callBack.onFaile(null)
                }
            }
            override fun onFailure(call: Call<String>, t: Throwable) {
                callBack.onFaile(null)
            }
        })
    }
    /**
     * Submits the user's comment flag for UserManager.uid; it uses the same encrypted request and
     * 701 retry flow.
     */
    fun userCommintComment(times: Int, callBack: MyInterface){
        val pars = JSONObject()
        pars.put("uid", UserManager.getInstance().uid)
        val r = this.getRequestUrl(userCommintCommentUrl,pars)
        val parstr = r.parstr
        val token = r.token
        val urls = this.API_DOMAIN + parstr
        val call = ServiceClient.getService().test(url = urls)
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body is String && body.isNotEmpty()) {
                        val json = decodeByStr(body, token)
                        if (!this@AppRequest.checkTime(json)){
                            if (times > 2){
                                callBack.onFaile(null)
                                return
                            }
                            this@AppRequest.syncTime(999,object:MyInterface{
                                override fun resultDatas(data: JSONObject) {
                                    this@AppRequest.userCommintComment(times+1, callBack)
                                }

                                override fun onFaile(json: JSONObject?) {
                                    callBack.onFaile(null)
                                }
                            })
                        }else{
                            callBack.resultDatas(json)
                        }
                    }else{
                        callBack.onFaile(null)
                    }
                }else{
                    callBack.onFaile(null)
                }
            }
            override fun onFailure(call: Call<String>, t: Throwable) {
                callBack.onFaile(null)
            }
        })
    }
    /**
     * Fetches promos as JSON data; getPromoUrl builds a web page URL for the same content.
     */
    fun userGetPromoList(times: Int, callBack: MyInterface){
        val pars = JSONObject()
        pars.put("uid",UserManager.getInstance().uid)
        val r = this.getRequestUrl(promosListApi,pars)
        val parstr = r.parstr
        val token = r.token
        val urls = this.API_DOMAIN + parstr
        val call = ServiceClient.getService().test(url = urls)
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body is String && body.isNotEmpty()) {
                        val json = decodeByStr(body, token)
                        if (!this@AppRequest.checkTime(json)){
                            if (times > 2){
                                callBack.onFaile(null)
                                return
                            }
                            this@AppRequest.syncTime(999,object:MyInterface{
                                override fun resultDatas(data: JSONObject) {
                                    this@AppRequest.userGetPromoList(times+1, callBack)
                                }

                                override fun onFaile(json: JSONObject?) {
                                    callBack.onFaile(null)
                                }
                            })
                        }else{
                            callBack.resultDatas(json)
                        }
                    }else{
                        callBack.onFaile(null)
                    }
                }else{
                    callBack.onFaile(null)
                }
            }
            override fun onFailure(call: Call<String>, t: Throwable) {
                callBack.onFaile(null)
            }
        })
    }
    /**
     * Sends only the common fields; the decrypted list is passed to resultDatas as returned, with
     * no check on its contents.
     */
    fun getSpeedLists(times: Int, callBack: MyInterface){
        val pars = JSONObject()
        val r = this.getRequestUrl(speedApi,pars)
        val parstr = r.parstr
        val token = r.token
        val urls = this.API_DOMAIN + parstr
        val call = ServiceClient.getService().test(url = urls)
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body is String && body.isNotEmpty()) {
                        val json = decodeByStr(body, token)
                        if (!this@AppRequest.checkTime(json)){
                            if (times > 2){
                                callBack.onFaile(null)
                                return
                            }
                            this@AppRequest.syncTime(999,object:MyInterface{
                                override fun resultDatas(data: JSONObject) {
                                    this@AppRequest.getSpeedLists(times+1, callBack)
                                }

                                override fun onFaile(json: JSONObject?) {
                                    callBack.onFaile(null)
                                }
                            })
                        }else{
                            callBack.resultDatas(json)
                        }
                    }else{
                        callBack.onFaile(null)
                    }
                }else{
                    callBack.onFaile(null)
                }
            }
            override fun onFailure(call: Call<String>, t: Throwable) {
                callBack.onFaile(null)
            }
        })
    }
    /**
     * Sends a mail to the given address; each retry passes the same email again, and the request
     * is signed again with a fresh "_t" and token.
     */
    fun userSendEmail(email:String,times: Int, callBack: MyInterface){
        val pars = JSONObject()
        pars.put("email",email)
        val r = this.getRequestUrl(userSendEmail,pars)
        val parstr = r.parstr
        val token = r.token
        val urls = this.API_DOMAIN + parstr
        val call = ServiceClient.getService().test(url = urls)
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body is String && body.isNotEmpty()) {
                        val json = this@AppRequest.decodeByStr(body, token)
                        if (!this@AppRequest.checkTime(json)) {
                            if (times > 2) {
                                callBack.onFaile(null)
                                return
                            }
                            this@AppRequest.syncTime(999, object : MyInterface {
                                override fun resultDatas(data: JSONObject) {
                                    this@AppRequest.userSendEmail(email, times + 1, callBack)
                                }

                                override fun onFaile(json: JSONObject?) {
                                    callBack.onFaile(null)
                                }
                            })
                        } else {
                            callBack.resultDatas(json)
                        }
                    }else{
                        callBack.onFaile(null)
                    }
                }else{
                    callBack.onFaile(null)
                }
            }
            override fun onFailure(call: Call<String>, t: Throwable) {
                callBack.onFaile(null)
            }
        })
    }
    /**
     * Registers with email, password and verification code; all three go into the signed query
     * built by getRequestUrl.
     */
    fun userResignByEmail(email:String,code:String,password: String,times: Int, callBack: MyInterface){
        val pars = JSONObject()
        pars.put("email",email)
        pars.put("password",password)
        pars.put("code", code)
        val r = this.getRequestUrl(userRegistUrl,pars)
        val parstr = r.parstr
        val token = r.token
        val urls = this.API_DOMAIN + parstr
        val call = ServiceClient.getService().test(url = urls)
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body is String && body.isNotEmpty()) {
                        val json = this@AppRequest.decodeByStr(body, token)
                        if (!this@AppRequest.checkTime(json)) {
                            if (times > 2) {
                                callBack.onFaile(null)
                                return
                            }
                            this@AppRequest.syncTime(999, object : MyInterface {
                                override fun resultDatas(data: JSONObject) {
                                    this@AppRequest.userResignByEmail(email, code, password,times + 1, callBack)
                                }

                                override fun onFaile(json: JSONObject?) {
                                    callBack.onFaile(null)
                                }
                            })
                        } else {
                            callBack.resultDatas(json)
                        }
                    }else{
                        callBack.onFaile(null)
                    }
                }else{
                    callBack.onFaile(null)
                }
            }
            override fun onFailure(call: Call<String>, t: Throwable) {
                callBack.onFaile(null)
            }
        })
    }
    /**
     * Email login; the decrypted reply goes to the caller as is, and this method stores nothing
     * about the user.
     */
    fun loginWithEmail(email: String, password: String,times:Int,callBack: MyInterface){
        val pars = JSONObject()
        pars.put("email",email)
        pars.put("password",password)
        val r = this.getRequestUrl(emailLogin,pars)
        val parstr = r.parstr
        val token = r.token
        val urls = this.API_DOMAIN + parstr
        val call = ServiceClient.getService().test(url = urls)
        call.enqueue( object:Callback<String>{
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body is String && body.isNotEmpty()) {
                        val json = this@AppRequest.decodeByStr(body, token)
                        if (!this@AppRequest.checkTime(json)) {
                            if (times > 2) {
                                callBack.onFaile(null)
                                return
                            }
                            this@AppRequest.syncTime(999, object : MyInterface {
                                override fun resultDatas(data: JSONObject) {
                                    this@AppRequest.loginWithEmail(email, password, times + 1, callBack)
                                }

                                override fun onFaile(json: JSONObject?) {
                                    callBack.onFaile(null)
                                }
                            })
                        } else {
                            callBack.resultDatas(json)
                        }
                    }else{
                        callBack.onFaile(null)
                    }
                }else{
                    callBack.onFaile(null)
                }
            }
            override fun onFailure(call: Call<String>, t: Throwable) {
                callBack.onFaile(null)
            }
        })
    }
    /**
     * Adds uid and the signing fields to the caller's own pars object, so the caller sees these
     * keys afterwards.
     */
    fun userBindAdd(pars:JSONObject,times:Int, callBack: MyInterface){
        pars.put("uid",UserManager.getInstance().uid)
        val r = this.getRequestUrl(userBindAddJUrl,pars)
        val parstr = r.parstr
        val token = r.token
        val urls = this.API_DOMAIN + parstr
        val call = ServiceClient.getService().test(url = urls)
        call.enqueue( object:Callback<String>{
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body is String && body.isNotEmpty()) {
                        val json = decodeByStr(body, token)
                        if (!this@AppRequest.checkTime(json)) {
                            if (times > 2) {
                                callBack.onFaile(null)
                                return
                            }
                            this@AppRequest.syncTime(999, object : MyInterface {
                                override fun resultDatas(data: JSONObject) {
                                    // The retry reuses that mutated pars; it still works because
                                    // getRequestUrl puts the same keys again, overwriting the
                                    // earlier values, and adds "salt" back before signing.
                                    this@AppRequest.userBindAdd(pars, times + 1, callBack)
                                }

                                override fun onFaile(json: JSONObject?) {
                                    callBack.onFaile(null)
                                }
                            })
                        } else {
                            callBack.resultDatas(json)
                        }
                    }else{
                        callBack.onFaile(null)
                    }
                }else{
                    callBack.onFaile(null)
                }
            }
            override fun onFailure(call: Call<String>, t: Throwable) {
                callBack.onFaile(null)
            }
        })
    }
    /**
     * unionId is sent under the "openid" key, and qqOpenId, when non-null and non-empty, under
     * "unionid".
     */
    fun loginwithplatform(platform:String,unionId:String,qqOpenId:String?,times:Int,callBack: MyInterface){
        val pars = JSONObject()
        pars.put("platform",platform)
        pars.put("openid",unionId)
        if (qqOpenId is String && qqOpenId.isNotEmpty()){
            pars.put("unionid",qqOpenId)
        }
        val r = this.getRequestUrl(platformLoginApi,pars)
        val parstr = r.parstr
        val token = r.token
        val urls = this.API_DOMAIN + parstr
        val call = ServiceClient.getService().test(url = urls)
        call.enqueue( object:Callback<String>{
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body is String && body.isNotEmpty()) {
                        val json = decodeByStr(body, token)
                        if (!this@AppRequest.checkTime(json)) {
                            if (times > 2) {
                                callBack.onFaile(null)
                                return
                            }
                            this@AppRequest.syncTime(999, object : MyInterface {
                                override fun resultDatas(data: JSONObject) {
                                    this@AppRequest.loginwithplatform(platform, unionId, qqOpenId,times + 1, callBack)
                                }

                                override fun onFaile(json: JSONObject?) {
                                    callBack.onFaile(null)
                                }
                            })
                        } else {
                            callBack.resultDatas(json)
                        }
                    }else{
                        callBack.onFaile(null)
                    }
                }else{
                    callBack.onFaile(null)
                }
            }
            override fun onFailure(call: Call<String>, t: Throwable) {
                callBack.onFaile(null)
            }
        })
    }
    /**
     * Calls the bind-email mail endpoint, unlike userSendEmail, which uses the plain send-mail
     * path; the flow is otherwise the same.
     */
    fun sendEmail(email:String,times:Int,callBack: MyInterface){
        val pars = JSONObject()
        pars.put("email",email)
        val r = this.getRequestUrl(userSendEmailApi,pars)
        val parstr = r.parstr
        val token = r.token
        val url = this.API_DOMAIN + parstr
        val call = ServiceClient.getService().test(url = url)
        call.enqueue( object:Callback<String>{
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body is String && body.isNotEmpty()) {
                        val json = this@AppRequest.decodeByStr(body, token)
                        if (!this@AppRequest.checkTime(json)) {
                            if (times > 2) {
                                callBack.onFaile(null)
                                return
                            }
                            this@AppRequest.syncTime(999, object : MyInterface {
                                override fun resultDatas(data: JSONObject) {
                                    this@AppRequest.sendEmail(email, times + 1, callBack)
                                }

                                override fun onFaile(json: JSONObject?) {
                                    callBack.onFaile(null)
                                }
                            })
                        } else {
                            callBack.resultDatas(json)
                        }
                    }else{
                        callBack.onFaile(null)
                    }
                }else{
                    callBack.onFaile(null)
                }
            }
            override fun onFailure(call: Call<String>, t: Throwable) {
                callBack.onFaile(null)
            }
        })
    }
    /**
     * Binds an email to the current UserManager.uid; yzm is sent as "code", and all four values
     * are signed into the URL.
     */
    fun bindWithEmail(email: String, password: String, yzm: String, times: Int, callBack: MyInterface){
        val pars = JSONObject()
        pars.put("email",email)
        pars.put("password",password)
        pars.put("code",yzm)
        pars.put("uid",UserManager.getInstance().uid)
        val r = this.getRequestUrl(userBindAccountApi,pars)
        val parstr = r.parstr
        val token = r.token
        val url = this.API_DOMAIN + parstr
        val call = ServiceClient.getService().test(url = url)
        call.enqueue( object:Callback<String>{
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body is String && body.isNotEmpty()) {
                        val json = this@AppRequest.decodeByStr(body, token)
                        if (!this@AppRequest.checkTime(json)) {
                            if (times > 2) {
                                callBack.onFaile(null)
                                return
                            }
                            this@AppRequest.syncTime(999, object : MyInterface {
                                override fun resultDatas(data: JSONObject) {
                                    this@AppRequest.bindWithEmail(email, password, yzm, times + 1, callBack)
                                }

                                override fun onFaile(json: JSONObject?) {
                                    callBack.onFaile(null)
                                }
                            })
                        } else {
                            callBack.resultDatas(json)
                        }
                    }else{
                        callBack.onFaile(null)
                    }
                }else{
                    callBack.onFaile(null)
                }
            }
            override fun onFailure(call: Call<String>, t: Throwable) {
                callBack.onFaile(null)
            }
        })
    }
}
