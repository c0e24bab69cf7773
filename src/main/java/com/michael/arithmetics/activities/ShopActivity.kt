/*
 * Runs the shop and settings screen: buttons buy ad removal or all levels through
 * BillingViewModel, toggle sounds, open the privacy page or the store listing, change ad consent
 * and ask to reset progress. Stored prefs flags hide bought items when the screen opens. The
 * model's LiveData observers then copy purchase state back into prefs and hide the matching
 * buttons. onResume runs after onCreate and settles the consent button's visibility.
 */
package com.michael.arithmetics.activities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.michael.arithmetics.R
import com.michael.arithmetics.ads.ConsentHelper
import com.michael.arithmetics.app.prefs
import com.michael.arithmetics.app.typefaceTools
import com.michael.arithmetics.billing.BillingViewModel
import com.michael.arithmetics.dialogs.ConfirmDialog
import com.michael.arithmetics.utils.click
import kotlinx.android.synthetic.main.activity_shop.*

class ShopActivity : BannerActivity() {

	// Assigned in onCreate before any listener or observer can use it; the ViewModelProvider
	// scoping keeps the same model across configuration changes of this activity.
	private lateinit var billingModel: BillingViewModel

	// Lazy, so the helper is created on first use in onResume or the consent click rather than
	// during construction.
	private val consentHelper by lazy { ConsentHelper(this) }

	// The getter always returns the shop layout and assignments are ignored.
	override var layoutId: Int
		get() = R.layout.activity_shop
		set(value) {}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		billingModel = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(application)).get(BillingViewModel::class.java)

		// Sets the initial state from stored flags only; the observers below hide the same buttons
		// again once a purchase is reported.
		if (prefs.areAdsOff) {
			b_buy_turn_off_ads.visibility = View.GONE
			bConsent.visibility = View.GONE
		}

		if (prefs.areAllDifficultiesUnlocked)
			bBuyAllLevels.visibility = View.GONE

		b_buy_turn_off_ads.setOnClickListener {
			click()
			billingModel.buyNoAds(this)
		}

		setSoundIcon(prefs.areSoundsOn)
		// Flips the stored value and redraws the icon from the same negated value, so icon and
		// preference stay in step.
		bToggleSound.setOnClickListener {
			click()
			val isOn = prefs.areSoundsOn
			prefs.areSoundsOn = !isOn
			setSoundIcon(!isOn)
		}

		ibBack.setOnClickListener {
			click()
			// Reports RESULT_OK to whichever screen started this one for a result.
			setResult(Activity.RESULT_OK)
			finish()
		}

		bPrivacyPolicy.setOnClickListener {
			click()
			val url = getString(R.string.privacyUrl)
			openUrl(this, url)
		}

		bConsent.setOnClickListener {
			click()
			consentHelper.changeConsent()
		}

		ibResetProgress.setOnClickListener {
			click()
			ConfirmDialog.newInstance().show(supportFragmentManager, "confirm")
		}

		bBuyAllLevels.setOnClickListener {
			click()
			billingModel.buyAllLevels(this)
		}

		bRate.setOnClickListener {
			openAppInGp()
		}

		// The emitted value is ignored; the model's flag is read instead and written to prefs, so
		// a false flag also clears the stored one while the UI stays unchanged.
		billingModel.noAdsLiveData.observe(this, Observer {
			prefs.areAdsOff = billingModel.areAdsOff
			removeAdsNotionsFromUi()
		})

		// Same pattern for the all-levels purchase; the button is only ever hidden here, never
		// shown again.
		billingModel.infiniteLives.observe(this, Observer {
			prefs.areAllDifficultiesUnlocked = billingModel.areInfiniteLives
			if (prefs.areAllDifficultiesUnlocked)
				bBuyAllLevels.visibility = View.GONE
		})

		billingModel.inappSkuDetailsListLiveData.observe(this, Observer {
			Log.d("bla", it.toString())
		})

		// set typeface
		typefaceTools.setAllTextViewsTypeFace(window.decorView)
	}

	override fun onResume() {
		super.onResume()
		// Runs after onCreate and on every return to this screen, so it decides the final
		// visibility of bConsent, which stays hidden once ads are off.
		if (!prefs.areAdsOff && consentHelper.shouldShowConsentSetting())
			bConsent.visibility = View.VISIBLE
		else
			bConsent.visibility = View.GONE
	}

	private fun setSoundIcon(isOn: Boolean) {
		if (isOn)
			ivSoundIcon.setImageResource(R.drawable.sounds_on)
		else
			ivSoundIcon.setImageResource(R.drawable.sounds_off)
	}

	// If no installed app can handle the intent, nothing starts and the tap has no visible effect.
	private fun openUrl(activity: Activity, url: String) {
		val uri = Uri.parse(url)
		val intent = Intent(Intent.ACTION_VIEW, uri)
		if (intent.resolveActivity(activity.packageManager) != null)
			activity.startActivity(intent)
	}

	// Tries the store app's market scheme first; on ActivityNotFoundException it falls back to the
	// web listing, and if that also fails only the stack trace is printed.
	private fun openAppInGp() {
		val intent = Intent(Intent.ACTION_VIEW)
		intent.data = Uri.parse("market://details?id=${packageName}")
		try {
			startActivity(intent)
		} catch (e: ActivityNotFoundException) {
			e.printStackTrace()
			val intentInner = Intent(Intent.ACTION_VIEW)
			intentInner.data = Uri.parse("https://play.google.com/store/apps/details?id=${packageName}")
			try {
				startActivity(intentInner)
			} catch (e: ActivityNotFoundException) {
				e.printStackTrace()
			}
		}
	}

	// Does nothing when ads are still on, so it never re-shows buttons hidden earlier.
	private fun removeAdsNotionsFromUi() {
		if (prefs.areAdsOff) {
			b_buy_turn_off_ads.visibility = View.GONE
			bConsent.visibility = View.GONE
			hideBanner()
		}
	}
}
