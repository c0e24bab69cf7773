/*
 * Loads a single unified native ad up front and hands it to a TemplateView on request.
 * Construction sets shouldNotifyOnLoad and starts a load. The loader's callbacks then store the ad
 * or report failure, and they tell the Callback at most once per waiting request, because the flag
 * is cleared after notifying. populate shows the stored ad; if there is none, it re-arms the flag
 * and starts another load, so the caller hears the outcome through the Callback and can call
 * populate again.
 */
package com.michael.arithmetics.ads

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.michael.arithmetics.R
import com.michael.arithmetics.ads.nativetemplates.NativeTemplateStyle
import com.michael.arithmetics.ads.nativetemplates.TemplateView
import com.michael.arithmetics.app.prefs

class NativeAdManager(activity: Activity, val callback: Callback) :
    AdListener(), UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
    interface Callback {
        fun onNativeLoaded()
        fun onNativeFailedToLoad()
    }

    private var fatalError = false
    /**
     * Never cleared in this class, so once an ad arrives no further load is requested and every
     * populate reuses it.
     */
    private var unifiedNativeAd: UnifiedNativeAd? = null
    private val nativeAdLoader =
        AdLoader.Builder(activity, activity.getString(R.string.admob_native))
            .forUnifiedNativeAd(this)
            .withAdListener(this)
            .withNativeAdOptions(NativeAdOptions.Builder().build())
            .build()
    /**
     * True while a caller waits on the current load; whichever load callback runs first clears it.
     */
    private var shouldNotifyOnLoad = false

    override fun onAdClosed() {
    }

    override fun onAdFailedToLoad(errorCode: Int) {
        if (shouldNotifyOnLoad) {
            callback.onNativeFailedToLoad()
            shouldNotifyOnLoad = false
        }
    }

    override fun onAdOpened() {
    }

    private fun loadNative() {
        // After loadAd once throws, this instance never tries again and reports each request failed.
        if (fatalError) return onAdFailedToLoad(0)
        // These early returns keep shouldNotifyOnLoad set, so a waiting caller is notified only
        // when an in-flight load ends.
        if (prefs.areAdsOff || unifiedNativeAd != null || nativeAdLoader.isLoading) return
        val builder = AdRequest.Builder()
        // Without consent only non-personalized ads are requested
        if (!prefs.adsConsentGiven) {
            val extras = Bundle()
            extras.putString("npa", "1")
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }

        val request = builder.build()
        try{
            nativeAdLoader.loadAd(request)
        } catch (ex:Throwable) {
            fatalError = true
            // Reports failure synchronously, so when this happens from init, the Callback runs
            // before the constructor has returned.
            onAdFailedToLoad(0)
        }

    }

    override fun onUnifiedNativeAdLoaded(unifiedNativeAd: UnifiedNativeAd) {
        this.unifiedNativeAd = unifiedNativeAd
        if (shouldNotifyOnLoad) {
            callback.onNativeLoaded()
            shouldNotifyOnLoad = false
        }
    }

    init {
        shouldNotifyOnLoad = true
        loadNative()
    }

    companion object {
        private const val TAGG = "bla"
    }

    fun hasAd(): Boolean {
        return unifiedNativeAd != null
    }

    fun populate(templateView:TemplateView) {
        // A local copy allows the null check to smart-cast.
        val unifiedNativeAd = unifiedNativeAd
        if (unifiedNativeAd == null) {
            shouldNotifyOnLoad = true
            loadNative()
            return
        }

        // A transparent main background lets the view behind the template show through.
        templateView.setStyles(NativeTemplateStyle.Builder().withMainBackgroundColor(ColorDrawable(Color.TRANSPARENT))
            .build())
        templateView.nativeAd = this.unifiedNativeAd
        templateView.visibility = View.VISIBLE
    }
}
