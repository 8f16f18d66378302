/*
 * Click handler that starts RegistAct from the activity held by the owning DrawerOpenListener.
 */
package com.alsarex.skyso

import android.content.Intent
import android.view.View

class RegistClickListener(owner: DrawerOpenListener):View.OnClickListener {
    private var owner = owner

    override fun onClick(p0: View?) {
        val intent = Intent(owner.activity, RegistAct::class.java)
        owner.activity.startActivity(intent)
    }
}
