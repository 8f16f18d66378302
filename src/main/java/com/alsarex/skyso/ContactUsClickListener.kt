/*
 * Forwards each click on its view to the activity's contactsUs.
 */
package com.alsarex.skyso

import android.view.View

internal class ContactUsClickListener(private val activity: MainNewActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.contactsUs()
    }
}
