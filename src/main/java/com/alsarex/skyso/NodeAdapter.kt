/*
 * Binds a JSON array of node entries to RecyclerView rows that show each node's name, expiry date,
 * flag, VIP badge and renewal controls. Each bind compares the entry's id with UserManager's
 * current node to set the check box, and reads most other fields from the entry's nested info
 * object. The flag comes from a bundled drawable when the lowercased flag_ab code is a key of
 * flagarr; otherwise Picasso loads flag_img. Taps on the row and its two action views go to the
 * listener given to setClickListener, with the position and entry.
 */
package com.alsarex.skyso

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.alsarex.skyso.utils.UserManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// Flag codes that have a bundled "flag_<code>" drawable
val flagarr = JSONObject("{  \"au\":1,\n" +
        "    \"ca\":1,\n" +
        "    \"de\":1,\n" +
        "    \"flag\":1,\n" +
        "    \"hk\":1,\n" +
        "    \"in\":1,\n" +
        "    \"jp\":1,\n" +
        "    \"kr\":1,\n" +
        "    \"eu\":1,\n" +
        "    \"ru\":1,\n" +
        "    \"sg\":1,\n" +
        "    \"au\":1,\n" +
        "    \"us\":1}")

/**
 * Items are read on every bind, so edits to the array appear only after the adapter is notified.
 */
class NodeAdapter(private val items: JSONArray, private val context: Context) : RecyclerView.Adapter<NodeAdapter.ListCellView>() {
    // Null until setClickListener is called; every tap handler checks it first, so earlier taps do
    // nothing.
    var mClickListener: OnItemClickListener? = null
        private set
    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ListCellView {
        val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.section_mine_item, viewGroup, false)
        return ListCellView(v)
    }

    override fun getItemCount(): Int {
        return items.length()
    }

    // Resolves drawable flag_<imageName> by name at runtime, e.g. "jp" gives flag_jp;
    // getIdentifier returns 0 when no such drawable exists.
    fun getResource(imageName: String): Int {
        return context.resources.getIdentifier("flag_$imageName", "drawable", context.packageName)
    }

    // Finds the row's views once per inflated row so later binds reuse them.
    class ListCellView(view: View) : RecyclerView.ViewHolder(view) {
        val rootLayout: RelativeLayout
        val checkBox: CheckBox
        val sectionName: TextView
        val endTime: TextView
        val newFee: TextView
        val releaseSpeed: TextView
        val vipType: ImageView
        val expired: ImageView
        val flagImg: ImageView

        init {
            rootLayout = view.findViewById(R.id.root_layout)
            checkBox = view.findViewById(R.id.section_item_checkbox)
            sectionName = view.findViewById(R.id.section_item_name)
            endTime = view.findViewById(R.id.section_item_time)
            newFee = view.findViewById(R.id.renew_fee)
            releaseSpeed = view.findViewById(R.id.section_item_release_speed)
            expired = view.findViewById(R.id.section_item_expired)
            flagImg = view.findViewById(R.id.section_flag)
            vipType = view.findViewById(R.id.section_vip)
        }
    }

    // Treats timestamp as seconds since the epoch and formats it in the default time zone, e.g.
    // 86400 gives 1970-01-02 in UTC; any exception yields "-".
    fun converTime(timestamp: Long): String {
        return try {
            val date: Date
            val sdf: SimpleDateFormat
            sdf = SimpleDateFormat("yyyy-MM-dd")
            date = Date(timestamp * 1000)
            sdf.format(date)
        } catch (e: Exception) {
            "-"
        }
    }

    override fun onBindViewHolder(holder: ListCellView, position: Int) {
        // Missing id, name, info.package_expire, flag_ab or info.renew_notice makes the getters
        // throw JSONException.
        val currentNode = items.getJSONObject(position)
        val selectedNode = UserManager.getInstance().currentNodeInfo
        if (selectedNode != null) {
            holder.checkBox.isChecked = selectedNode.getString("id") == currentNode.getString("id")
        }
        holder.sectionName.text = currentNode.getString("name")
        holder.endTime.text = converTime(currentNode.getJSONObject("info").getLong("package_expire"))
        holder.rootLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p1: View?) {
            }
        })
        // Example: " JP " trims and lowercases to "jp", a flagarr key, so flag_jp is shown without
        // a network load.
        val flag_en = currentNode.getString("flag_ab").trim().lowercase(Locale.getDefault())
        if (flagarr.has(flag_en)) {
            holder.flagImg.setImageResource(getResource(flag_en))
        } else {
            Picasso.get().load(currentNode.getString("flag_img")).into(holder.flagImg)
        }
        // Both action views report with true; only the row tap below passes false.
        holder.newFee.setOnClickListener({
            if (mClickListener != null) {
                mClickListener!!.click(position, currentNode, true)
            }
        })
        holder.releaseSpeed.setOnClickListener({
            if (mClickListener != null) {
                mClickListener!!.click(position, currentNode, true)
            }
        })
        // Any nonzero renew_notice shows the expired marker.
        if (currentNode.getJSONObject("info").getInt("renew_notice") == 0) {
            holder.expired.setVisibility(View.GONE)
        } else {
            holder.expired.setVisibility(View.VISIBLE)
        }
        // Only an exact "SVIP" class_short_name gets the SVIP badge; a missing key or other value
        // gets the VIP icon.
        if (currentNode.getJSONObject("info").has("class_short_name") && currentNode.getJSONObject("info").get("class_short_name") == "SVIP") {
            holder.vipType.setImageResource(R.drawable.ic_svip)
        } else {
            holder.vipType.setImageResource(R.drawable.ic_vip)
        }
        // Exactly one action view is visible. A haspunish of 1 shows releaseSpeed, and any other
        // number shows newFee. A missing or non-numeric haspunish throws and falls back to
        // releaseSpeed.
        try {
            if (currentNode.getJSONObject("info").getInt("haspunish") != 1) {
                holder.newFee.setVisibility(View.VISIBLE)
                holder.releaseSpeed.setVisibility(View.GONE)
            } else {
                holder.newFee.setVisibility(View.GONE)
                holder.releaseSpeed.setVisibility(View.VISIBLE)
            }
        } catch (e: Exception) {
            holder.newFee.setVisibility(View.GONE)
            holder.releaseSpeed.setVisibility(View.VISIBLE)
        }
        if (currentNode.has("name")) {
            holder.sectionName.text = currentNode.getString("name")
            if (currentNode.getString("id") == selectedNode?.getString("id")) {
                holder.checkBox.visibility = View.VISIBLE
            }
            // Replaces the empty placeholder handler set earlier; row taps report with false.
            holder.rootLayout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p1: View?) {
                    if (mClickListener != null) {
                        mClickListener!!.click(position, currentNode, false)
                    }
                }
            })
            // Sets the check box visibility both ways so a recycled row never keeps it from a
            // previous entry.
            if (selectedNode?.getString("id") == currentNode.getString("id")) {
                holder.checkBox.visibility = View.VISIBLE
            } else {
                holder.checkBox.visibility = View.GONE
            }
        }
    }

    // Replaces any earlier listener; bound rows read mClickListener at tap time, so they pick up
    // the new one.
    fun setClickListener(listener: OnItemClickListener) {
        mClickListener = listener
    }
}
