// Stand-in for Google Play Billing (com.android.billingclient.api), which no registry here serves.
// No store: it answers unpaid. Nothing is owned and every purchase flow ends cancelled, unless a
// test's own call adds the product to BillingClient.ownedForTest. Answers are posted to the main thread.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.annotation.VisibleForTesting
import org.json.JSONObject

class BillingResult(val responseCode: Int)

class Purchase(val originalJson: String, val signature: String) {
    val sku: String get() = JSONObject(originalJson).getString("productId")
    val purchaseState: Int get() = JSONObject(originalJson).getInt("purchaseState")

    object PurchaseState {
        const val PURCHASED = 1
    }

    class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>?)
}

class SkuDetails(val originalJson: String) {
    val sku: String get() = JSONObject(originalJson).getString("productId")

    override fun toString() = "SkuDetails: $originalJson"
}

class SkuDetailsParams private constructor(val skus: List<String>, val type: String) {
    class Builder {
        private var skus = listOf<String>()
        private var type = BillingClient.SkuType.INAPP

        fun setSkusList(skus: List<String>) = apply { this.skus = skus }

        fun setType(type: String) = apply { this.type = type }

        fun build() = SkuDetailsParams(skus, type)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails) {
    class Builder {
        private var skuDetails: SkuDetails? = null

        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }

        fun build() = BillingFlowParams(skuDetails!!)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)

    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?)
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    private val handler = Handler(Looper.getMainLooper())

    object SkuType {
        const val INAPP = "inapp"
    }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    fun startConnection(listener: BillingClientStateListener) {
        handler.post { listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    fun endConnection() {}

    /**
     * skuType is ignored here, while the real call returns only purchases of that type.
     */
    fun queryPurchases(skuType: String) =
        Purchase.PurchasesResult(BillingResult(BillingResponseCode.OK), ownedForTest.map(::ownedPurchase))

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        // Every requested product comes back with just its id and type and no price or title,
        // while the real service answers only for products it knows.
        val details = params.skus.map { SkuDetails(JSONObject().put("productId", it).put("type", params.type).toString()) }
        handler.post { listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), details) }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val sku = params.skuDetails.sku
        handler.post {
            if (sku in ownedForTest)
                listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(ownedPurchase(sku)))
            else
                listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
        }
        // No purchase screen is shown and the result is always OK, while the real call opens the
        // Play purchase flow.
        return BillingResult(BillingResponseCode.OK)
    }

    private fun ownedPurchase(sku: String) =
        Purchase(JSONObject().put("productId", sku).put("purchaseState", Purchase.PurchaseState.PURCHASED).toString(), "")

    class Builder(context: Context) {
        private var listener: PurchasesUpdatedListener? = null

        // Has no effect here, while the real builder refuses to build unless this was called.
        fun enablePendingPurchases() = this

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun build() = BillingClient(listener!!)
    }

    companion object {
        /** Products the store treats as bought; only a test's own call fills it. */
        @VisibleForTesting
        val ownedForTest = mutableSetOf<String>()

        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)
    }
}
