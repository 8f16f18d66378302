/*
 * Binds each JSON object of a JSONArray to a row that shows its name, a signal-strength icon and a
 * flag. The signal level comes from delayResult, looked up by the item's id. The flag is either a
 * bundled drawable or an image loaded from a URL. Taps on the whole row or on its buy view go to
 * the registered OnItemClickListener.
 */
package com.alsarex.skyso

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import org.json.JSONArray
import org.json.JSONObject

class OtherNodeAdapter(private val items: JSONArray, private val context: Context, private val delayResult: JSONObject) : RecyclerView.Adapter<OtherNodeAdapter.OtherLisetCell>() {
    /**
     * Stays null until setClickListener is called, so any tap made before then is ignored.
     */
    var mClickListener: OnItemClickListener? = null
        private set

    fun setClickListener(listener: OnItemClickListener) {
        mClickListener = listener
    }

    class OtherLisetCell(view: View) : RecyclerView.ViewHolder(view) {
        val rootLayout= view.findViewById<RelativeLayout>(R.id.otherroot_layout)
        val sectionName: TextView
        val flagImg:ImageView
        val startsLable: ImageView
        val newFee: TextView

        init {
            sectionName = view.findViewById(R.id.section_item_name)
            startsLable = view.findViewById(R.id.section_item_rating_bar)
            newFee = view.findViewById(R.id.section_item_buy)
            flagImg = view.findViewById(R.id.section_flag)
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OtherLisetCell {

        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.section_other_item, parent, false)
        return OtherLisetCell(view)
    }

    override fun getItemCount(): Int {
        return items.length()
    }

    /**
     * Looks up a drawable whose name has a flag_ prefix, so "de" resolves to flag_de.
     * getIdentifier returns 0 when no such drawable exists.
     */
    fun getResource(imageName: String): Int {
        return context.resources.getIdentifier("flag_"+imageName, "drawable", context.packageName)
    }
    fun getSignalResource(imageName: String): Int {
        return context.resources.getIdentifier(imageName, "drawable", context.packageName)
    }
    override fun onBindViewHolder(holder: OtherLisetCell, position: Int) {
        val item = items.getJSONObject(position)


        holder.sectionName.text = item.getString("name")
        var signal = 4
        // Items with no entry in delayResult keep level 4. For example, id "7" with delayResult
        // {"7": 2} gives the drawable ic_signal_2.
        if(delayResult.has(item.getString("id"))){
            signal = delayResult.getInt(item.getString("id"))
        }
        var deffResource = "ic_signal_"+signal.toString()
        val signalResourceId = getSignalResource(deffResource);
        holder.startsLable.setImageResource(signalResourceId)
        // The buy view reports isRootClick as false and the whole row reports true, so one
        // listener can tell the two taps apart.
        holder.newFee.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (mClickListener != null) {
                    mClickListener!!.click(position,item,false)
                }
            }
        })
        holder.rootLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (mClickListener != null) {
                    mClickListener!!.click(position,item,true)
                }
            }
        })
        // The code is trimmed and lowercased, so " DE " becomes "de" before the flagarr check and
        // the drawable name are built from it.
        var flag_ab = item.getString("flag_ab").trim().lowercase()

        if(flagarr.has(flag_ab)){
            holder.flagImg.setImageResource(getResource(flag_ab))
        }else {
            Picasso.get().load(item.getString("flag_img")).into(holder.flagImg)
        }
    }
}
