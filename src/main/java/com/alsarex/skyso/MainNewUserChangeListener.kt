/*
 * Relays UserManager promo and notice callbacks to the activity's refreshPromo and
 * checkUserNotice.
 */
package com.alsarex.skyso

import com.alsarex.skyso.utils.UserManager.userChangeInterface

class MainNewUserChangeListener(private val activity: MainNewActivity) : userChangeInterface {
    override fun promoChange() {
        activity.refreshPromo()
    }

    override fun noticeChange() {
        activity.checkUserNotice()
    }
}
