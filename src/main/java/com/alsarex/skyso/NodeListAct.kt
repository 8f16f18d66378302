/*
 * Shows the user's own nodes and other users' nodes in two lists. A tap either switches the active
 * node or opens the unlock payment page, and the node list can be refreshed from the server.
 * onCreate sets up the toolbar and both RecyclerViews, fills them through refreshNodeArr from
 * UserManager's cached node list, and starts a silent refreshApi. The refresh button and the
 * UserManager speed-list listener both lead back to refreshNodeArr. There, getPingResult reorders
 * the other-user nodes in the order NodeSort gives from the ping results and fills delayObj with a
 * star count per node id.
 */
package com.alsarex.skyso

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.SizeUtils
import com.google.android.material.appbar.AppBarLayout
import com.kaopiz.kprogresshud.KProgressHUD
import com.alsarex.skyso.utils.AppRequest
import com.alsarex.skyso.utils.MyInterface
import com.alsarex.skyso.utils.NodeSort
import com.alsarex.skyso.utils.StatusBarUtils
import com.alsarex.skyso.utils.UserManager

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class NodeListAct : AppCompatActivity() {
    /**
     * Two-element array: index 0 holds the user's own nodes and index 1 other users' nodes; it is
     * reassigned on each refreshNodeArr.
     */
    private var nodeListAll: JSONArray? = JSONArray()
    /**
     * Maps node id to a star count string from "1" to "5", filled by getPingResult; the same
     * object is handed to each OtherNodeAdapter built in refreshNodeArr.
     */
    private val delayObj = JSONObject()
    lateinit var progress: KProgressHUD
    lateinit var mineAda: NodeAdapter
    lateinit var otherAda: OtherNodeAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_node_list)
        this.firstAlertCheck()
        StatusBarUtils.setStatusBarMode(this)
        val sbHeight = BarUtils.getStatusBarHeight()
        val toolbar = findViewById<AppBarLayout>(R.id.appbar_layout)
        var lp = toolbar.layoutParams
        // The toolbar height is 44dp plus the status bar height, and the top padding moves its
        // content below the status bar; at 3x density with a 72px status bar that is 132 + 72 =
        // 204px.
        lp.height = SizeUtils.dp2px(44f) + sbHeight
        toolbar.setPadding(0, sbHeight, 0, 0)
        findViewById<ImageView>(R.id.iv_common_back).setColorFilter(Color.WHITE)
        refreshNodeArr()

        findViewById<ImageView>(R.id.iv_common_back).setOnClickListener {
            this.finish()
        }

        findViewById<TextView>(R.id.tv_title).apply {
            text = "节点列表"
        }
        val linear1 = LinearLayoutManager(this)
        linear1.setSmoothScrollbarEnabled(true)
        findViewById<RecyclerView>(R.id.section_mine_list).also {
            it.layoutManager = linear1
        }
        findViewById<RecyclerView>(R.id.section_mine_list).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.section_mine_list).isNestedScrollingEnabled =
            false

        val linear2 = LinearLayoutManager(this)
        linear2.setSmoothScrollbarEnabled(true)
        findViewById<RecyclerView>(R.id.section_other_list).also {
            it.layoutManager = linear2
        }
        findViewById<RecyclerView>(R.id.section_other_list).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.section_other_list).isNestedScrollingEnabled =
            false
        // Passing false keeps refreshApi from showing any toast on this first automatic fetch.
        refreshApi(false)
        findViewById<ImageView>(R.id.iv_right).apply {
            setBackgroundResource(R.drawable.ic_refresh)
            setColorFilter(Color.WHITE)
            setOnClickListener {
                // The HUD shown here is dismissed on every result path inside refreshApi.
                progress.show()
                refreshApi(true)
            }
        }
        this.progress = KProgressHUD.create(this).apply {
            setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            setLabel("列表加载中")
            setCancellable(true)
            setAnimationSpeed(2)
            setDimAmount(0.5f)
        }
        // The listener rebuilds both lists from UserManager's node list and hides the HUD.
        UserManager.instance.setSpeedListChangeListener(object :
            UserManager.speedListChangeInteface {
            override fun speedListChange(result: JSONObject?) {
               this@NodeListAct.refreshNodeArr()
                progress.dismiss()
            }

        })
    }

    /**
     * Requests the speed lists with argument 0. On code 200 it stores the "data" array in
     * UserManager, rechecks it and calls UserManager's speedListChange callback with the current
     * node info. Any other code shows the response's "msg", and a network failure shows a generic
     * message. Every path dismisses the HUD, and toasts appear only when showToast is true.
     */
    fun refreshApi(showToast: Boolean) {
        AppRequest.instance.getSpeedLists(0, object : MyInterface {
            override fun resultDatas(result: JSONObject) {
                // A response without a "code" key goes to the else branch, just like a non-200
                // code.
                if (result.has("code") && result.getInt("code") == 200) {
                    val datas = result.getJSONArray("data")
                    UserManager.instance.resetNodeList(datas)
                    UserManager.instance.recheckSpeedLists()
                    UserManager.instance.speedListChange?.let {
                        it.speedListChange(UserManager.instance.currentNodeInfo)
                    }
                    progress.dismiss()
                    if (showToast) {
                        Toast.makeText(
                            this@NodeListAct,
                            "刷新成功",
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                } else {
                    progress.dismiss()
                    if (showToast) {
                        Toast.makeText(
                            this@NodeListAct,
                            result.getString("msg"),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }

            override fun onFaile(result: JSONObject?) {
                progress.dismiss()
                if (showToast) {
                    Toast.makeText(
                        this@NodeListAct,
                        "网络错误，请稍后再试",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

        })
    }

    override fun onResume() {
        super.onResume()
        this.checkPromoTips()
    }

    /**
     * Shows the coupon tip. With one coupon it shows that coupon's promoInfo value; with several
     * it shows the count, so 3 coupons give "你有3张优惠券…". A null or empty promoList hides the tip.
     * It runs from onResume, so the tip is updated each time this screen comes back to the front.
     */
    fun checkPromoTips() {
        UserManager.instance.promoList?.let {
            if (it.length() > 0) {
                findViewById<TextView>(R.id.main_message_tip).apply {
                    if (it.length() == 1) {
                        val promos = UserManager.instance.promoList!!.getJSONObject(0).getJSONObject("promoInfo")
                        val value = promos.getString("value")
                        text = "你有1张${value}元优惠券，可用于续费或用于解锁新节点~"
                    } else {
                        text = "你有${it.length()}张优惠券，可用于续费或用于解锁新节点~"
                    }
                    visibility = View.VISIBLE
                }
            } else {
                findViewById<TextView>(R.id.main_message_tip).visibility = View.GONE
            }
        } ?: let {
            findViewById<TextView>(R.id.main_message_tip).visibility = View.GONE
        }
    }

    /**
     * Rebuilds both adapters and their click handlers. getPingResult sorts UserManager's index-1
     * array in place, so the arrays read below from UserManager.nodeList are already in ping
     * order. Any exception along the way is swallowed and leaves the current lists as they were.
     */
    fun refreshNodeArr() {
        try {
            var nodeListArr = UserManager.instance.nodeList

            nodeListArr?.let {
                this.nodeListAll = this.getPingResult(it)

                // With an empty result the HUD is shown and a fetch with toasts starts. The
                // getJSONArray(0) below then throws on the empty array, so the lists only change
                // once the fetch result reaches the listener.
                if (this.nodeListAll == null || this.nodeListAll!!.length() == 0) {
                    this@NodeListAct.progress.show()
                    this.refreshApi(true)
                }
                var all = this.nodeListAll ?: let {
                    this@NodeListAct.progress.show()
                    return
                }

                //0是自己的节点，1是其他用户的节点
                var myNodeArr = all.getJSONArray(0)
                var otherNodeArr = all.getJSONArray(1)
                // Each section header is hidden when its section has no nodes.
                if (myNodeArr.length() == 0) {
                    findViewById<TextView>(R.id.tv_mine).visibility = View.GONE
                } else {
                    findViewById<TextView>(R.id.tv_mine).visibility = View.VISIBLE
                }
                if (otherNodeArr.length() == 0) {
                    findViewById<TextView>(R.id.tv_other).visibility = View.GONE
                } else {
                    findViewById<TextView>(R.id.tv_other).visibility = View.VISIBLE
                }

                //不带延迟的

                UserManager.instance.nodeList?.let { nlist ->
                    var mineArr = nlist.getJSONArray(0)
                    mineAda = NodeAdapter(
                        mineArr,
                        this
                    )
                    UserManager.instance.nodeList?.let { otherN ->
                        var otherArr = otherN.getJSONArray(1)
                        otherAda = OtherNodeAdapter(
                            otherArr,
                            this,
                            this.delayObj
                        )
                        findViewById<RecyclerView>(R.id.section_mine_list).apply {
                            adapter = mineAda
                        }
                        findViewById<RecyclerView>(R.id.section_other_list).apply {
                            adapter = otherAda
                        }
                        // Own nodes: when canPur is true the payment page opens directly;
                        // otherwise the node becomes the active one and the screen closes.
                        this.mineAda.setClickListener(object : OnItemClickListener {
                            override fun click(
                                position: Int,
                                value: JSONObject,
                                canPur: Boolean
                            ) {
                                if (canPur) {
                                    this@NodeListAct.toPur(value)
                                } else {
                                    UserManager.instance.changeSpeedInfo(value)
                                    this@NodeListAct.finish()
                                }
                            }
                        })
                        // Other users' nodes: when canPur is true a confirmation dialog comes
                        // first; when it is false the payment page opens directly.
                        this.otherAda.setClickListener(object : OnItemClickListener {
                            override fun click(
                                position: Int,
                                value: JSONObject,
                                canPur: Boolean
                            ) {
                                if (canPur) {
                                    this@NodeListAct.showAlert(value)
                                } else {
                                    this@NodeListAct.toPur(value)
                                }
                            }
                        })

                    }

                }

            }
        } catch (e: Exception) {

        }

    }

    /**
     * Builds the payment URL from the uid, the node's "id" and, when "info" is a JSONObject, that
     * object's "id", otherwise an empty string. It then opens it in JsWebViewAct. A missing "id"
     * throws a JSONException that is rethrown to the caller, and a null uid throws at the !!
     * check.
     */
    fun toPur(nodeInfo: JSONObject) {
        try {
            var entId = nodeInfo.getString("id")
            var userInfoId = ""
            if (nodeInfo.has("info") && nodeInfo.get("info") is JSONObject) {
                userInfoId = nodeInfo.getJSONObject("info").getString("id")
            }
            val uid = UserManager.instance.uid!!
            var payUrl = AppRequest.instance.getNodePayWebUrl(uid, entId, userInfoId)
            System.out.println("${payUrl}\n支付weburl")
            JsWebViewAct.start(this, "解锁节点", payUrl)
        } catch (e: Exception) {
            throw e
        }
    }

    /**
     * "去购买" continues to the payment page through toPur; "算了" only closes the dialog.
     */
    fun showAlert(nodeInfo: JSONObject) {
        var alert = AlertDialog.Builder(this)
        alert.setTitle("该节点未解锁")
        alert.setMessage("请在购买后使用")
        alert.setPositiveButton("去购买") { _, _ ->
            this.toPur(nodeInfo)
        }
        alert.setNegativeButton("算了", null)
        alert.create().show()
    }

    /**
     * Shows the node-selection tip only while the "selectNodeAlert" flag in the "skyso"
     * preferences is false. The flag is set right after the dialog is shown, so the tip appears on
     * the first open only. commit writes the flag synchronously.
     */
    fun firstAlertCheck() {
        var cfgs = this.getSharedPreferences("skyso", MODE_PRIVATE)
        var isShowAlert = cfgs.getBoolean("selectNodeAlert", false)
        if (isShowAlert == false) {
            var alert = AlertDialog.Builder(this)
            alert.setTitle("我该如何选择节点？")
            alert.setMessage("建议您优先选择您当前所在国家的节点，或地理位置上离您最近的节点\n如果不清楚地理位置分布，优先选择信号值高的节点")

            alert.setNegativeButton("我知道了", null)
            var alertInstance = alert.create()
            // Taps outside the dialog don't close it, so the user has to press the button.
            alertInstance.setCanceledOnTouchOutside(false)
            alertInstance.show()
            cfgs.edit().putBoolean("selectNodeAlert", true).commit()
        }

    }

    /**
     * Returns a two-element array of [own nodes, other nodes], with the other nodes ordered by
     * ping rank and delayObj filled with star counts. An empty pingResultObj returns the input
     * unchanged and adds no stars. A JSONException also returns the input, but swaps and stars
     * made before it remain.
     */
    fun getPingResult(nodeArrs: JSONArray): JSONArray {
        try {
            if (UserManager.instance.pingResultObj.length() == 0) {
                return nodeArrs
            }

            // This is the same array object that UserManager holds, so the swaps below reorder
            // UserManager's list as well.
            var otherNodeArr = UserManager.instance.nodeList!!.getJSONArray(1)

            //需要进行排序 //排序后 将延迟大小同样 信号大小分为4档，星星数分别为4 3 2 1
            var indexArr = NodeSort.sortNodes(UserManager.instance.pingResultObj)
            var nodeCount = otherNodeArr.length()


            System.out.println("排序检查======${UserManager.instance.pingResultObj.toString()}")
            System.out.println("检查paixu======${indexArr.toString()}")
            //按顺序 将其他用户节点调整
            if (indexArr.count() > 0) {
                // Bubble sort on each id's position in indexArr; an id missing from indexArr gets
                // -1 and moves ahead of the ranked ones. Example: indexArr [b, a] and nodes [a, c,
                // b] give positions 1, -1, 0, which sort to [c, b, a].
                for (o in 0 until nodeCount) {
                    for (j in 0..nodeCount - 2 - o) {
                        if (indexArr.indexOf((otherNodeArr.getJSONObject(j))!!.getString("id")) > indexArr.indexOf(
                                otherNodeArr.getJSONObject(j + 1)!!.getString("id")
                            )
                        ) {
                            var temp = otherNodeArr!!.getJSONObject(j)
                            otherNodeArr!!.put(j, otherNodeArr!!.getJSONObject(j + 1))
                            otherNodeArr!!.put(j + 1, temp)
                        }
                    }
                }
            }

            // The fastest node gets 5, the second 5 or 4 depending on its gap to the fastest, the rest by rank
            var isFirst = true
            var isSecond = true
            for (i in (0 until indexArr.count())) {
                var canNum = 5
                if (isFirst) {
                    isFirst = false
                } else if (isSecond) {
                    // Compares the raw ping values stored for the two ids; 70 against 45 gives 25,
                    // which is at least 20, so the second node gets 4 stars.
                    if (UserManager.instance.pingResultObj.getInt(indexArr[i]) - UserManager.instance.pingResultObj.getInt(indexArr[0]) >= 20) {
                        canNum = 4
                    }
                    isSecond = false
                } else {
                    // The bands use integer division on the total count. For 10 nodes, ranks 2 and
                    // 3 get 4 stars (i < 4), ranks 4 and 5 get 3 (i < 6), ranks 6 and 7 get 2 (i <
                    // 8), and ranks 8 and 9 get 1.
                    if (i < indexArr.size * 4 / 10) {
                        canNum = 4
                    } else if (i < indexArr.size * 6 / 10) {
                        canNum = 3
                    } else if (i < indexArr.size * 8 / 10) {
                        canNum = 2
                    } else {
                        canNum = 1
                    }
                }
                // The count is stored as a string and keyed by node id, so a later sort overwrites
                // the earlier value for the same node.
                delayObj.put(indexArr[i], canNum.toString())
            }

            var returnAr = JSONArray()
            returnAr.put(UserManager.instance.nodeList!!.getJSONArray(0))
            returnAr.put(otherNodeArr)
            return returnAr


        } catch (e: JSONException) {
            return nodeArrs

        }

    }

}
