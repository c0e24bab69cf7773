package com.michael.arithmetics.billing.localdb

import com.android.billingclient.api.Purchase

/**
 * A purchase as the store returned it, kept on the device.
 */
class CachedPurchase(val data: Purchase)
