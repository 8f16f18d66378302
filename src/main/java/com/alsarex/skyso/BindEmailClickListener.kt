/*
 * Opens the RegistAct screen, started from the owning drawer listener's activity, when the
 * bind-email button is tapped.
 */
package com.alsarex.skyso

import android.content.Intent
import android.view.View

internal class BindEmailClickListener constructor(private val owner: LeftViewClickListener) : View.OnClickListener {

    override fun onClick(v: View?) {
        val intent = Intent(owner.activity, RegistAct::class.java)
        owner.activity.startActivity(intent)
    }
}
