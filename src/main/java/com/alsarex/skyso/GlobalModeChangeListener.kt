/*
 * Relays each checked-state change of the button to the activity's globalModelChange, passing the
 * new state.
 */
package com.alsarex.skyso

import android.widget.CompoundButton

class GlobalModeChangeListener(private val activity: MainActivity) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        activity.globalModelChange(isChecked)
    }
}
