/*
 * Forwards the user manager's promo and notice changes to the activity's refreshPromo and
 * checkUserNotice.
 */
package com.alsarex.skyso

import com.alsarex.skyso.utils.UserManager.userChangeInterface

class UserChangeCallback(private val activity: MainActivity) : userChangeInterface {

    override fun promoChange() {
        activity.refreshPromo()
    }

    override fun noticeChange() {
        activity.checkUserNotice()
    }
}
