// Plain stand-in for the GoogleBillingUtil billing service (not rebuilt; not served by any Maven registry).
// It answers unpaid: a purchase reports USER_CANCELED to the activity's listener. Only a test's own call
// (testPaid) makes purchases succeed, with a billing 4.0.0 Purchase built from its JSON.
package com.tjbaobao.gitee.billing

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import org.json.JSONObject
import java.util.WeakHashMap

class GoogleBillingUtil private constructor() {
    enum class GoogleBillingListenerTag { PURCHASE }

    private val listeners = WeakHashMap<Activity, OnGoogleBillingListener>()

    fun addOnGoogleBillingListener(activity: Activity, listener: OnGoogleBillingListener) = apply { listeners[activity] = listener }

    /** The stand-in connects at once. */
    fun build(activity: Activity) = apply { listeners[activity]?.onSetupSuccess(true) }

    fun purchaseInApp(activity: Activity, skuId: String) {
        val listener = listeners[activity] ?: return
        val token = paidToken
        if (token == null) {
            listener.onFail(GoogleBillingListenerTag.PURCHASE, BillingClient.BillingResponseCode.USER_CANCELED, false)
            return
        }
        val json = JSONObject().put("packageName", activity.packageName).put("productId", skuId)
            .put("purchaseState", 0).put("purchaseToken", token)
        listener.onPurchaseSuccess(listOf(Purchase(json.toString(), "")), true)
    }

    fun consumeAsync(activity: Activity, purchaseToken: String) {
        listeners[activity]?.onConsumeSuccess(purchaseToken, true)
    }

    companion object {
        private val instance = GoogleBillingUtil()
        private var paidToken: String? = null

        @JvmStatic
        fun getInstance() = instance

        /** No log output in the stand-in. */
        @JvmStatic
        fun isDebug(debug: Boolean) {}

        /** The stand-in queries no product list, so the SKUs are not kept. */
        @JvmStatic
        fun setSkus(inAppSkus: Array<String>?, subsSkus: Array<String>?) {}

        /** For tests only: purchases succeed with this purchase token; null makes them fail (unpaid) again. */
        @JvmStatic
        fun testPaid(purchaseToken: String?) {
            paidToken = purchaseToken
        }
    }
}
