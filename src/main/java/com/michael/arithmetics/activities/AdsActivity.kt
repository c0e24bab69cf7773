/*
 * Extends the banner base with interstitials: each onResume asks the lazily built InterAdManager
 * to load one, and subclasses call showInter to display it.
 */
package com.michael.arithmetics.activities

import android.os.Bundle
import com.michael.arithmetics.ads.InterAdManager

abstract class AdsActivity: BannerActivity() {

    private val interManager by lazy { InterAdManager(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        interManager.loadInterstitial()
    }

    fun showInter() {
        interManager.showInterstitial()
    }

}
