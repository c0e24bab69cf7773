/*
 * Shows a carousel of eleven math tricks, each an image, a title and a position indicator, stepped
 * forward and back with wraparound. A native ad is hidden at first and shown only if it loads, and
 * it is requested only when ads are not switched off. An interstitial is loaded on every resume
 * and shown on every second exit from this screen, counted across launches in prefs.
 */
package com.michael.arithmetics.activities

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.gms.ads.formats.MediaView
import com.michael.arithmetics.R
import com.michael.arithmetics.ads.InterAdManager
import com.michael.arithmetics.ads.NativeAdManager
import com.michael.arithmetics.ads.nativetemplates.TemplateView
import com.michael.arithmetics.app.prefs
import com.michael.arithmetics.utils.click

class MathTricksActivity : AppCompatActivity() {

    /**
     * Trick images, kept parallel to positionDrawableIds and tricksTitlesStringIds: all three are
     * indexed by position and must have the same length.
     */
    private val tricksDrawableIds = arrayOf(R.drawable.trick_1, R.drawable.trick_2, R.drawable.trick_3,
    R.drawable.trick_4, R.drawable.trick_5, R.drawable.trick_6, R.drawable.trick_7, R.drawable.trick_8,
    R.drawable.trick_9, R.drawable.trick_10, R.drawable.trick_11)

    private val positionDrawableIds = arrayOf(R.drawable.trick_point1, R.drawable.trick_point2, R.drawable.trick_point3,
        R.drawable.trick_point4, R.drawable.trick_point5, R.drawable.trick_point6, R.drawable.trick_point7,
        R.drawable.trick_point8, R.drawable.trick_point9, R.drawable.trick_point10, R.drawable.trick_point11)

    private val tricksTitlesStringIds = arrayOf(R.string.trick_1, R.string.trick_2, R.string.trick_3,
        R.string.trick_4, R.string.trick_5, R.string.trick_6, R.string.trick_7, R.string.trick_8,
        R.string.trick_9, R.string.trick_10, R.string.trick_11)

    /**
     * Index of the trick on screen, always kept between 0 and tricksDrawableIds.size - 1 by
     * nextTrick and prevTrick.
     */
    private var position = 0

    private val interManager: InterAdManager by lazy {
        InterAdManager(this, R.string.admob_math_tricks_inter_id)
    }

    /**
     * Must stay lazy: nativeAdListener is declared below, so an eager initializer here would run
     * before the listener is assigned and pass null.
     */
    private val nativeAdManager: NativeAdManager by lazy {
        NativeAdManager(this, nativeAdListener)
    }

    private val nativeAdListener = object : NativeAdManager.Callback {
        override fun onNativeLoaded() {
            populateNative()
        }

        override fun onNativeFailedToLoad() {
            findViewById<TemplateView>(R.id.nativeAd).visibility = View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_math_tricks)

        // Hidden until onNativeLoaded fires, so no empty ad frame shows while loading or after a
        // failure.
        findViewById<TemplateView>(R.id.nativeAd).visibility = View.GONE

        // Creating the manager starts loading the native ad
        if (!prefs.areAdsOff) {
            nativeAdManager
        }

        setTrick()

        findViewById<AppCompatImageButton>(R.id.ibBack).setOnClickListener( object : View.OnClickListener {
            override fun onClick(arg0: View?) {
                click()
                onBackPressed()
            }

        })

        findViewById<ImageButton>(R.id.ibNextTrick).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                click()
                nextTrick()
            }
        })

        findViewById<ImageButton>(R.id.ibPrevTrick).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                click()
                prevTrick()
            }
        })
    }

    private fun setTrick(){
        findViewById<ImageView>(R.id.ivTrick).setImageResource(tricksDrawableIds[position])
        findViewById<AppCompatTextView>(R.id.tvTrick).setText(tricksTitlesStringIds[position])
        findViewById<ImageView>(R.id.ivTrickPosition).setImageResource(positionDrawableIds[position])
    }

    private fun nextTrick(){
        position += 1
        // Wraps from the last trick to the first: position 10 becomes 11, and 11 % 11 gives 0.
        position %= tricksDrawableIds.size
        setTrick()
    }

    private fun prevTrick(){
        position -= 1
        // Wraps from the first trick to the last: 0 becomes -1, which is reset to 10.
        if (position < 0) {
            position = tricksDrawableIds.size - 1
        }
        setTrick()
    }

    private fun populateNative(){
        findViewById<TemplateView>(R.id.nativeAd).visibility = View.VISIBLE

        nativeAdManager.populate(findViewById<TemplateView>(R.id.nativeAd))

        // The template's media area is hidden after populating, so only the rest of the ad shows.
        findViewById<MediaView>(R.id.media_view).visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()
        // Reloaded on every resume so an interstitial can be ready when the user leaves.
        interManager.loadInterstitial()
    }

    fun showInter(){
        interManager.showInterstitial()
    }

    override fun onBackPressed() {
        prefs.leaveTricksCount = prefs.leaveTricksCount + 1
        // The persisted counter makes every second exit show the ad: counts 1, 3, 5 skip it and 2,
        // 4, 6 show it, before the activity closes.
        if (prefs.leaveTricksCount % 2 == 0) {
            showInter()
        }
        super.onBackPressed()
    }
}
