/*
 * Clicks open JsWebViewAct on the address from AppRequest's getFaqWebUrl, under a fixed title.
 */
package com.alsarex.skyso

import android.view.View
import com.alsarex.skyso.utils.AppRequest

internal class FaqClickListener(private val activity: MainNewActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        JsWebViewAct.start(activity, "常见问题", AppRequest.getInstance().getFaqWebUrl())
    }
}
