/*
 * Robolectric test of the tricks screen, opened from the start screen's ib_cross_ads button.
 * Paging wraps both ways over tricks 1 to 11, and each page sets a picture, a title and a position
 * marker. Leaving the screen twice shows the math tricks interstitial once.
 */
package com.michael.arithmetics

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.michael.arithmetics.activities.MathTricksActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TricksTest : AppTest() {

    private fun openTricks(): MathTricksActivity {
        val start = start()
        start.findViewById<View>(R.id.ib_cross_ads).performClick()
        return next<MathTricksActivity>(start).also { idle() }
    }

    private fun MathTricksActivity.shows(trick: Int, title: Int, position: Int) {
        assertEquals(trick, resId(findViewById<ImageView>(R.id.ivTrick)))
        assertEquals(getString(title), findViewById<TextView>(R.id.tvTrick).text.toString())
        assertEquals(position, resId(findViewById<ImageView>(R.id.ivTrickPosition)))
    }

    @Test
    fun `tricks page both ways around and every second leave shows an interstitial`() {
        val tricks = openTricks()
        tricks.shows(R.drawable.trick_1, R.string.trick_1, R.drawable.trick_point1)
        tricks.findViewById<View>(R.id.ibPrevTrick).performClick()
        // Going back from trick 1 wraps to trick 11, and two steps forward pass trick 1 to reach
        // trick 2.
        tricks.shows(R.drawable.trick_11, R.string.trick_11, R.drawable.trick_point11)
        tricks.findViewById<View>(R.id.ibNextTrick).performClick()
        tricks.findViewById<View>(R.id.ibNextTrick).performClick()
        tricks.shows(R.drawable.trick_2, R.string.trick_2, R.drawable.trick_point2)

        tricks.findViewById<View>(R.id.ibBack).performClick()
        assertTrue(tricks.isFinishing)
        val shown = "interstitial shown: ${app.getString(R.string.admob_math_tricks_inter_id)}"
        // The first leave, by ibBack, logs no show; the second, by the back key on a freshly
        // opened screen, logs one.
        assertEquals(0, adLog().count { it == shown })
        openTricks().onBackPressed()
        assertEquals(1, adLog().count { it == shown })
    }
}
