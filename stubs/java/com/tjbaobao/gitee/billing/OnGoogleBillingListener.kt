// Plain stand-in for the GoogleBillingUtil billing service (not rebuilt; not served by any Maven
// registry): the callbacks the app overrides.
package com.tjbaobao.gitee.billing

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails

open class OnGoogleBillingListener {
    open fun onSetupSuccess(isClientReady: Boolean) {}
    open fun onQuerySuccess(skuType: String, skuDetailsList: List<SkuDetails>, isResultOk: Boolean) {}
    open fun onPurchaseSuccess(purchases: List<Purchase>, isResultOk: Boolean) {}
    open fun onConsumeSuccess(purchaseToken: String, isResultOk: Boolean) {}
    open fun onFail(tag: GoogleBillingUtil.GoogleBillingListenerTag, responseCode: Int, isServiceFail: Boolean) {}
    open fun onError(tag: GoogleBillingUtil.GoogleBillingListenerTag, isServiceFail: Boolean) {}
}
