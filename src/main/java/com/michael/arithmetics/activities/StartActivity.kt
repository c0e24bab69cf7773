/*
 * Shows the start screen, with buttons that open the study, test, shop and cross-promotion
 * screens, and starts the consent check while ads are on. Each onResume redraws the player's crown
 * level and the best test score for each difficulty from prefs, so results from other screens
 * appear on return. Crown images come from three parallel eight-entry drawable arrays indexed by
 * the stored crown level, matched to eight small crown views.
 */
package com.michael.arithmetics.activities

import android.os.Bundle
import android.widget.ImageView
import com.michael.arithmetics.R
import com.michael.arithmetics.ads.ConsentHelper
import com.michael.arithmetics.app.Difficulty
import com.michael.arithmetics.app.prefs
import com.michael.arithmetics.app.typefaceTools
import com.michael.arithmetics.utils.click
import kotlinx.android.synthetic.main.activity_start.*
import org.jetbrains.anko.startActivity

class StartActivity : BannerActivity() {

	override var layoutId: Int
		get() = R.layout.activity_start
		set(value) {}

	/**
	 * Index i holds the image for crown level i, in the same order as the small crown arrays and
	 * views.
	 */
	private val bigCrownDrawableIds = arrayOf(R.drawable.crown1big, R.drawable.crown2big, R.drawable.crown3big,
	                                          R.drawable.crown4big, R.drawable.crown5big, R.drawable.crown6big,
	                                          R.drawable.crown7big, R.drawable.crown8big)

	private val smallCrownActiveDrawableIds = arrayOf(R.drawable.crown1active, R.drawable.crown2active,
	                                                  R.drawable.crown3active, R.drawable.crown4active,
	                                                  R.drawable.crown5active, R.drawable.crown6active,
	                                                  R.drawable.crown7active, R.drawable.crown8active)

	private val smallCrownInactiveDrawableIds = arrayOf(R.drawable.crown1inactive, R.drawable.crown2inactive,
	                                                    R.drawable.crown3inactive, R.drawable.crown4inactive,
	                                                    R.drawable.crown5inactive, R.drawable.crown6inactive,
	                                                    R.drawable.crown7inactive, R.drawable.crown8inactive)

	/**
	 * Lazy because the views do not exist while the activity is being constructed; first access
	 * happens in onResume.
	 */
	private val smallCrownImageViews: Array<ImageView> by lazy {
		arrayOf(ivCrown1, ivCrown2, ivCrown3, ivCrown4, ivCrown5, ivCrown6, ivCrown7, ivCrown8)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		bStudy.setOnClickListener {
			click()
			startActivity<MainActivity>()
		}

		bTest.setOnClickListener {
			click()
			startActivity<ChooseTestOperationsActivity>()
		}

		ib_shop.setOnClickListener {
			click()
			startActivity<ShopActivity>()
		}

		ib_cross_ads.setOnClickListener {
			click()
			startActivity<MathTricksActivity>()
		}

		// The consent flow only runs when ads have not been turned off.
		if (!prefs.areAdsOff)
			ConsentHelper(this).checkConsent()

		// set typeface
		typefaceTools.setAllTextViewsTypeFace(window.decorView)
	}

	override fun onResume() {
		super.onResume()
		setPlayerLevel()
		// Each line formats the stored best for one difficulty into the best_d string resource.
		tvBestEasy.text = getString(R.string.best_d, prefs.getTestBest(Difficulty.Easy))
		tvBestMedium.text = getString(R.string.best_d, prefs.getTestBest(Difficulty.Medium))
		tvBestHard.text = getString(R.string.best_d, prefs.getTestBest(Difficulty.Hard))
	}

	private fun setPlayerLevel() {
		// Resets every small crown to inactive first, so crowns lit on an earlier visit go dark if
		// the stored level is now lower.
		smallCrownImageViews.forEachIndexed { index, imageView -> imageView.setImageResource(smallCrownInactiveDrawableIds[index]) }
		val crownLevel = prefs.crownLevel
		// Levels past the last image show the last one: crownLevel 10 draws index 7.
		if (crownLevel < bigCrownDrawableIds.size)
			ivBigCrown.setImageResource(bigCrownDrawableIds[crownLevel])
		else
			ivBigCrown.setImageResource(bigCrownDrawableIds[bigCrownDrawableIds.size - 1])

		// Number of small crowns to light is level plus one, capped at eight: level 0 lights 1,
		// level 6 lights 7, level 7 and above light all 8.
		val index = if (crownLevel + 1 < smallCrownActiveDrawableIds.size)
			crownLevel + 1
		else
			smallCrownActiveDrawableIds.size

		for (i in 0 until index)
			smallCrownImageViews[i].setImageResource(smallCrownActiveDrawableIds[i])
	}
}
