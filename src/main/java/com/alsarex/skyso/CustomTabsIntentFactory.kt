/*
 * Builds a Custom Tabs intent whose toolbar uses the app's color_primary, resolved through the
 * activity. Each call to invoke creates a new builder and a new intent.
 */
package com.alsarex.skyso

import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat

internal class CustomTabsIntentFactory constructor(private val activity: MainNewActivity) : () -> CustomTabsIntent {

    override fun invoke(): CustomTabsIntent {
        val builder = CustomTabsIntent.Builder()
        builder.setToolbarColor(ContextCompat.getColor(activity, R.color.color_primary))
        return builder.build()
    }
}
