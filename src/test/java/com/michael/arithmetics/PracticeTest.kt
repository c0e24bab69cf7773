/*
 * Tests the practice screen. It gives sets of twelve problems, marks each answer, ends with a pass
 * or fail screen depending on the mistakes made, and raises the stored progress on a pass. The
 * answer buttons are judged by AppTest's holds, which checks the arithmetic of the problem text
 * itself. The screen's own answer is read by reflection only where several answers fit.
 */
package com.michael.arithmetics

import android.content.Intent
import android.view.View
import com.michael.arithmetics.activities.ChooseDifficultyActivity
import com.michael.arithmetics.activities.MainActivity
import com.michael.arithmetics.activities.MathActivity
import com.michael.arithmetics.app.Difficulty
import com.michael.arithmetics.app.MathOperation
import com.michael.arithmetics.app.prefs
import kotlinx.android.synthetic.main.activity_math.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PracticeTest : AppTest() {

    /**
     * Opens the math screen directly with ads off and the difficulty already chosen, skipping the
     * menus.
     */
    private fun practice(operation: MathOperation, difficulty: Difficulty = Difficulty.Easy): MathActivity {
        prefs.areAdsOff = true
        prefs.setSelectedDifficulty(operation, difficulty)
        return launch(Intent(app, MathActivity::class.java).putExtra("math_operation", operation.name))
    }

    /**
     * Each answer button's mark image shares its index in the list.
     */
    private fun MathActivity.mark(button: View) = listOf(ivVar0, ivVar1, ivVar2, ivVar3)[answerButtons().indexOf(button)]

    @Test
    fun `twelve problems with three mistakes pass and raise the progress`() {
        prefs.areAdsOff = true
        // The full path: start, study, first operation (Addition), difficulty screen, start.
        val start = start()
        start.findViewById<View>(R.id.bStudy).performClick()
        val menu = next<MainActivity>(start)
        tap(menu.findViewById(R.id.lv_operations), 0)
        val difficulties = next<ChooseDifficultyActivity>(menu)
        difficulties.findViewById<View>(R.id.bStart).performClick()
        val math = next<MathActivity>(difficulties)

        val wrong = math.wrongButton()
        // The same wrong button clicked three times counts three mistakes, as the result screen
        // shows below.
        repeat(3) { wrong.performClick() }
        assertEquals(R.drawable.wrong, resId(math.mark(wrong)))
        // The button is raised above the others, so the mark needs a higher z to stay visible.
        assertTrue("the mark draws above its raised button", math.mark(wrong).z > wrong.z)
        val right = math.rightButton()
        right.performClick()
        assertEquals(R.drawable.correctly, resId(math.mark(right)))
        // The first dot fills once the first problem is solved.
        assertEquals(R.drawable.point_1, resId(math.ivDot0))
        idle(1)
        // One solved plus eleven more makes the twelve of a set.
        repeat(11) { math.solve() }

        assertEquals(View.VISIBLE, math.result_screen.visibility)
        assertEquals(R.drawable.result_success, resId(math.ivResult))
        assertEquals("3", math.tvSuccessMistakesNum.text.toString())
        // A pass with 3 mistakes raises Addition Easy from 0 to 1.
        assertEquals(1, prefs.getDifficultyProgress(MathOperation.Addition, Difficulty.Easy))

        math.b_continue.performClick()
        assertEquals(View.GONE, math.result_screen.visibility)
        // Continue starts a new set with the dots emptied.
        assertEquals(R.drawable.point_0, resId(math.ivDot0))
        math.b_menu.performClick()
        assertTrue(math.isFinishing)
    }

    @Test
    fun `four mistakes fail and leave the progress`() {
        val math = practice(MathOperation.Subtraction)
        val wrong = math.wrongButton()
        // Four mistakes, then all twelve solved: the set still fails.
        repeat(4) { wrong.performClick() }
        repeat(12) { math.solve() }

        assertEquals(R.drawable.result_failure, resId(math.ivResult))
        assertEquals("4", math.tvFailureMistakesNum.text.toString())
        assertEquals(0, prefs.getDifficultyProgress(MathOperation.Subtraction, Difficulty.Easy))
    }

    @Test
    fun `every operation and difficulty asks true problems with four distinct answers`() {
        // Mixed is left out; every other operation is tried at every difficulty.
        for (operation in MathOperation.values().filter { it != MathOperation.Mixed }) {
            for (difficulty in Difficulty.values()) {
                // Each difficulty is given progress 5 before its screen opens.
                prefs.setDifficultyProgress(operation, difficulty, 5)
                val math = practice(operation, difficulty)
                repeat(12) {
                    val values = math.answerButtons().map { it.value() }
                    assertEquals("$operation $difficulty $values", 4, values.toSet().size)
                    val right = math.rightButton()
                    right.performClick()
                    // The message carries the problem text so a failure shows which problem was
                    // wrong.
                    assertEquals("$operation $difficulty ${math.tv_problem.text}", R.drawable.correctly, resId(math.mark(right)))
                    idle(1)
                }
            }
        }
    }

    @Test
    fun `any answer is right where every answer makes the problem true`() {
        // Problems every answer solves: a factor of 0 times "?" gives 0, and "?" to the power 0
        // gives 1. The exponent is a superscript span, so the plain text reads "?0 = 1".
        val anyAnswer = mapOf(
            MathOperation.Multiplication to Regex("(\\? \\* 0|0 \\* \\?) = 0"),
            MathOperation.Power to Regex("\\?0 = 1"))
        for ((operation, problem) in anyAnswer) {
            prefs.setDifficultyProgress(operation, Difficulty.Easy, 5)
            val math = practice(operation)
            var found = false
            // Problems come at random, so up to 600 are tried. A finished set's result screen is
            // dismissed to keep going.
            for (i in 1..600) {
                val text = math.tv_problem.text.toString().removePrefix("\u200e")
                // correctAnswer is private, so it is read by reflection. Only problems with a
                // nonzero stored answer are used.
                val answer = MathActivity::class.java.getDeclaredField("correctAnswer").apply { isAccessible = true }.getInt(math)
                if (problem.matches(text) && answer != 0) {
                    val other = math.answerButtons().first { it.value() != answer }
                    other.performClick()
                    // A button other than the stored answer must still be marked correct.
                    assertEquals(text, R.drawable.correctly, resId(math.mark(other)))
                    found = true
                    break
                }
                math.solve()
                if (math.result_screen.visibility == View.VISIBLE) math.b_continue.performClick()
            }
            assertTrue("no $operation problem like $problem came up", found)
        }
    }
}
