/*
 * An entitlement that allows purchase only while not yet entitled.
 */
package com.michael.arithmetics.billing.localdb

data class NoAds(val entitled: Boolean) : Entitlement() {
    override fun mayPurchase(): Boolean {
        return !entitled
    }
}
