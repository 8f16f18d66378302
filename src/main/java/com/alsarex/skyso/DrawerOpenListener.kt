/*
 * Opens the left drawer on every click; on the first click only, it also installs the bind button
 * listeners and calls initUserInfo on the activity.
 */
package com.alsarex.skyso

import android.view.Gravity
import android.view.View
import android.widget.TextView

import androidx.drawerlayout.widget.DrawerLayout

/**
 * Opens the drawer and, on first opening, wires up the bind buttons and loads the user info.
 */
class DrawerOpenListener(val activity: MainActivity) : View.OnClickListener {

    override fun onClick(view: View) {
        activity.findViewById<DrawerLayout>(R.id.drawer).openDrawer(Gravity.LEFT, true)
        // isInitLeftView is set before the wiring, so every later click skips this block and only
        // opens the drawer, keeping the listeners installed once.
        if (!activity.isInitLeftView) {
            activity.isInitLeftView = true
            activity.findViewById<TextView>(R.id.bindEmailButton)
                    .setOnClickListener(RegistClickListener(this))
            activity.findViewById<TextView>(R.id.bindQQButton)
                    .setOnClickListener(BindQqClickListener(this))
            activity.findViewById<TextView>(R.id.bindWxButton)
                    .setOnClickListener(BindWxClickListener(this))
            activity.initUserInfo()
        }
    }
}
