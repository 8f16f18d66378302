/*
 * Builds a new CustomTabsIntent on each invoke, with its toolbar colored by color_primary resolved
 * against the activity. As a Function0, it can be passed wherever a no-argument lambda is
 * expected.
 */
package com.alsarex.skyso

import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat

class CustomTabsIntentProvider(activity:MainActivity): Function0<CustomTabsIntent> {
    private var activity:MainActivity = activity

    override fun invoke(): CustomTabsIntent {
        return CustomTabsIntent.Builder()
                .setToolbarColor(ContextCompat.getColor(activity, R.color.color_primary))
                .build()
    }
}
