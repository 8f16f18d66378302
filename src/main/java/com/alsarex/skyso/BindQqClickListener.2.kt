package com.alsarex.skyso

import android.view.View

internal class BindQqClickListener constructor(private val owner: LeftViewClickListener) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Delegates to oauthByQQ; this listener holds only its owner.
        owner.activity.oauthByQQ()
    }
}
