// Stand-in for Google Play Billing: it answers unpaid.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager.NameNotFoundException

class BillingClient(private val context: Context) {
    companion object {
        var subscriptionStatusUpdated = false
        fun newBuilder(context: Context) = Builder(context)
    }

    object BillingResponseCode { const val OK = 0; const val BILLING_UNAVAILABLE = 3 }

    class Builder(private val context: Context) {
        fun enablePendingPurchases(params: PendingPurchasesParams) = this
        fun setListener(listener: PurchasesUpdatedListener) = this
        fun build() = BillingClient(context)
    }

    /**
     * This answers at once, on the caller's thread, by whether the vending package is installed;
     * Google Play Billing connects to its service asynchronously.
     */
    fun startConnection(listener: BillingClientStateListener) {
        val code = try {
            context.packageManager.getPackageInfo("com.android.vending", 0)
            BillingResponseCode.OK
        } catch (e: NameNotFoundException) {
            BillingResponseCode.BILLING_UNAVAILABLE
        }
        listener.onBillingSetupFinished(BillingResult(code))
    }

    /**
     * Nothing is shown; the answer depends only on subscriptionStatusUpdated.
     */
    fun showInAppMessages(activity: Activity, params: InAppMessageParams, listener: InAppMessageResponseListener) =
        listener.onInAppMessageResponse(InAppMessageResult(with(InAppMessageResult.InAppMessageResponseCode) {
            if (subscriptionStatusUpdated) SUBSCRIPTION_STATUS_UPDATED else NO_ACTION_NEEDED
        }))

    fun endConnection() {}
}

class BillingResult(val responseCode: Int)

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener { fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Any>?) }

class PendingPurchasesParams {
    class Builder { fun enableOneTimeProducts() = this; fun build() = PendingPurchasesParams() }
    companion object { fun newBuilder() = Builder() }
}

class InAppMessageParams {
    object InAppMessageCategoryId { const val TRANSACTIONAL = 2 }
    class Builder { fun addInAppMessageCategoryToShow(category: Int) = this; fun build() = InAppMessageParams() }
    companion object { fun newBuilder() = Builder() }
}

class InAppMessageResult(val responseCode: Int) {
    object InAppMessageResponseCode { const val NO_ACTION_NEEDED = 0; const val SUBSCRIPTION_STATUS_UPDATED = 1 }
}

fun interface InAppMessageResponseListener { fun onInAppMessageResponse(inAppMessageResult: InAppMessageResult) }
