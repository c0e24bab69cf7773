/*
 * Tests the shop screen, opened from the start screen by openShop. The cases cover the sound
 * toggle with its click, the reset confirmation dialog, buying the two products, and the privacy
 * and store links. Purchases succeed only for SKUs the test adds to BillingClient.ownedForTest,
 * and that list is cleared before each test.
 */
package com.michael.arithmetics

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import com.android.billingclient.api.BillingClient
import com.michael.arithmetics.activities.ShopActivity
import com.michael.arithmetics.app.Difficulty
import com.michael.arithmetics.app.MathOperation
import com.michael.arithmetics.app.prefs
import com.michael.arithmetics.billing.BillingViewModel
import com.michael.arithmetics.dialogs.ConfirmDialog
import com.michael.arithmetics.utils.Sounds
import kotlinx.android.synthetic.main.activity_shop.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ShopTest : AppTest() {

    private fun openShop(): ShopActivity {
        val start = start()
        start.findViewById<View>(R.id.ib_shop).performClick()
        // Idles so billing results posted during start reach the screen.
        return next<ShopActivity>(start).also { idle() }
    }

    @Test
    fun `the sound button flips the setting and its icon, and clicks sound only while on`() {
        val shop = openShop()
        val pool = shadowOf(soundPool())
        // AppTest marks every sound unloaded, so each one is reported loaded here before anything
        // can play.
        Sounds.values().forEach { pool.notifyResourceLoaded(it.rawId, true) }

        shop.bToggleSound.performClick()
        // Turning sounds off still plays the click; turning them back on below plays none.
        assertTrue(pool.wasResourcePlayed(R.raw.click))
        assertFalse(prefs.areSoundsOn)
        assertEquals(R.drawable.sounds_off, resId(shop.ivSoundIcon))

        pool.clearPlayed()
        shop.bToggleSound.performClick()
        assertFalse(pool.wasResourcePlayed(R.raw.click))
        assertTrue(prefs.areSoundsOn)
        assertEquals(R.drawable.sounds_on, resId(shop.ivSoundIcon))
    }

    @Test
    fun `reset asks first, and only yes clears progress and test bests`() {
        prefs.setDifficultyProgress(MathOperation.Sqrt, Difficulty.Easy, 4)
        prefs.setTestBest(Difficulty.Hard, 12)
        val shop = openShop()
        // Opens the reset dialog and clicks one of its buttons. executePendingTransactions adds or
        // removes the ConfirmDialog fragment at once, so it can be found by its "confirm" tag.
        fun answer(button: Int) {
            shop.ibResetProgress.performClick()
            shop.supportFragmentManager.executePendingTransactions()
            val dialog = shop.supportFragmentManager.findFragmentByTag("confirm") as ConfirmDialog
            dialog.requireView().findViewById<View>(button).performClick()
            shop.supportFragmentManager.executePendingTransactions()
        }

        // Both No and the close button leave the progress and the best score as they were.
        answer(R.id.bNo)
        answer(R.id.ibClose)
        assertEquals(4, prefs.getDifficultyProgress(MathOperation.Sqrt, Difficulty.Easy))
        assertEquals(12, prefs.getTestBest(Difficulty.Hard))

        // Only Yes zeroes both values.
        answer(R.id.bYes)
        assertEquals(0, prefs.getDifficultyProgress(MathOperation.Sqrt, Difficulty.Easy))
        assertEquals(0, prefs.getTestBest(Difficulty.Hard))
    }

    @Test
    fun `a purchase left unpaid changes nothing, an owned one hides its button and saves the flag`() {
        val shop = openShop()
        // With nothing owned, both flows end without a purchase, so both buttons stay and no flag
        // is saved.
        shop.b_buy_turn_off_ads.performClick()
        shop.bBuyAllLevels.performClick()
        idle()
        assertEquals(View.VISIBLE, shop.b_buy_turn_off_ads.visibility)
        assertEquals(View.VISIBLE, shop.bBuyAllLevels.visibility)
        assertFalse(prefs.areAdsOff || prefs.areAllDifficultiesUnlocked)

        // Now both SKUs count as owned, so the same clicks complete both purchases.
        BillingClient.ownedForTest += listOf(BillingViewModel.SKU_NO_ADS, BillingViewModel.SKU_ALL_LEVELS)
        shop.b_buy_turn_off_ads.performClick()
        shop.bBuyAllLevels.performClick()
        idle()
        assertEquals(View.GONE, shop.b_buy_turn_off_ads.visibility)
        assertEquals(View.GONE, shop.adBanner.visibility)
        assertEquals(View.GONE, shop.bBuyAllLevels.visibility)
        assertTrue(prefs.areAdsOff)
        // The all-levels purchase unlocks Hard even for an operation with no progress.
        assertTrue(prefs.isDifficultyUnlocked(MathOperation.Power, Difficulty.Hard))

        // After the purchase, the start screen and study menu add no line to the ad log.
        val logged = adLog().size
        start().findViewById<View>(R.id.bStudy).performClick()
        idle()
        assertEquals(logged, adLog().size)
    }

    @Test
    fun `links open the privacy policy, and the store page on the web without a store app`() {
        // The web address of the app's store page.
        val web = "https://play.google.com/store/apps/details?id=${app.packageName}"
        listOf(app.getString(R.string.privacyUrl), web).forEach {
            // Only a browser resolves these two addresses. With checkActivities(true), starting an
            // intent nothing resolves fails, so the rate button must fall back to the web page.
            shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(it)),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        }
        shadowOf(app).checkActivities(true)
        val shop = openShop()

        shop.bPrivacyPolicy.performClick()
        assertEquals(app.getString(R.string.privacyUrl), shadowOf(shop).nextStartedActivity.dataString)
        shop.bRate.performClick()
        assertEquals(web, shadowOf(shop).nextStartedActivity.dataString)
    }
}
