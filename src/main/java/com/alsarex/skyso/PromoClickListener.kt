/*
 * Clicks open JsWebViewAct on AppRequest's getPromoUrl address; any Context can host it, not only
 * the main activity.
 */
package com.alsarex.skyso

import android.content.Context
import android.view.View
import com.alsarex.skyso.utils.AppRequest

internal class PromoClickListener(private val activity: Context) : View.OnClickListener {
    override fun onClick(v: View) {
        JsWebViewAct.start(activity, "优惠券", AppRequest.getInstance().getPromoUrl())
    }
}
