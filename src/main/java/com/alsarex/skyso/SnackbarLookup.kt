package com.alsarex.skyso

import androidx.coordinatorlayout.widget.CoordinatorLayout

import kotlin.jvm.internal.Lambda

class SnackbarLookup(private val activity: MainActivity) : Lambda<CoordinatorLayout>(0), Function0<CoordinatorLayout> {

    /**
     * Looks up the view on every call and never caches it.
     */
    override fun invoke(): CoordinatorLayout {
        return activity.findViewById(R.id.snackbar)
    }
}
