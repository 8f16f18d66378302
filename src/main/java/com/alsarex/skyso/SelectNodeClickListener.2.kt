package com.alsarex.skyso

import android.view.View

internal class SelectNodeClickListener constructor(private val activity: MainNewActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Always opens the node list, even when a node is already chosen.
        activity.toSelectNodeList()
    }
}
