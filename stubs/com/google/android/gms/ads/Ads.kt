// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which no registry here serves.
// No network: every request is logged under the tag "AdsStandIn" and answered on the main thread,
// as a network answer would come, with a plain placeholder ad.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.widget.TextView
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd

internal const val TAG = "AdsStandIn"

internal fun answer(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

class InitializationStatus

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        answer { listener.onInitializationComplete(InitializationStatus()) }
    }
}

class AdRequest private constructor(private val networkExtras: List<Bundle>) {

    val isNonPersonalized get() = networkExtras.any { it.getString("npa") == "1" }

    override fun toString() = "AdRequest(npa=$isNonPersonalized)"

    class Builder {
        private val networkExtras = mutableListOf<Bundle>()

        /**
         * adapterClass is ignored here, while the real builder keys the extras by it.
         */
        fun addNetworkExtrasBundle(adapterClass: Class<*>, extras: Bundle) = apply { networkExtras.add(extras) }

        fun build() = AdRequest(networkExtras.toList())
    }
}

abstract class AdListener {
    open fun onAdOpened() {}

    open fun onAdClosed() {}

    open fun onAdFailedToLoad(errorCode: Int) {}
}

/** A banner: shows the word "Ad" once its request is answered. */
class AdView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    /**
     * No ad size or unit id is needed here, while the real AdView throws if either is unset at
     * loadAd.
     */
    fun loadAd(request: AdRequest) {
        Log.i(TAG, "banner requested: $request")
        answer {
            text = "Ad"
            setBackgroundColor(Color.LTGRAY)
        }
    }
}

class AdLoader private constructor(private val adUnitId: String,
                                   private val listener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener?) {
    var isLoading = false
        private set

    fun loadAd(request: AdRequest) {
        Log.i(TAG, "native requested: $adUnitId $request")
        isLoading = true
        answer {
            isLoading = false
            listener?.onUnifiedNativeAdLoaded(UnifiedNativeAd("Placeholder ad"))
        }
    }

    class Builder(context: Context, private val adUnitId: String) {
        private var listener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener? = null

        fun forUnifiedNativeAd(listener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener) = apply { this.listener = listener }

        /**
         * The listener is dropped, so no AdListener callback ever runs here, unlike the real
         * loader.
         */
        fun withAdListener(listener: AdListener) = this

        fun withNativeAdOptions(options: NativeAdOptions) = this

        fun build() = AdLoader(adUnitId, listener)
    }
}

/** A full-screen ad: "shown" is logged in place of the screen. */
class InterstitialAd(context: Context) {
    var adUnitId: String = ""
    var isLoaded = false
        private set
    var isLoading = false
        private set

    fun loadAd(request: AdRequest) {
        Log.i(TAG, "interstitial requested: $adUnitId $request")
        isLoading = true
        answer {
            isLoading = false
            isLoaded = true
        }
    }

    fun show() {
        if (!isLoaded) return
        isLoaded = false
        Log.i(TAG, "interstitial shown: $adUnitId")
    }
}
