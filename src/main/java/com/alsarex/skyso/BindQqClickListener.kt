/*
 * Forwards each click to the activity's oauthByQQ, taken at construction from either a
 * DrawerOpenListener or a LeftViewClickListener owner.
 */
package com.alsarex.skyso

import android.view.View

internal class BindQqClickListener private constructor(private val oauthByQQ: () -> Unit) : View.OnClickListener {

    constructor(owner: DrawerOpenListener) : this(owner.activity::oauthByQQ)

    constructor(owner: LeftViewClickListener) : this(owner.activity::oauthByQQ)

    override fun onClick(view: View) {
        oauthByQQ()
    }
}
