/*
 * Row-tap callback carrying the position, the row's JSON node and a flag for a root tap.
 */
package com.alsarex.skyso

import org.json.JSONObject

interface OnItemClickListener {
    fun click(position: Int, nodeInfo: JSONObject, isRootClick: Boolean)
}
