/*
 * Calls toSelectNodeList on the MainActivity or MainNewActivity given at construction, each time
 * the view is clicked.
 */
package com.alsarex.skyso

import android.view.View

internal class SelectNodeClickListener private constructor(private val toSelectNodeList: () -> Unit) : View.OnClickListener {

    constructor(activity: MainActivity) : this(activity::toSelectNodeList)

    constructor(activity: MainNewActivity) : this(activity::toSelectNodeList)

    override fun onClick(view: View) {
        toSelectNodeList()
    }
}
