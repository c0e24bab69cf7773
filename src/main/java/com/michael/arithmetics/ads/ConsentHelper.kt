/*
 * Runs the ad-consent flow for one activity. checkConsent asks the consent SDK for the stored
 * status. Only when that status is still unknown and the request location is in the EEA or unknown
 * does it call changeConsent, which loads the form. Loading finishes asynchronously: the form
 * listener then shows the form unless the activity is finishing, and on close writes whether
 * personalized ads were chosen to prefs.adsConsentGiven. checkInProgress blocks overlapping checks
 * while an update request is pending, and both update callbacks clear it on each of their paths.
 */
package com.michael.arithmetics.ads

import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.michael.arithmetics.R
import com.michael.arithmetics.app.prefs
import java.net.URL

class ConsentHelper(val activity: AppCompatActivity) {
    private var checkInProgress = false
    /**
     * Built on first use, so later changeConsent calls load and show this same form object again.
     */
    private val consentForm by lazy {
        val privacyUrl = URL(activity.getString(R.string.privacyUrl))
        ConsentForm.Builder(activity, privacyUrl)
            .withListener(object : ConsentFormListener() {
                override fun onConsentFormLoaded() {
                    // Consent form loaded successfully.
                    if (!activity.isFinishing) {
                        try {
                            showConsentForm()
                        } catch (ex: WindowManager.BadTokenException) {
                            FirebaseCrashlytics.getInstance().recordException(ex)
                        }
                    }
                }

                override fun onConsentFormOpened() {

                }

                override fun onConsentFormClosed(
                    consentStatus: ConsentStatus,
                    userPrefersAdFree: Boolean?
                ) {
                    // Any other status, such as UNKNOWN, leaves the stored preference as it was.
                    when (consentStatus) {
                        ConsentStatus.PERSONALIZED -> prefs.adsConsentGiven = true
                        ConsentStatus.NON_PERSONALIZED -> prefs.adsConsentGiven = false
                    }
                }

                override fun onConsentFormError(errorDescription: String?) {
                }
            })
            .withPersonalizedAdsOption()
            .withNonPersonalizedAdsOption()
            .build()
    }


    // Checks the consent status. If it hasn't been set before, asks the user.
    fun checkConsent() {
        FirebaseCrashlytics.getInstance().log("checkConsent, in progress = $checkInProgress")
        // A call made while a request is pending returns at once and asks nothing of the SDK.
        if (checkInProgress) return
        checkInProgress = true
        val consentInformation = ConsentInformation.getInstance(activity)

        consentInformation.requestConsentInfoUpdate(
            arrayOf(activity.getString(R.string.admob_publisher_id)),
            object : ConsentInfoUpdateListener {
                override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                    // do we have consent? If it already set no need to check location
                    // else do location check and change consent
                    if (consentInformation.consentStatus != ConsentStatus.UNKNOWN) {
                        checkInProgress = false
                        return
                    }

                    // With a known location outside the EEA, the form is never shown and the
                    // status stays unknown.
                    if (consentInformation.isRequestLocationInEeaOrUnknown) {
                        changeConsent()
                    }
                    checkInProgress = false
                }

                override fun onFailedToUpdateConsentInfo(errorDescription: String) {
                    checkInProgress = false
                }
            })
    }

    fun shouldShowConsentSetting(): Boolean {
        val consentInformation = ConsentInformation.getInstance(activity)
        // True when the last request's location is in the EEA or could not be determined, the same
        // test checkConsent uses before asking.
        return consentInformation.isRequestLocationInEeaOrUnknown
    }

    fun changeConsent() {
        FirebaseCrashlytics.getInstance().log("changeConsent, in progress = $checkInProgress")
        try {
            // load() only starts loading; the form appears later from onConsentFormLoaded. Runtime
            // exceptions from load are recorded and swallowed.
            consentForm.load()
        } catch (ex: RuntimeException) {
            FirebaseCrashlytics.getInstance().recordException(ex)
        }
    }

    internal fun showConsentForm() {
        consentForm.show()
    }
}
