/*
 * Dialog button that unchecks MainActivity's main_mode_switch. The cast throws if that view is
 * missing or is not a Switch.
 */
package com.alsarex.skyso

import android.content.DialogInterface
import android.widget.Switch

class GlobalModelCancelListener(activity: MainActivity):DialogInterface.OnClickListener {
    private var activity:MainActivity = activity

    override fun onClick(p0: DialogInterface?, p1: Int) {
        var mainSwitch = activity.findViewById(R.id.main_mode_switch) as Switch
        mainSwitch.setChecked(false)
    }

}
