package com.alsarex.skyso

import android.content.Intent
import android.view.View

class RegistClickListener(activity: DrawerOpenListener):View.OnClickListener {
    private var activity = activity

    /**
     * The wrapper's activity serves both as the Intent context and to start RegistAct.
     */
    override fun onClick(p0: View?) {
        val intent = Intent(activity.activity, RegistAct::class.java)
        activity.activity.startActivity(intent)
    }
}
