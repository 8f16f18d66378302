package com.alsarex.skyso

import android.view.View

internal class BindWxClickListener constructor(private val owner: LeftViewClickListener) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Delegates to oauthByWx through the owner's activity.
        owner.activity.oauthByWx()
    }
}
