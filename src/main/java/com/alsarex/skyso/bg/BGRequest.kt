/*
 * Sends signed GET requests for online polling and traffic reporting, and keeps a server clock
 * offset used to stamp them. onlineloop and updateTraffic pass their JSONObject through
 * getRequestUrl, which adds a time stamp and a token. They send the URL through Retrofit and
 * decode the reply with decodeByStr using that token. If checkTime rejects the reply, syncTime
 * refreshes timeLimit and the same call is repeated with a higher attempt count. Results reach the
 * caller asynchronously through MyInterface.resultDatas or onFaile, and timeLimit and the base URL
 * are shared across calls.
 */
package com.alsarex.skyso.bg

import com.jisuio.network.ServiceClient
import com.alsarex.skyso.utils.AES
import com.alsarex.skyso.utils.MyInterface
import com.alsarex.skyso.utils.networkHelper
import java.net.URLDecoder
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Used through instance so that timeLimit and API_DOMAIN are shared by every caller; the holder
 * object is only initialized on first access to instance.
 */
class BGRequest {
    companion object {
        private object SingletonHolder { val holder = BGRequest() }
        val instance: BGRequest
            get() = SingletonHolder.holder
    }
    /**
     * 服务器时间戳时间差，即服务器时间减去本地
     */
    var timeLimit: Long = 0
    private val synctimeUrl = "/timestamp"
    private val usertr = "/traffic/report"
    private val onlineLoop = "/online/loop"

    /**
     * Base URL, set only from the "url" entry of the first onlineloop or updateTraffic call; later
     * calls have their url removed but never replace it.
     */
    private var API_DOMAIN: String? = null

    /**
     * 验证时间戳
     */
    fun checkTime(json: JSONObject) : Boolean {
        // Only a reply whose code is 701 fails; a missing code or any other code counts as valid.
        if (json.has("code")) {
            if (json.getInt("code") == 701) {
                return false
            }
        }
        return true
    }

    /**
     * isSpace picks the fixed time host instead of API_DOMAIN. On success the offset is stored and
     * resultDatas gets an empty object; the retries in this class ignore its content and use it
     * only as a signal.
     */
    fun syncTime(isSpace: Boolean, callBack: MyInterface) {
        var url = ""
        if (isSpace) {
            url = "http://www.timesync.example" + synctimeUrl
        } else {
            url = API_DOMAIN + synctimeUrl
        }
        ServiceClient.getService().test(url).enqueue(
                object : Callback<String> {
                    override fun onResponse(call: Call<String>, response: Response<String>) {
                        if (response.isSuccessful) {
                            val t = response.body()
                            if (t != null && t.length > 0) {
                                // An unparseable body reports failure and returns from onResponse,
                                // leaving timeLimit unchanged.
                                val jsonObjejct = try { JSONObject(t) } catch (e: JSONException) { return callBack.onFaile(null) }
                                val now = System.currentTimeMillis()/1000
                                // Server seconds minus local seconds: server data 1000 with local
                                // 990 gives timeLimit 10, so later _t values are shifted forward
                                // by 10 s.
                                timeLimit = jsonObjejct.getInt("data") - now

                                val st = "重新获取到的时间戳$timeLimit"
                                println(st)
                                callBack.resultDatas(JSONObject())
                            } else {
                                callBack.onFaile(null)
                            }
                        } else {
                            callBack.onFaile(null)
                        }
                    }
                    override fun onFailure(call: Call<String>, t: Throwable) {
                        callBack.onFaile(null)
                    }
                }
        )
    }

    /**
     * times counts attempts already made; the same json object is reused on each retry, so entries
     * removed or added here and in getRequestUrl carry into the next attempt.
     */
    fun onlineloop(json: JSONObject, times: Int, callBack: MyInterface) {
        // getString throws JSONException if no base URL is set yet and json has no "url" entry.
        if (API_DOMAIN == null) {
            API_DOMAIN = json.getString("url")
        }
        // url and lasttime are stripped so they are neither signed nor sent in the query string.
        if (json.has("url")) {
            json.remove("url")
        }
        if (json.has("lasttime")) {
            json.remove("lasttime")
        }
        val result = getRequestUrl(onlineLoop, json)
        val parsStr = result.parstr
        val token = result.token

        val url = API_DOMAIN!!+parsStr

        println(url)
        ServiceClient.getService().test(url).enqueue(
                object : Callback<String> {
                    override fun onResponse(call: Call<String>, response: Response<String>) {

                        if (response.isSuccessful) {
                            val t = response.body()

                            if (t != null && t.length > 0) {
                                val resultJson = decodeByStr(t, token)

                                val st = resultJson.toString()+"--------------"
                                println(st)

                                if (!checkTime(resultJson)) {
                                    // Called with times 0, a repeatedly rejected reply triggers
                                    // three syncs and four requests in all: attempts 0, 1 and 2
                                    // retry, attempt 3 fails.
                                    if (times > 2) {
                                        callBack.onFaile(null)
                                    } else {
                                        // Sync targets API_DOMAIN here, then the whole request is
                                        // rebuilt, so _t uses the new offset and a new token is
                                        // made.
                                        syncTime(false, object : MyInterface {
                                            override fun resultDatas(data: JSONObject) {
                                                onlineloop(json, times+1, callBack)
                                            }
                                            override fun onFaile(result: JSONObject?) {
                                                callBack.onFaile(null)
                                            }
                                        })
                                    }
                                } else {
                                    callBack.resultDatas(resultJson)
                                }
                            } else {
                                callBack.onFaile(null)
                            }
                        } else {
                            println("succes  error--------------")
                            callBack.onFaile(null)
                        }
                    }
                    override fun onFailure(call: Call<String>, t: Throwable) {
                        println("error  error--------------")
                        callBack.onFaile(null)
                    }
                }
        )
    }

    /**
     * Same flow as onlineloop against the traffic report path, including the one-time API_DOMAIN
     * setup and the limit of attempts on a rejected time stamp.
     */
    fun updateTraffic(json: JSONObject, times: Int,  callBack: MyInterface) {
        if (API_DOMAIN == null) {
            API_DOMAIN = json.getString("url")
        }
        if (json.has("url")) {
            json.remove("url")
        }
        if (json.has("lasttime")) {
            json.remove("lasttime")
        }
        val result = getRequestUrl(usertr, json)
        val parsStr = result.parstr
        val token = result.token
        val url = API_DOMAIN!!+parsStr

        println(url)
        ServiceClient.getService().test(url).enqueue(
                object : Callback<String> {
                    override fun onResponse(call: Call<String>, response: Response<String>) {
                        if (response.isSuccessful) {
                            val t = response.body()
                            if (t != null && t.length > 0) {
                                val resultJson = decodeByStr(t, token)

                                val st = resultJson.toString()+"--------------"
                                println(st)

                                if (!checkTime(resultJson)) {
                                    if (times > 2) {
                                        callBack.onFaile(null)
                                    } else {
                                        syncTime(false, object : MyInterface {
                                            override fun resultDatas(data: JSONObject) {
                                                updateTraffic(json, times+1, callBack)
                                            }
                                            override fun onFaile(result: JSONObject?) {
                                                callBack.onFaile(null)
                                            }
                                        })
                                    }
                                } else {
                                    callBack.resultDatas(resultJson)
                                }
                            } else {
                                callBack.onFaile(null)
                            }
                        } else {
                            println("succes  error--------------")
                            callBack.onFaile(null)
                        }
                    }
                    override fun onFailure(call: Call<String>, t: Throwable) {
                        println("error  error--------------")
                        callBack.onFaile(null)
                    }
                }
        )
    }


    /**
     * parstr is the path plus encoded parameters to append to API_DOMAIN; token is also the key
     * for decoding that request's reply.
     */
    data class Result(val parstr: String, val token: String)

    /**
     * Mutates pars in place. salt, device and _t are added, and any old token is dropped before
     * getParsWithToken runs. salt is removed again afterwards, so it is present during signing but
     * absent from the URL.
     */
    fun getRequestUrl(url: String, pars: JSONObject): Result {
        try {
            pars.put("salt","YOUR_SIGN_SALT")
            pars.put("device", "ANDROID")
            // On a retry the same object still holds the previous attempt's token, which must not
            // feed into the new one.
            if (pars.has("token"))
            {
                pars.remove("token")
            }
            // Seconds corrected by the server offset: local 990 with timeLimit 10 sends _t "1000".
            pars.put("_t", (System.currentTimeMillis()/1000 + timeLimit).toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        networkHelper.getInstance().getParsWithToken(pars)
        pars.remove("salt")
        /**
         * getParsWithToken must leave a token entry in pars, or getString throws here; the caller
         * needs this value to decode the reply.
         */
        val token = pars.getString("token")
        val st = pars.toString()
        println(st)
        println("asdasdasd======asdasdasd")
        val parsUrl = networkHelper.getRequestUrl(url, pars)

        return Result(parsUrl, token)
    }

    internal fun decodeByStr(str: String, key: String):JSONObject  {
        try {
            // The body is URL-decoded first, then decrypted with the token. If that fails, an empty
            // object is returned, and checkTime treats it as valid.
            val decodeStr = URLDecoder.decode(str, "UTF-8")
            return JSONObject(AES().decrypt(decodeStr, key))
        } catch (error: Exception) {
            return JSONObject()
        }

    }
}
