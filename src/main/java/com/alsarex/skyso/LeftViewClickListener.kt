/*
 * Opens the left drawer on every tap. On the first tap only, it also wires the drawer's three bind
 * buttons, loads the user info and runs the activity's left-view setup.
 */
package com.alsarex.skyso

import android.view.Gravity
import android.view.View
import android.widget.TextView

import androidx.drawerlayout.widget.DrawerLayout

internal class LeftViewClickListener constructor(val activity: MainNewActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        val drawerLayout = activity.findViewById<DrawerLayout>(R.id.drawer)
        drawerLayout.openDrawer(Gravity.LEFT, true)

        // The activity's isInitLeftView flag is set before setup, so later taps only open the
        // drawer and never add listeners again.
        if (!activity.isInitLeftView)
        {
            activity.isInitLeftView = true

            val bindEmailBt = activity.findViewById<TextView>(R.id.bindEmailButton)
            // Each bind listener gets this object so it can reach the activity through its public
            // activity property.
            bindEmailBt.setOnClickListener(BindEmailClickListener(this))

            val bindQQBt = activity.findViewById<TextView>(R.id.bindQQButton)
            bindQQBt.setOnClickListener(BindQqClickListener(this))

            val bindWxBt = activity.findViewById<TextView>(R.id.bindWxButton)
            bindWxBt.setOnClickListener(BindWxClickListener(this))

            activity.initUserInfo()

            activity.setUpLeftViewAction()
        }
    }
}
