package com.alsarex.skyso

import android.view.View

/**
 * Installed by DrawerOpenListener or LeftViewClickListener on first drawer opening; calls
 * oauthByWx on the activity.
 */
internal class BindWxClickListener private constructor(private val oauthByWx: () -> Unit) : View.OnClickListener {

    constructor(owner: DrawerOpenListener) : this(owner.activity::oauthByWx)

    constructor(owner: LeftViewClickListener) : this(owner.activity::oauthByWx)

    override fun onClick(view: View) {
        oauthByWx()
    }
}
