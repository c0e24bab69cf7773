package com.michael.arithmetics.ads

import android.app.Activity
import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.michael.arithmetics.R
import com.michael.arithmetics.app.prefs

/**
 * Keeps one interstitial for its ad unit. Nothing is requested or shown while ads are off.
 */
class InterAdManager(activity: Activity, adUnitResId: Int = R.string.admob_inter_id) {

    private val interstitialAd = InterstitialAd(activity).apply {
        adUnitId = activity.getString(adUnitResId)
    }

    /**
     * Skipped while an ad is held or a request is still in flight.
     */
    fun loadInterstitial() {
        if (prefs.areAdsOff || interstitialAd.isLoaded || interstitialAd.isLoading) return
        val builder = AdRequest.Builder()
        // Without consent only non-personalized ads are requested
        if (!prefs.adsConsentGiven) {
            val extras = Bundle()
            extras.putString("npa", "1")
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }
        interstitialAd.loadAd(builder.build())
    }

    fun showInterstitial() {
        if (!prefs.areAdsOff && interstitialAd.isLoaded) {
            interstitialAd.show()
        }
    }
}
