/*
 * Robolectric tests of the app's ads as the user meets them. They check that consent is asked on
 * the first start and that requests without consent are non-personalized. They also check that
 * each screen requests its banner, native or interstitial ad, and that all of this stops once ads
 * are off, whether through prefs or a purchase. Ad activity is read from the lines adLog()
 * returns. AppTest resets prefs and owned products before each test.
 */
package com.michael.arithmetics

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.michael.arithmetics.activities.MainActivity
import com.michael.arithmetics.activities.MathActivity
import com.michael.arithmetics.activities.ShopActivity
import com.michael.arithmetics.adapters.OperationsAdapter
import com.michael.arithmetics.app.MathOperation
import com.michael.arithmetics.app.prefs
import com.michael.arithmetics.billing.BillingViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog

class AdsTest : AppTest() {

    /**
     * Idles so the dialog is showing, clicks the button, then idles again so the click's effects
     * run. The dialog is returned so a caller can check later that no new one replaced it.
     */
    private fun choose(button: Int): AlertDialog {
        idle()
        val form = ShadowAlertDialog.getLatestAlertDialog()
        form.getButton(button).performClick()
        idle()
        return form
    }

    @Test
    fun `the start asks for consent while it is unknown, and ads without it are non-personalized`() {
        val start = start()
        // Declining consent on the first start.
        val form = choose(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(prefs.adsConsentGiven)
        start.findViewById<View>(R.id.bStudy).performClick()
        next<MainActivity>(start)
        // The menu's request, made after consent was declined, is logged with the non-personalized
        // flag.
        assertTrue(adLog().last(), adLog().last().endsWith("AdRequest(npa=true)"))

        // Consent is now answered, so a second start must not open a new form: the latest dialog
        // is still the first one.
        start()
        idle()
        assertSame(form, ShadowAlertDialog.getLatestAlertDialog())
        val shop = start.run { findViewById<View>(R.id.ib_shop).performClick(); next<ShopActivity>(this) }
        // The shop's consent button reopens the form, and accepting it stores the consent.
        shop.findViewById<View>(R.id.bConsent).performClick()
        choose(DialogInterface.BUTTON_POSITIVE)
        assertTrue(prefs.adsConsentGiven)
    }

    @Test
    fun `with ads on every screen requests its ads and the study list shows its ad row third, until ads are bought off`() {
        val start = start()
        assertTrue(adLog().any { it.startsWith("banner requested") })
        start.findViewById<View>(R.id.bStudy).performClick()
        val menu = next<MainActivity>(start)
        idle()
        val list = menu.findViewById<ListView>(R.id.lv_operations)
        val adapter = list.adapter as OperationsAdapter
        // Seven operations plus one ad row; with ads off the same list has 7 rows.
        assertEquals(8, adapter.count)
        // The ad row sits at position 2, so Multiplication moves down to 3 and Percent ends at 7.
        assertEquals(OperationsAdapter.VIEW_TYPE_NATIVE, adapter.getItemViewType(2))
        assertEquals(MathOperation.Multiplication, adapter.getItem(3))
        assertEquals(MathOperation.Percent, adapter.getItem(7))
        val adRow = row(list, 2)
        assertTrue(adRow.findViewsWithText("Placeholder ad"))
        // The placeholder ad carries no media, so its media view is hidden.
        assertEquals(View.GONE, adRow.findViewById<View>(R.id.media_view).visibility)

        val math = launch<MathActivity>(Intent(app, MathActivity::class.java).putExtra("math_operation", "Division"))
        idle()
        assertEquals(View.VISIBLE, math.findViewById<View>(R.id.nativeAd).visibility)
        math.findViewById<View>(R.id.b_menu).performClick()
        // Leaving the math screen through its menu button shows the interstitial of the default ad
        // unit.
        assertTrue(adLog().contains("interstitial shown: ${app.getString(R.string.admob_inter_id)}"))

        // With no_ads owned, the purchase flow launched by the shop's button ends with the product
        // bought.
        BillingClient.ownedForTest += BillingViewModel.SKU_NO_ADS
        menu.findViewById<View>(R.id.ib_shop).performClick()
        next<ShopActivity>(menu).findViewById<View>(R.id.b_buy_turn_off_ads).performClick()
        idle()
        // The same adapter drops its ad row without the menu being reopened.
        assertEquals(OperationsAdapter.VIEW_TYPE_ITEM, adapter.getItemViewType(2))
        assertEquals(MathOperation.Percent, adapter.getItem(adapter.count - 1))
    }

    @Test
    fun `with ads off no screen requests an ad`() {
        // Set before any screen starts, so no screen ever builds an ad.
        prefs.areAdsOff = true
        val start = start()
        start.findViewById<View>(R.id.bStudy).performClick()
        val menu = next<MainActivity>(start)
        val math = launch<MathActivity>(Intent(app, MathActivity::class.java).putExtra("math_operation", "Division"))
        math.findViewById<View>(R.id.b_menu).performClick()
        idle()

        // Not even a banner request may be logged.
        assertEquals(listOf<String>(), adLog())
        assertEquals(View.GONE, start.findViewById<View>(R.id.adBanner).visibility)
        assertEquals(7, menu.findViewById<ListView>(R.id.lv_operations).adapter.count)
        assertEquals(View.GONE, math.findViewById<View>(R.id.nativeAd).visibility)
    }

    /**
     * True when any view showing the text is a TextView.
     */
    private fun View.findViewsWithText(text: String) =
        ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.any { it is TextView }
}
