/*
 * Calls logout on the MainActivity or MainNewActivity given at construction, each time the view is
 * clicked.
 */
package com.alsarex.skyso

import android.view.View

class LogoutClickListener private constructor(private val logout: () -> Unit) : View.OnClickListener {

    constructor(activity: MainActivity) : this(activity::logout)

    constructor(activity: MainNewActivity) : this(activity::logout)

    override fun onClick(view: View) {
        logout()
    }
}
