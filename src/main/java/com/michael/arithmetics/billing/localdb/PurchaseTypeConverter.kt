/*
 * Serializes a purchase as its original JSON and signature joined by a pipe, and splits that back.
 */
package com.michael.arithmetics.billing.localdb

import com.android.billingclient.api.Purchase

class PurchaseTypeConverter {
    fun toString(purchase: Purchase): String {
        return purchase.originalJson + "|" + purchase.signature
    }

    fun toPurchase(data: String): Purchase {
        val list = data.split('|')
        return Purchase(list[0], list[1])
    }
}
