// Stand-in for Google's consent SDK (com.google.ads.consent), which no registry here serves. No server:
// the location is unknown here, so every request counts as in the EEA or unknown; the status starts
// unknown and the choice is kept on the device; the form is a plain two-choice dialog. Answers are
// posted to the main thread.
package com.google.ads.consent

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.URL

enum class ConsentStatus { UNKNOWN, NON_PERSONALIZED, PERSONALIZED }

interface ConsentInfoUpdateListener {
    fun onConsentInfoUpdated(consentStatus: ConsentStatus)

    fun onFailedToUpdateConsentInfo(errorDescription: String)
}

abstract class ConsentFormListener {
    open fun onConsentFormLoaded() {}

    open fun onConsentFormOpened() {}

    open fun onConsentFormClosed(consentStatus: ConsentStatus, userPrefersAdFree: Boolean?) {}

    open fun onConsentFormError(errorDescription: String?) {}
}

class ConsentInformation private constructor(context: Context) {
    private val store = context.getSharedPreferences("consent", Context.MODE_PRIVATE)

    var consentStatus: ConsentStatus
        get() = ConsentStatus.valueOf(store.getString(KEY_STATUS, null) ?: ConsentStatus.UNKNOWN.name)
        set(value) = store.edit().putString(KEY_STATUS, value.name).apply()

    val isRequestLocationInEeaOrUnknown = true

    fun requestConsentInfoUpdate(publisherIds: Array<String>, listener: ConsentInfoUpdateListener) {
        // publisherIds are ignored here, while the real call sends them to a server.
        Handler(Looper.getMainLooper()).post { listener.onConsentInfoUpdated(consentStatus) }
    }

    companion object {
        private const val KEY_STATUS = "status"

        @JvmStatic
        fun getInstance(context: Context) = ConsentInformation(context)
    }
}

class ConsentForm private constructor(private val context: Context, private val privacyUrl: URL,
                                      private val listener: ConsentFormListener?) {
    fun load() {
        Handler(Looper.getMainLooper()).post { listener?.onConsentFormLoaded() }
    }

    fun show() {
        AlertDialog.Builder(context)
            .setMessage("May ads be chosen for you? Privacy policy: $privacyUrl")
            .setPositiveButton("Personalized ads") { _, _ -> close(ConsentStatus.PERSONALIZED) }
            .setNegativeButton("Non-personalized ads") { _, _ -> close(ConsentStatus.NON_PERSONALIZED) }
            .setCancelable(false)
            .show()
        listener?.onConsentFormOpened()
    }

    private fun close(status: ConsentStatus) {
        ConsentInformation.getInstance(context).consentStatus = status
        // userPrefersAdFree is always false here, while the real form reports whether the user
        // chose ad-free.
        listener?.onConsentFormClosed(status, false)
    }

    class Builder(private val context: Context, private val privacyUrl: URL) {
        private var listener: ConsentFormListener? = null

        fun withListener(listener: ConsentFormListener) = apply { this.listener = listener }

        /**
         * Both option calls are ignored, so the dialog always offers both choices, unlike the real
         * form, which offers only the enabled ones.
         */
        fun withPersonalizedAdsOption() = this

        fun withNonPersonalizedAdsOption() = this

        fun build() = ConsentForm(context, privacyUrl, listener)
    }
}
