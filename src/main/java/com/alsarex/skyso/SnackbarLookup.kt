/*
 * Function object that finds the activity's snackbar CoordinatorLayout by id on each call.
 */
package com.alsarex.skyso

import androidx.coordinatorlayout.widget.CoordinatorLayout

class SnackbarLookup(private val activity: MainActivity) : () -> CoordinatorLayout {

    override fun invoke(): CoordinatorLayout {
        return activity.findViewById(R.id.snackbar)
    }
}
