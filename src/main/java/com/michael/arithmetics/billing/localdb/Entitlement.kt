package com.michael.arithmetics.billing.localdb

/**
 * Something the user owns through a purchase.
 */
abstract class Entitlement {
    abstract fun mayPurchase(): Boolean
}
