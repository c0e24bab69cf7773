/*
 * Lets the user choose which operations go into a mixed test and a difficulty, then counts down
 * before launching it. Operation choices are toggled straight into prefs, while the difficulty
 * lives only in selectedDifficulty and starts as Hard. Start requires at least one selected
 * operation, then a Handler ticks once a second from START_DELAY; when the count drops below zero
 * MathActivity opens with Mixed and the chosen difficulty. isTimerOn blocks operation toggles and
 * makes onPause and onResume stop and restart the countdown.
 */
package com.michael.arithmetics.activities

import android.os.Bundle
import android.os.Handler
import android.widget.Toast
import com.michael.arithmetics.R
import com.michael.arithmetics.adapters.TestOperationsAdapter
import com.michael.arithmetics.app.Difficulty
import com.michael.arithmetics.app.EK_DIFFICULTY
import com.michael.arithmetics.app.EK_MATH_OPERATION
import com.michael.arithmetics.app.MathOperation
import com.michael.arithmetics.app.prefs
import com.michael.arithmetics.app.typefaceTools
import com.michael.arithmetics.utils.click
import kotlinx.android.synthetic.main.activity_choose_test_operations.*
import org.jetbrains.anko.startActivity

class ChooseTestOperationsActivity : BannerActivity() {

    private val testOperationsAdapter by lazy { TestOperationsAdapter(this) }

    private val handler by lazy { Handler() }
    /**
     * Kept in one field so removeCallbacks in onPause cancels exactly the tick that is pending.
     */
    private val updateTimerRunnable = Runnable { updateTimer() }

    private var isTimerOn: Boolean = false
    /**
     * Never reset, so a countdown resumed after a pause continues from the seconds that were left.
     */
    private var secondsLeft: Int = START_DELAY
    private var selectedDifficulty: Difficulty = Difficulty.Hard

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        gvOperations.adapter = testOperationsAdapter

        gvOperations.setOnItemClickListener { _, _, position, _ ->
            if (isTimerOn) {
                return@setOnItemClickListener
            }
            click()

            val item = testOperationsAdapter.getItem(position)
            val isSelected = prefs.isTestOperationSelected(item)
            // Toggles the stored flag; notifyDataSetChanged then redraws the grid to show the new
            // state.
            prefs.setTestOperationSelected(item, !isSelected)
            testOperationsAdapter.notifyDataSetChanged()
        }

        ibBack.setOnClickListener {
            click()
            onBackPressed()
        }

        bStart.setOnClickListener {
            click()

            val haveSelectedOperations = MathOperation.values().any { prefs.isTestOperationSelected(it) }
            if (!haveSelectedOperations) {
                val toast = Toast.makeText(this, R.string.no_operation_seleted, Toast.LENGTH_SHORT)
                toast.show()
                return@setOnClickListener
            }

            // Disabling the button stops a second tap from posting another chain of ticks
            // alongside the first.
            bStart.isEnabled = false
            isTimerOn = true

            startTimer()
        }

        ibEasy.setOnClickListener {
            click()
            updateDifficulty(Difficulty.Easy)
        }
        ibMedium.setOnClickListener {
            click()
            updateDifficulty(Difficulty.Medium)
        }
        ibHard.setOnClickListener {
            click()
            updateDifficulty(Difficulty.Hard)
        }
        // Marks Hard at start to match the field default; the difficulty buttons stay active
        // during the countdown.
        updateDifficulty(Difficulty.Hard)

        typefaceTools.setAllTextViewsTypeFace(window.decorView)
    }

    override fun onPause() {
        if (isTimerOn) {
            handler.removeCallbacks(updateTimerRunnable)
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Reposts a tick without touching secondsLeft; for example, paused while showing 2, the
        // button shows 2 again and the countdown carries on.
        if (isTimerOn) {
            startTimer()
        }
    }

    override var layoutId: Int
        get() = R.layout.activity_choose_test_operations
        set(value) {}

    /**
     * Records the choice and shows the check image on its own button only, clearing the other two.
     */
    private fun updateDifficulty(difficulty: Difficulty) {
        selectedDifficulty = difficulty
        when (difficulty) {
            Difficulty.Easy -> {
                ibEasy.setImageResource(R.drawable.correctly)
                ibMedium.setImageBitmap(null)
                ibHard.setImageBitmap(null)
            }
            Difficulty.Medium -> {
                ibEasy.setImageBitmap(null)
                ibMedium.setImageResource(R.drawable.correctly)
                ibHard.setImageBitmap(null)
            }
            Difficulty.Hard -> {
                ibEasy.setImageBitmap(null)
                ibMedium.setImageBitmap(null)
                ibHard.setImageResource(R.drawable.correctly)
            }
        }
    }

    private fun startTimer() {
        bStart.setBackgroundResource(R.drawable.button321)
        // Shows the current count at once; the first decrement comes one TIMER_TICK later.
        bStart.text = "$secondsLeft"
        handler.postDelayed(updateTimerRunnable, TIMER_TICK)
    }

    private fun updateTimer() {
        // With START_DELAY of 3 the button shows 3, 2, 1 and 0, about a second each, and the tick
        // that would reach -1 launches the test, roughly four seconds after Start.
        secondsLeft--
        if (secondsLeft < 0) {
            startTestActivity()
        } else {
            bStart.text = "$secondsLeft"
            handler.postDelayed(updateTimerRunnable, TIMER_TICK)
        }
    }

    fun startTestActivity() {
        startActivity<MathActivity>(
                EK_MATH_OPERATION to MathOperation.Mixed.name,
                EK_DIFFICULTY to selectedDifficulty.name)
        // Finishing removes this screen, so leaving the test does not return to the countdown.
        finish()
    }

    companion object {
        /**
         * Milliseconds between countdown steps.
         */
        private const val TIMER_TICK: Long = 1000L
        private const val START_DELAY: Int = 3
    }
}
