/*
 * Declares storage operations for cached purchases; billing Purchase objects are wrapped as
 * CachedPurchase before they are inserted.
 */
package com.michael.arithmetics.billing.localdb

import com.android.billingclient.api.Purchase

interface PurchaseDao {
    fun delete(vararg purchases: CachedPurchase)

    fun deleteAll()

    fun insert(purchase: CachedPurchase)

    fun delete(purchase: Purchase)

    fun getPurchases(): List<CachedPurchase?>

    /**
     * Inserts each purchase separately, in argument order.
     */
    fun insert(vararg purchases: Purchase) {
        for (purchase in purchases) {
            insert(CachedPurchase(purchase))
        }
    }
}
