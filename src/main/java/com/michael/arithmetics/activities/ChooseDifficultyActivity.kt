/*
 * Lists the difficulties for one math operation, which comes from the EK_MATH_OPERATION intent
 * extra and falls back to Addition when the extra is absent. Tapping a row that prefs report as
 * unlocked stores it as the selected difficulty and tells the adapter to mark it; taps on locked
 * rows do nothing, not even the click sound. Start opens MathActivity with only the operation name
 * and finishes this screen.
 */
package com.michael.arithmetics.activities

import android.os.Bundle
import com.michael.arithmetics.R
import com.michael.arithmetics.adapters.DifficultyAdapter
import com.michael.arithmetics.app.EK_MATH_OPERATION
import com.michael.arithmetics.app.MathOperation
import com.michael.arithmetics.app.prefs
import com.michael.arithmetics.utils.click
import kotlinx.android.synthetic.main.activity_choose_difficulty.*
import org.jetbrains.anko.startActivity

class ChooseDifficultyActivity : BannerActivity() {

    private val operation: MathOperation by lazy {
        val arg = intent.getStringExtra(EK_MATH_OPERATION) ?: MathOperation.Addition.name
        // valueOf throws IllegalArgumentException if the extra holds a string that names no
        // MathOperation constant.
        MathOperation.valueOf(arg)
    }

    private val difficultyAdapter by lazy {
        DifficultyAdapter(this, operation)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lvDifficulty.adapter = difficultyAdapter

        lvDifficulty.setOnItemClickListener { _, _, position, _ ->
            val item = difficultyAdapter.getItem(position)
            // The selection is written to prefs before the adapter, so the stored choice and the
            // marked row match.
            if (prefs.isDifficultyUnlocked(operation, item)) {
                click()
                prefs.setSelectedDifficulty(operation, item)
                difficultyAdapter.selectedDifficulty = item
            }
        }

        bStart.setOnClickListener {
            click()

            startActivity<MathActivity>(EK_MATH_OPERATION to operation.name)
            finish()
        }

        ibBack.setOnClickListener {
            click()
            onBackPressed()
        }
    }

    /**
     * The setter is empty; the layout is fixed for this screen.
     */
    override var layoutId: Int
        get() = R.layout.activity_choose_difficulty
        set(value) {}

}
