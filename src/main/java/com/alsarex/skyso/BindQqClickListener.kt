package com.alsarex.skyso

import android.view.View

/**
 * Reaches the activity through the drawer listener that installed this handler.
 */
class BindQqClickListener(private val owner: DrawerOpenListener) : View.OnClickListener {

    override fun onClick(view: View) {
        owner.activity.oauthByQQ()
    }
}
