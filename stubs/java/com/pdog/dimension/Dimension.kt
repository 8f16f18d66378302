// Small working replacement of the pdog dimension helper (not served by any Maven registry):
// `200f.dp` converts dp to px with the display metrics.
package com.pdog.dimension

import android.content.res.Resources
import android.util.TypedValue

val Float.dp: Float
    get() = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, Resources.getSystem().displayMetrics)
