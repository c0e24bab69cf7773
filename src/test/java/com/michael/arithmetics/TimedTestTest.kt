/*
 * Robolectric tests of the timed test. The setup screen, opened by the start screen's bTest
 * button, picks operations and a difficulty, counts down on its start button, then starts
 * MathActivity with both as string extras; an empty choice only warns. MathActivity nets right
 * answers against wrong ones on a clock and stores the best per difficulty for the start screen to
 * show.
 */
package com.michael.arithmetics

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.GridView
import com.michael.arithmetics.activities.ChooseTestOperationsActivity
import com.michael.arithmetics.activities.MathActivity
import com.michael.arithmetics.app.Difficulty
import com.michael.arithmetics.app.MathOperation
import com.michael.arithmetics.app.prefs
import kotlinx.android.synthetic.main.activity_choose_test_operations.*
import kotlinx.android.synthetic.main.activity_math.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class TimedTestTest : AppTest() {

    private fun openSetup(): ChooseTestOperationsActivity {
        prefs.areAdsOff = true
        val start = start()
        start.findViewById<View>(R.id.bTest).performClick()
        return next(start)
    }

    private fun icon(grid: GridView, position: Int) = resId(row(grid, position).findViewById(R.id.ivOperation))

    @Test
    fun `the chosen operations and difficulty start the test after a countdown`() {
        val setup = openSetup()
        val grid = setup.gvOperations
        // There are seven operations. Icon suffix 2 marks a chosen operation and 1 an unchosen
        // one, as the taps below show, so Addition starts chosen, Power does not, and Hard is the
        // marked difficulty.
        assertEquals(7, grid.adapter.count)
        assertEquals(R.drawable.plus2, icon(grid, 0))
        assertEquals(R.drawable.exponentiation1, icon(grid, 4))
        assertEquals(R.drawable.correctly, resId(setup.ibHard))

        // Each tap toggles an operation: position 4 turns Power on and position 0 turns Addition
        // off.
        tap(grid, 4)
        tap(grid, 0)
        assertTrue(prefs.isTestOperationSelected(MathOperation.Power))
        assertFalse(prefs.isTestOperationSelected(MathOperation.Addition))
        assertEquals(R.drawable.exponentiation2, icon(grid, 4))
        setup.ibEasy.performClick()
        assertEquals(R.drawable.correctly, resId(setup.ibEasy))
        // Choosing Easy moves the mark, leaving Hard without a bitmap.
        assertNull((setup.ibHard.drawable as? BitmapDrawable)?.bitmap)

        setup.bStart.performClick()
        // The countdown reads 3 at once and 0 after idle(3); one more idle(1) is needed before the
        // next activity starts.
        assertEquals("3", setup.bStart.text.toString())
        idle(3)
        assertEquals("0", setup.bStart.text.toString())
        idle(1)
        val intent = shadowOf(setup).nextStartedActivity
        // The second test shows that positions 0 to 3 start chosen, so four operations remain
        // chosen here and the extra is Mixed rather than Power.
        assertEquals(MathOperation.Mixed.name, intent.getStringExtra("math_operation"))
        assertEquals(Difficulty.Easy.name, intent.getStringExtra("difficulty"))
        assertTrue(setup.isFinishing)
    }

    @Test
    fun `start with no operation selected says so and stays`() {
        val setup = openSetup()
        (0..3).forEach { tap(setup.gvOperations, it) }

        setup.bStart.performClick()
        idle(5)

        assertEquals(app.getString(R.string.no_operation_seleted), ShadowToast.getTextOfLatestToast())
        assertTrue(setup.bStart.isEnabled)
        assertNull(shadowOf(setup).nextStartedActivity)
    }

    @Test
    fun `the timed test counts right answers less wrong ones and keeps the best`() {
        prefs.areAdsOff = true
        val test = launch<MathActivity>(Intent(app, MathActivity::class.java)
            .putExtra("math_operation", MathOperation.Mixed.name).putExtra("difficulty", Difficulty.Medium.name))
        assertEquals(View.VISIBLE, test.timerContainer.visibility)

        // A wrong answer at a count of 0 leaves 0; then three right answers and one wrong give 3 -
        // 1 = 2.
        test.wrongButton().performClick()
        assertEquals("0", test.tvTestCount.text.toString())
        repeat(3) { test.rightButton().performClick() }
        test.wrongButton().performClick()
        assertEquals("2", test.tvTestCount.text.toString())
        // The clock reads 20 after idle(10), so it counts down from 30; idle(21) more passes its
        // end and brings up the result screen.
        idle(10)
        assertEquals("20", test.tvTimer.text.toString())

        idle(21)
        assertEquals(View.VISIBLE, test.result_screen.visibility)
        assertEquals("2", test.tvTestSolvedNum.text.toString())
        assertEquals(2, prefs.getTestBest(Difficulty.Medium))
        assertEquals("Best: 2", start().findViewById<android.widget.TextView>(R.id.tvBestMedium).text.toString())
    }
}
