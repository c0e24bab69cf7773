/*
 * Tests the study menu and the difficulty screen. The menu lists the operations with their
 * progress and opens each operation's difficulty list. On that list, only unlocked difficulties
 * can be selected, a selection is saved, and the start button opens the math screen. Ads are
 * turned off first, so the menu list holds operation rows only.
 */
package com.michael.arithmetics

import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.michael.arithmetics.activities.ChooseDifficultyActivity
import com.michael.arithmetics.activities.MainActivity
import com.michael.arithmetics.activities.MathActivity
import com.michael.arithmetics.activities.ShopActivity
import com.michael.arithmetics.adapters.DifficultyAdapter
import com.michael.arithmetics.app.Difficulty
import com.michael.arithmetics.app.MathOperation
import com.michael.arithmetics.app.prefs
import kotlinx.android.synthetic.main.activity_choose_difficulty.*
import kotlinx.android.synthetic.main.activity_start.bStudy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StudyTest : AppTest() {

    private fun openMenu(): MainActivity {
        // With ads off the list has no ad row, so positions map straight to operations.
        prefs.areAdsOff = true
        val start = start()
        start.bStudy.performClick()
        return next(start)
    }

    @Test
    fun `the study menu lists the operations with their progress and opens their difficulties`() {
        prefs.setDifficultyProgress(MathOperation.Multiplication, Difficulty.Easy, 10)
        prefs.setDifficultyProgress(MathOperation.Multiplication, Difficulty.Medium, 5)
        val menu = openMenu()
        val list = menu.findViewById<ListView>(R.id.lv_operations)

        assertEquals(7, list.adapter.count)
        // Row 2 is Multiplication.
        val multiplication = row(list, 2)
        assertEquals("Multiplication", multiplication.findViewById<TextView>(R.id.tv_operation_name).text.toString())
        // 10 on Easy plus 5 on Medium, out of 10 for each of the three difficulties.
        assertEquals("Progress: 15 / 30", multiplication.findViewById<TextView>(R.id.tv_operation_progress).text.toString())
        assertEquals(R.drawable.bar5, resId(multiplication.findViewById(R.id.iv_operation_progress)))
        // A capped total of 15 lights the first crown only.
        assertEquals(R.drawable.crown1active, resId(menu.findViewById(R.id.ivCrown1)))
        assertEquals(R.drawable.crown2inactive, resId(menu.findViewById(R.id.ivCrown2)))

        // Row 3 opens the difficulty screen for Division.
        tap(list, 3)
        val difficulties = next<ChooseDifficultyActivity>(menu)
        assertEquals("Division", difficulties.intent.getStringExtra("math_operation"))

        menu.findViewById<View>(R.id.ib_shop).performClick()
        next<ShopActivity>(menu)
        // Back closes the menu itself.
        menu.findViewById<View>(R.id.ibBack).performClick()
        assertTrue(menu.isFinishing)
    }

    @Test
    fun `an unlocked difficulty tapped is selected and saved, a locked one is ignored`() {
        // Easy at 10 unlocks Medium and selects it.
        prefs.setDifficultyProgress(MathOperation.Addition, Difficulty.Easy, 10)
        val menu = openMenu()
        tap(menu.findViewById(R.id.lv_operations), 0)
        val screen = next<ChooseDifficultyActivity>(menu)
        val list = screen.lvDifficulty
        assertEquals(Difficulty.Medium, (list.adapter as DifficultyAdapter).selectedDifficulty)

        // Tapping the locked Hard row leaves Medium selected.
        tap(list, 2)
        assertEquals(Difficulty.Medium, prefs.getSelectedDifficulty(MathOperation.Addition))
        val hard = row(list, 2)
        // A locked row shows the lock, the closed shield and the closed background.
        assertEquals(View.VISIBLE, hard.findViewById<View>(R.id.iv_lock).visibility)
        assertEquals(R.drawable.shield3close, resId(hard.findViewById(R.id.iv_difficulty_icon)))
        assertEquals(R.drawable.blockclose, shadowOf(hard.background).createdFromResId)

        // Tapping the unlocked Easy row selects and saves it.
        tap(list, 0)
        assertEquals(Difficulty.Easy, prefs.getSelectedDifficulty(MathOperation.Addition))
        // Idles so the list redraws: Easy shows as active, and Medium as open but not selected.
        idle()
        assertEquals(R.drawable.blockactive, shadowOf(list.getChildAt(0).background).createdFromResId)
        assertEquals(R.drawable.blockopen, shadowOf(list.getChildAt(1).background).createdFromResId)
        assertEquals("10 / 10", list.getChildAt(0).findViewById<TextView>(R.id.tv_difficulty_progress).text.toString())

        // Start opens the math screen for the chosen operation and closes the difficulty screen.
        screen.bStart.performClick()
        assertEquals("Addition", next<MathActivity>(screen).intent.getStringExtra("math_operation"))
        assertTrue(screen.isFinishing)
    }
}
