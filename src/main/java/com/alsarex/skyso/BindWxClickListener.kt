package com.alsarex.skyso

import android.view.View

/**
 * Installed by DrawerOpenListener on first drawer opening; calls oauthByWx on the activity.
 */
class BindWxClickListener(private val owner: DrawerOpenListener) : View.OnClickListener {

    override fun onClick(view: View) {
        owner.activity.oauthByWx()
    }
}
