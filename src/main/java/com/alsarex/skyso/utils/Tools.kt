/*
 * Reads a color resource as an int through ContextCompat.
 */
package com.alsarex.skyso.utils

import android.content.Context
import androidx.core.content.ContextCompat

object Tools {
    fun getColor(context: Context, id: Int): Int = ContextCompat.getColor(context, id)
}
