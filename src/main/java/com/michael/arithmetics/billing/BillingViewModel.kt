/*
 * Keeps the user's two in-app entitlements in step with Play Billing. Building the model starts
 * the connection. A successful setup then asks for the details of both products and reads the
 * purchases already held. Later purchase results arrive through onPurchasesUpdated, and both paths
 * go through processPurchases, which sets two flags and posts them. launchPurchase relies on the
 * product details posted earlier, so a buy call has an effect only after setup and the details
 * query have both succeeded.
 */
package com.michael.arithmetics.billing

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.michael.arithmetics.billing.localdb.NoAds

/**
 * Talks to the billing client: reads what the user owns once connected, queries the products and
 * launches their purchase flows. Every answer posts the entitlements again.
 */
class BillingViewModel(application: Application) : AndroidViewModel(application),
    BillingClientStateListener, PurchasesUpdatedListener {

    /**
     * Posted through postValue from processPurchases, so it can be fed from any thread while
     * observers get it on the main thread.
     */
    val noAdsLiveData = MutableLiveData<NoAds>()
    val infiniteLives = MutableLiveData<Boolean>()
    /**
     * Set only by a successful details query, and launchPurchase looks products up in its current
     * value.
     */
    val inappSkuDetailsListLiveData = MutableLiveData<List<SkuDetails>>()

    /**
     * Once owned, a product stays owned for the life of the model.
     */
    var areAdsOff = false
        /**
         * Only processPurchases changes either flag.
         */
        private set
    var areInfiniteLives = false
        private set

    /**
     * setListener(this) sends purchase results to onPurchasesUpdated. enablePendingPurchases lets
     * purchases arrive unfinished, and processPurchases filters those out.
     */
    private val billingClient = BillingClient.newBuilder(application)
        .enablePendingPurchases()
        .setListener(this)
        .build()

    init {
        // The setup result comes back to onBillingSetupFinished on this same object.
        billingClient.startConnection(this)
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // After a failed setup nothing is queried and no LiveData gets a value.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) return

        val params = SkuDetailsParams.newBuilder()
            .setSkusList(listOf(SKU_NO_ADS, SKU_ALL_LEVELS))
            .setType(BillingClient.SkuType.INAPP)
            .build()
        // A non-OK result or a null list leaves the previous details in place.
        billingClient.querySkuDetailsAsync(params) { result, skuDetailsList ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null)
                inappSkuDetailsListLiveData.postValue(skuDetailsList)
        }

        // orEmpty means a null purchase list still posts both flags, which are false on first
        // setup.
        processPurchases(billingClient.queryPurchases(BillingClient.SkuType.INAPP).purchasesList.orEmpty())
    }

    override fun onBillingServiceDisconnected() {
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // A cancelled or failed purchase, or a null list, leaves the flags and LiveData untouched.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null)
            processPurchases(purchases)
    }

    /**
     * Pending purchases grant nothing until they complete.
     */
    private fun processPurchases(purchases: List<Purchase>) {
        // For example, [no_ads PENDING, all_levels PURCHASED] gives owned = [all_levels].
        val owned = purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }.map { it.sku }
        // Continuing that example, a first call owning [no_ads] sets areAdsOff. A later call with
        // only all_levels keeps it true and also sets areInfiniteLives.
        areAdsOff = areAdsOff || SKU_NO_ADS in owned
        areInfiniteLives = areInfiniteLives || SKU_ALL_LEVELS in owned
        // Both values are posted on every call, even when nothing changed.
        noAdsLiveData.postValue(NoAds(areAdsOff))
        infiniteLives.postValue(areInfiniteLives)
    }

    fun buyNoAds(activity: Activity) {
        launchPurchase(activity, SKU_NO_ADS)
    }

    fun buyAllLevels(activity: Activity) {
        launchPurchase(activity, SKU_ALL_LEVELS)
    }

    /**
     * Does nothing until the product's details have come back from the store.
     */
    private fun launchPurchase(activity: Activity, sku: String) {
        // Returns when no details have arrived yet, or when this SKU is not among them.
        val skuDetails = inappSkuDetailsListLiveData.value?.find { it.sku == sku } ?: return
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build())
    }

    override fun onCleared() {
        // Releases the connection started in init once the model is cleared.
        billingClient.endConnection()
    }

    companion object {
        const val SKU_NO_ADS = "no_ads"
        const val SKU_ALL_LEVELS = "all_levels"
    }
}
