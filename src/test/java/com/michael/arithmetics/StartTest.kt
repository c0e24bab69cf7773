/*
 * Tests the start screen and the app start. They check the crown images for the crown level, the
 * best test score per difficulty, the fonts applied to text views, and the one-time move of the
 * old per-operation counters into progress per difficulty. The move only runs once, so a second
 * app start must leave it as it was.
 */
package com.michael.arithmetics

import android.graphics.Typeface
import android.widget.FrameLayout
import android.widget.TextView
import com.michael.arithmetics.app.Difficulty
import com.michael.arithmetics.app.MathOperation
import com.michael.arithmetics.app.Prefs
import com.michael.arithmetics.app.prefs
import com.michael.arithmetics.app.typefaceTools
import kotlinx.android.synthetic.main.activity_start.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {

    @Test
    fun `start shows the crowns of the crown level and the best test scores`() {
        prefs.areAdsOff = true
        // The first three operations at 10 on Easy give a capped total of 30.
        MathOperation.values().take(3).forEach { prefs.setDifficultyProgress(it, Difficulty.Easy, 10) }
        prefs.setTestBest(Difficulty.Medium, 7)

        val start = start()

        assertEquals(R.drawable.crown2big, resId(start.ivBigCrown))
        assertEquals(R.drawable.crown2active, resId(start.ivCrown2))
        assertEquals(R.drawable.crown3inactive, resId(start.ivCrown3))
        // No Easy test was played, so its best shows 0.
        assertEquals("Best: 0", start.tvBestEasy.text.toString())
        assertEquals("Best: 7", start.tvBestMedium.text.toString())
    }

    @Test
    fun `the app's fonts go to every text, and bold text keeps a bold face`() {
        val start = start()
        // A bold TextView outside any layout, to check that setAllTextViewsTypeFace walks child
        // views and keeps the bold style.
        val bold = TextView(start).apply { setTypeface(typeface, Typeface.BOLD) }
        typefaceTools.setAllTextViewsTypeFace(FrameLayout(start).apply { addView(bold) })

        assertEquals("fonts/helveticaneue.ttf", shadowOf(start.tvBestEasy.typeface).fontDescription.familyName)
        assertEquals("fonts/helveticaneue_bold.ttf", shadowOf(bold.typeface).fontDescription.familyName)
    }

    @Test
    fun `the first start moves the old counters into per-difficulty progress, once`() {
        // Clears the flag so the next onCreate runs the move.
        prefs.updateV22Done = false
        // The additions counter is spread over Addition's difficulties, filling each up to 10: 14
        // gives 10, 4, 0. Powers 25 gives 10, 10, 5.
        prefs.additions = 14
        prefs.powers = 25
        prefs.percents = 3
        prefs.testBest = 9

        app.onCreate()
        // After the first move, a changed counter and a second onCreate must change nothing.
        prefs.additions = 30
        app.onCreate()

        // A new Prefs reads what was stored, not what the cached one holds.
        val moved = Prefs(app)
        assertEquals(listOf(10, 4, 0), Difficulty.values().map { moved.getDifficultyProgress(MathOperation.Addition, it) })
        assertEquals(listOf(10, 10, 5), Difficulty.values().map { moved.getDifficultyProgress(MathOperation.Power, it) })
        assertEquals(3, moved.getDifficultyProgress(MathOperation.Percent, Difficulty.Easy))
        assertEquals(9, moved.getTestBest(Difficulty.Hard))
    }
}
