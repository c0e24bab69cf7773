/*
 * Tests Prefs directly, with no screen started. The cases cover unlocking and selecting a harder
 * difficulty, the crown level computed from capped progress, keeping the best test score, and what
 * a progress reset clears and what it keeps.
 */
package com.michael.arithmetics

import com.michael.arithmetics.app.Difficulty.Easy
import com.michael.arithmetics.app.Difficulty.Hard
import com.michael.arithmetics.app.Difficulty.Medium
import com.michael.arithmetics.app.MathOperation.Addition
import com.michael.arithmetics.app.MathOperation.Division
import com.michael.arithmetics.app.prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PrefsTest : AppTest() {

    @Test
    fun `ten on medium unlocks and selects hard, less unlocks nothing`() {
        // Progress 9 on Medium leaves Hard locked and the selection unchanged.
        prefs.setDifficultyProgress(Division, Medium, 9)
        assertFalse(prefs.isDifficultyUnlocked(Division, Hard))
        assertEquals(Easy, prefs.getSelectedDifficulty(Division))

        prefs.setDifficultyProgress(Division, Medium, 10)
        // At 10, Hard is unlocked and selected for Division only.
        assertTrue(prefs.isDifficultyUnlocked(Division, Hard))
        assertFalse(prefs.isDifficultyUnlocked(Addition, Hard))
        assertEquals(Hard, prefs.getSelectedDifficulty(Division))
    }

    @Test
    fun `the crown level counts each progress up to ten`() {
        // Each progress counts at most 10, so 15 counts as 10 and the sum is 10 + 10 + 5 = 25.
        prefs.setDifficultyProgress(Addition, Easy, 15)
        prefs.setDifficultyProgress(Addition, Medium, 10)
        prefs.setDifficultyProgress(Addition, Hard, 5)
        assertEquals(0, prefs.crownLevel)
        // Five more makes 30, and the level rises from 0 to 1.
        prefs.setDifficultyProgress(Division, Easy, 5)
        assertEquals(1, prefs.crownLevel)
    }

    @Test
    fun `a test best keeps the highest score`() {
        prefs.setTestBest(Easy, 5)
        // A lower score never replaces the stored best.
        prefs.setTestBest(Easy, 3)
        assertEquals(5, prefs.getTestBest(Easy))
    }

    @Test
    fun `reset keeps the unlocked and selected difficulties and the old counters`() {
        prefs.setDifficultyProgress(Addition, Easy, 10)
        prefs.additions = 7
        // Reset zeroes the progress, but Medium stays unlocked and selected and the additions
        // counter keeps 7.
        prefs.resetProgress()

        assertEquals(0, prefs.getDifficultyProgress(Addition, Easy))
        assertTrue(prefs.isDifficultyUnlocked(Addition, Medium))
        assertEquals(Medium, prefs.getSelectedDifficulty(Addition))
        assertEquals(7, prefs.additions)
    }
}
