/*
 * Keeps one process-wide record of the signed-in user, the server node list and selected node, the
 * routing mode, notices and promos. It restores that record from SharedPreferencesUtils when
 * constructed and writes each change back there. Network refreshes go through AppRequest with
 * MyInterface callbacks, which update fields and then notify whichever single listener is
 * registered for speed, node-list or user changes. On a node-list refresh the nodes are split into
 * two groups, pinged once on background threads, and the selected node is kept if its id is still
 * in the first group, otherwise replaced by that group's first node.
 */
package com.alsarex.skyso.utils

import android.os.Handler
import android.text.TextUtils

import com.alsarex.skyso.App
import com.alsarex.skyso.Core

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class UserManager {

    /**
     * Although lazy, this is created during construction because the uin initializer below reads
     * it, so App.myApplication must already be set when the singleton is first touched.
     */
    val preferences by lazy { SharedPreferencesUtils(App.myApplication!!) }

    val ispad = UUIDS.isPad(App.myApplication)
    var isInstallQQ = false
    var isInstallWX = false

    private var promoCount = 0
    var pingResultObj = JSONObject()
        private set

    var speedChange: SpeedChangeInterface? = null
        private set
    var speedListChange: speedListChangeInteface? = null
        private set
    var userChange: userChangeInterface? = null
        private set

    private val handler = Handler()
    /**
     * Starts as the stored uuid; init generates and persists a new id when none was stored.
     */
    var uin: String? = preferences.uuid
        private set
    var localUser: JSONObject? = null
        private set
    var uid: String? = null
        private set
    var nodeList: JSONArray? = null
        private set
    var currentNodeInfo: JSONObject? = null
        private set
    /**
     * Set in init from preferences.local_config; getRatePing reads its "pingrat" array.
     */
    lateinit var localConfog: JSONObject
    var userBindInfo: JSONObject? = null
    var mainNoticeTip: JSONObject? = null

    /**
     * Set once by the first successful refreshSpeedList, so nodes are pinged at most once per
     * instance lifetime.
     */
    var isPingl = false
    var globalModel: Boolean = false
    var isHasNewNotice = false
    var promoList: JSONArray? = null

    fun setPromoCount(count: Int) {
        promoCount = count
    }

    fun setSpeedListChangeListener(listen: speedListChangeInteface) {
        speedListChange = listen
    }

    fun setSpeedchangeListener(listen: SpeedChangeInterface) {
        speedChange = listen
    }

    fun setUserChangeListener(listen: userChangeInterface) {
        userChange = listen
    }

    /**
     * Runs after all property initializers above, so preferences and uin exist here; a stored user
     * triggers promo, notice and count refreshes 600 ms later rather than inside the constructor.
     */
    init {
        if (uin == null) {
            uin = UUIDS.getUniqueId(App.myApplication)
            preferences.uuid = uin
        }
        var localUserStr = preferences.localUser
        if (!TextUtils.isEmpty(localUserStr)) {
            localUser = JSONObject(localUserStr)
            uid = localUser!!.getString("uid")
            checkLocalBindInfo()
            // Handler() binds to the Looper of the thread constructing the singleton, so that
            // thread must have one.
            Handler().postDelayed({
                checkPromoCount()
                getGlobalNotice()
                checkNoticeCount()
            }, 600)
        }
        var nodeStr = preferences.nodeList
        if (!nodeStr.isNullOrBlank()) {
            nodeList = JSONArray(nodeStr)
        }
        var nodeInfo = preferences.selectedNode
        if (!nodeInfo.isNullOrBlank()) {
            currentNodeInfo = JSONObject(nodeInfo)
        }
        globalModel = preferences.globalModel == "on"
        // JSONObject throws on text that is not valid JSON, which makes construction of the
        // singleton fail.
        localConfog = JSONObject(preferences.local_config)
        if (preferences.pingResult is String) {
            pingResultObj = JSONObject(preferences.pingResult)
        }
    }

    /**
     * Key is "bindinfo_" plus uid, as the bind callbacks write it. If uid is null, the template yields "bindinfo_null".
     */
    fun checkLocalBindInfo() {
        var infoStr = preferences.preferences.getString("bindinfo_$uid", null)
        if (!TextUtils.isEmpty(infoStr)) {
            userBindInfo = JSONObject(infoStr)
        } else {
            userBindInfo = null
        }
    }

    /**
     * Persists the user before reading "uid", so a missing uid throws after the string is already
     * saved; uid must be set before checkLocalBindInfo and the refreshes, which read it or skip
     * when it is null.
     */
    fun createUser(userinfo: JSONObject) {
        preferences.localUser = userinfo.toString()
        localUser = userinfo
        uid = localUser!!.getString("uid")
        checkLocalBindInfo()
        getGlobalNotice()
        refreshUserInfo()
        refreshSpeedList()
        checkNoticeCount()
    }

    fun refreshUserInfo() {
        checkPromoCount()
        checkNoticeCount()
    }

    /**
     * Splits nodes by whether "info" is a JSONObject, e.g. [{id:1,info:{}},{id:2}] becomes
     * [[{id:1,...}],[{id:2}]]; an empty input yields [[],[]]. Later code only selects from index
     * 0.
     */
    fun resetNodeList(nodeJson: JSONArray) {
        var newNodeList = JSONArray()
        var newFreeNodeList = JSONArray()
        for (i in 0..(nodeJson.length() - 1)) {
            var nodeInfo = nodeJson.getJSONObject(i)
            if (nodeInfo.has("info") && nodeInfo.get("info") is JSONObject) {
                newNodeList.put(nodeInfo)
            } else {
                newFreeNodeList.put(nodeInfo)
            }
        }
        var nodeArray = JSONArray()
        nodeArray.put(newNodeList)
        nodeArray.put(newFreeNodeList)
        instance.nodeList = nodeArray
        preferences.nodeList = nodeArray.toString()
    }

    /**
     * Failures and non-200 codes leave the node list and selection untouched.
     */
    fun refreshSpeedList() {
        AppRequest.getInstance().getSpeedLists(0, object : MyInterface {
            override fun onFaile(result: JSONObject?) {

            }

            override fun resultDatas(data: JSONObject) {
                if (data.has("code") && data.getInt("code") == 200) {
                    var nodelist = data.getJSONArray("data")
                    resetNodeList(nodelist)
                    // 默认只去ping一遍
                    if (!isPingl) {
                        isPingl = true
                        for (i in 0..(nodelist.length() - 1)) {
                            var node = nodelist.getJSONObject(i)
                            startPing(node)
                        }
                    }
                    // speedChange is called with the current node even if changeSpeedInfo inside
                    // recheckSpeedLists already notified, so the listener may see two calls.
                    recheckSpeedLists()
                    speedChange?.speedChange(currentNodeInfo)
                }
            }
        })
    }

    /**
     * Clears only the user, selection and mode; nodeList, ping results, bind info, notices and
     * promos stay in memory.
     */
    fun logout() {
        Core.stopService()
        uid = null
        localUser = null
        currentNodeInfo = null
        globalModel = false
        preferences.selectedNode = null
        preferences.localUser = null
        preferences.globalModel = null
    }

    /**
     * The route name follows globalModel: true gives "bypass-lan", false gives "gfwlist".
     */
    fun getRouter(): String {
        if (globalModel) {
            return "bypass-lan"
        } else {
            return "gfwlist"
        }
    }

    /**
     * Skips when there is no user or list; with no selection it falls straight to the first node.
     */
    fun recheckSpeedLists() {
        if (localUser == null || nodeList == null) {
            return
        }
        if (currentNodeInfo == null) {
            getNormalSpeed()
            return
        }
        // 所选线路不在新列表中时，切换到列表中的第一条线路
        val nodeInfoId = currentNodeInfo!!.getString("id")
        var hasNode = false

        // Each pass assigns and persists the node it visits, so after a match currentNodeInfo is
        // the fresh object from the new list, and after no match it is the last node until
        // getNormalSpeed replaces it.
        for (i in 0..(nodeList!!.getJSONArray(0).length() - 1)) {
            val nodeInfo = nodeList!!.getJSONArray(0).getJSONObject(i)
            currentNodeInfo = nodeInfo
            preferences.selectedNode = "${currentNodeInfo}"
            if (nodeInfo.getString("id") == nodeInfoId) {
                hasNode = true
                break
            }
        }
        if (!hasNode) {
            getNormalSpeed()
        }
    }

    /**
     * Requires nodeList to be non-null (the !! throws otherwise); an empty first group clears the
     * selection through changeSpeedInfo(null).
     */
    fun getNormalSpeed() {
        if (nodeList!!.getJSONArray(0).length() > 0) {
            val nodeInfo: JSONObject = nodeList!!.getJSONArray(0).getJSONObject(0)
            changeSpeedInfo(nodeInfo)
        } else {
            changeSpeedInfo(null)
        }
    }

    /**
     * Only a 200 response changes mainNoticeTip: a "notice" that is not an object clears it and
     * tells the listener null, and other codes keep the old value.
     */
    fun getGlobalNotice() {
        AppRequest.getInstance().getGlobalNotice(0, object : MyInterface {
            override fun onFaile(result: JSONObject?) {
            }

            override fun resultDatas(data: JSONObject) {
                if (data.has("code") && data.getInt("code") == 200) {
                    if (data.has("data") && data.get("data") is JSONObject && data.getJSONObject("data")
                            .has("notice") && data.getJSONObject("data").get("notice") is JSONObject
                    ) {
                        mainNoticeTip = data.getJSONObject("data").getJSONObject("notice")
                        speedChange?.globalNoticeChange(mainNoticeTip!!)
                    } else {
                        mainNoticeTip = null
                        speedChange?.globalNoticeChange(null)
                    }
                }
            }

        })

    }

    /**
     * Does nothing without a uid. Any item with "new" above 0 sets the flag; a non-200 response
     * still sets it to false and notifies.
     */
    fun checkNoticeCount() {
        if (uid != null)
            AppRequest.getInstance().userGetNoticeList(0, object : MyInterface {
                override fun onFaile(result: JSONObject?) {
                }

                override fun resultDatas(data: JSONObject) {
                    try {
                        var isHas = false
                        if (data.has("code") && data.getInt("code") == 200) {
                            val count = data.getJSONArray("data").length()
                            for (i in 0..(count - 1)) {
                                var isNew = data.getJSONArray("data").getJSONObject(i).getInt("new") > 0
                                if (isNew) {
                                    isHas = true
                                    break
                                }
                            }
                        }
                        isHasNewNotice = isHas
                        userChange?.noticeChange()
                    } catch (e: KotlinNullPointerException) {
                    }
                }

            })
    }

    /**
     * promoList changes only on code 200, but the count below is read from "data" whatever the
     * code; if "data" is not an array the count stays unchanged, and promoChange fires in every
     * case.
     */
    fun checkPromoCount() {
        if (uid != null)
            AppRequest.getInstance().userGetPromoList(0, object : MyInterface {
                override fun onFaile(result: JSONObject?) {
                }

                override fun resultDatas(data: JSONObject) {
                    try {
                        if (data.has("code") && data.getInt("code") == 200) {
                            promoList = data.getJSONArray("data")
                        }
                        val count = data.getJSONArray("data").length()
                        promoCount = count
                    } catch (e: JSONException) {
                    }
                    userChange?.promoChange()
                }

            })
    }

    /**
     * Each call starts its own thread. Nodes without "default_delay" are pinged but nothing is
     * recorded, and any exception, such as a missing "enhost", "name" or "id", ends the thread
     * silently.
     */
    fun startPing(nodeObj: JSONObject) {
        object : Thread() {
            override fun run() {
                try {
                    var ping: String? = PingTool.startPing(nodeObj.getString("enhost"))
                    println("${nodeObj.getString("name")}ping到的延迟$ping")
                    // 只有带默认延迟的线路才记录结果
                    if (nodeObj.has("default_delay")) {
                        var defdelay = 100
                        try {
                            defdelay = nodeObj.getInt("default_delay")
                        } catch (e: JSONException) {
                        }
                        var pingint = 300
                        try {
                            pingint = ping?.toIntOrNull() ?: pingint
                        } catch (e: JSONException) {
                        }

                        // E.g. default_delay 100 and a ping of "200" with a pingrat entry
                        // {max:500, rat:0.8} gives 100 + 160 = "260"; a null or non-numeric ping
                        // counts as 300.
                        try {
                            ping = (defdelay + getRatePing(pingint)).toString()
                        } catch (e: JSONException) {
                            if (!pingResultObj.has(nodeObj.getString("id"))) {
                                ping = "300"
                            }
                        }
                        println("${nodeObj.getString("name")}最终延迟$ping")
                        // one thread a node: records one at a time, or two at once can lose one
                        synchronized(pingResultObj) {
                            pingResultObj.put(nodeObj.getString("id"), ping)
                            if (pingResultObj is JSONObject) {
                                preferences.pingResult = pingResultObj.toString()
                            }
                        }
                    }
                } catch (e: Exception) {
                }
            }
        }.start()
    }

    /**
     * Uses the first entry whose max exceeds the input, truncating the product: with
     * [{max:100,rat:0.5},{max:500,rat:0.8}], 50 gives 25 and 200 gives 160; 600 matches none and
     * is returned unchanged.
     */
    fun getRatePing(min: Int): Int {
        var ratio = min
        var ratearray = localConfog.getJSONArray("pingrat")
        if (ratearray.length() > 0) {
            for (i in 0..(ratearray.length() - 1)) {
                val obj = ratearray.getJSONObject(i)
                if (min < obj.getDouble("max")) {
                    ratio = (min * obj.getDouble("rat")).toInt()
                    println("最终pingmax${ratio}")
                    return ratio
                }
            }
        }
        return min
    }

    /**
     * Always persists the new selection, but notifies only when either node is null or the ids
     * differ, e.g. switching from id "5" to another object with id "5" stores it silently.
     */
    fun changeSpeedInfo(nodeInfo: JSONObject?) {
        val oldNodeInfo = currentNodeInfo
        currentNodeInfo = nodeInfo
        if (nodeInfo == null) {
            preferences.selectedNode = null
        } else {
            preferences.selectedNode = nodeInfo.toString()
        }
        if (oldNodeInfo != null && nodeInfo != null && oldNodeInfo.getString("id") == nodeInfo.getString("id")) {
            return
        }
        speedChange?.speedChange(nodeInfo)
    }

    /**
     * A repeated value is a no-op; "on" or null is stored to match the init check
     * preferences.globalModel == "on".
     */
    fun changeModelType(type: Boolean) {
        if (globalModel != type) {
            globalModel = type
        } else {
            return
        }
        if (type) {
            instance.preferences.globalModel = "on"
        } else {
            instance.preferences.globalModel = null
        }
        speedChange?.modelChange(type)
    }


    /**
     * Called back after the promo and notice refreshes update their fields.
     */
    interface userChangeInterface {

        fun promoChange()

        fun noticeChange()

    }

    interface speedListChangeInteface {

        fun speedListChange(speedList: JSONObject?)

    }

    /**
     * Receives selection changes (null when the list is empty), mode changes and the global notice
     * or null.
     */
    interface SpeedChangeInterface {
        fun speedChange(nodeInfo: JSONObject?)

        fun modelChange(model: Boolean)

        fun globalNoticeChange(notice: JSONObject?)
    }

    /**
     * The holder object is initialized by the JVM once, the first time instance or getInstance is
     * used, so every caller shares one UserManager.
     */
    companion object {
        @JvmField val instance = SingletonHolder.holder
        fun getInstance() = instance
    }

    private object SingletonHolder {
        val holder = UserManager()
    }
}
