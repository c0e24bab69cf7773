/*
 * Base activity that inflates the subclass layout and drives its adBanner view: hidden when prefs
 * turn ads off, otherwise shown and loaded with an AdRequest that carries the npa extra when
 * consent is missing. Every subclass must supply layoutId, and that layout must contain a view
 * with id adBanner.
 */
package com.michael.arithmetics.activities

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.michael.arithmetics.R
import com.michael.arithmetics.app.prefs

abstract class BannerActivity: AppCompatActivity() {

    /**
     * Read in onCreate before any view lookup, so it must return a layout resource without
     * depending on inflated views.
     */
    abstract var layoutId: Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)
        if (prefs.areAdsOff) {
            findViewById<AdView>(R.id.adBanner).visibility = View.GONE
        } else {
            findViewById<AdView>(R.id.adBanner).visibility = View.VISIBLE

            val builder = AdRequest.Builder()
            // Without consent only non-personalized ads are requested
            if (!prefs.adsConsentGiven) {
                val extras = Bundle()
                extras.putString("npa", "1")
                builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            }

            findViewById<AdView>(R.id.adBanner).loadAd(builder.build())
        }
    }

    /**
     * Only changes visibility; the banner keeps its place in the hierarchy and can be shown again
     * by setting visibility.
     */
    fun hideBanner() {
        findViewById<AdView>(R.id.adBanner).visibility = View.GONE
    }
}
