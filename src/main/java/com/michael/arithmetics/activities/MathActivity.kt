/*
 * Runs arithmetic drills: either a fixed-length exercise of one operation, or a timed Mixed test
 * that draws problems at random from the operations selected in prefs. onPostCreate calls
 * startExercise, which fills the operations queue. doProblem then builds each problem, sets
 * correctAnswer and fills the four variants through setVariants. Button taps go to variantCheck,
 * which scores the answer and advances through doNextMove, straight away in Mixed or after a delay
 * otherwise. One Handler on the UI thread drives the monkey cycle, the test timer and the test
 * end; onPause removes those callbacks and onResume posts them again. Finished exercises raise the
 * stored difficulty progress, and finished tests store a best score per difficulty.
 */
package com.michael.arithmetics.activities

import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.text.Spanned
import android.view.View
import android.widget.Button
import android.widget.ImageView

import androidx.core.text.HtmlCompat

import com.google.android.gms.ads.formats.MediaView
import com.michael.arithmetics.R
import com.michael.arithmetics.ads.NativeAdManager
import com.michael.arithmetics.ads.nativetemplates.TemplateView
import com.michael.arithmetics.app.Difficulty
import com.michael.arithmetics.app.EK_DIFFICULTY
import com.michael.arithmetics.app.EK_MATH_OPERATION
import com.michael.arithmetics.app.MISTAKES_THRESHOLD
import com.michael.arithmetics.app.MathOperation
import com.michael.arithmetics.app.PROBLEMS_PER_EXERCISE
import com.michael.arithmetics.app.PROBLEMS_PER_TEST
import com.michael.arithmetics.app.TEST_TIME_LIMIT_MS
import com.michael.arithmetics.app.prefs
import com.michael.arithmetics.app.typefaceTools
import com.michael.arithmetics.utils.click
import com.michael.arithmetics.utils.correct
import com.michael.arithmetics.utils.playLoseSound
import com.michael.arithmetics.utils.playWinSound
import com.michael.arithmetics.utils.wrong

import java.util.Random

import kotlin.math.abs
import kotlin.math.pow

import kotlinx.android.synthetic.main.activity_math.*

import pl.droidsonroids.gif.GifImageView

class MathActivity : AdsActivity() {

    /**
     * Delays are in milliseconds and are passed to handler.postDelayed.
     */
    companion object {
        const val TAG = "MathActivity"
        const val NEXT_MOVE_DELAY_MS = 1000L
        const val NEXT_MONKEY_DELAY_MS = 10000L
        const val TEST_TIME_UPDATE_DELAY_MS = 1000L
        /**
         * Pool of animation drawables; getMonkey picks one at random, so the same drawable can
         * come up twice in a row.
         */
        val monkeys = arrayOf(
            R.drawable.monkey_idle,
            R.drawable.monkey_l_2,
            R.drawable.monkey_r_2,
            R.drawable.monkey_scratch_2,
            R.drawable.monkey_shrug_2,
            R.drawable.monkey_twists_head
        )
    }

    /**
     * The layout is fixed, so the setter ignores any value it is given.
     */
    override var layoutId: Int
        get() = R.layout.activity_math
        set(value) {}

    private fun getMonkey(): Int {
        return monkeys[random.nextInt(monkeys.size)]
    }

    // Ad related
    private val nativeAdManager: NativeAdManager by lazy { NativeAdManager(this, nativeAdListener) }
    /**
     * Runs only from the listener's onNativeLoaded: it shows the template, fills it, then hides
     * its media_view so no media area is shown.
     */
    private fun populateNative() {
        findViewById<TemplateView>(R.id.nativeAd).visibility = View.VISIBLE
        nativeAdManager.populate(findViewById<TemplateView>(R.id.nativeAd))

        findViewById<MediaView>(R.id.media_view).visibility = View.GONE
    }
    /**
     * The template stays hidden from onCreate until one of these callbacks fires; a failed load
     * keeps it gone.
     */
    private val nativeAdListener = object : NativeAdManager.Callback {
        override fun onNativeLoaded() {
            populateNative()
        }

        override fun onNativeFailedToLoad() {
            findViewById<TemplateView>(R.id.nativeAd).visibility = View.GONE
        }
    }

    // End ad related

    private val operation: MathOperation by lazy {
        // The operation falls back to Addition in two cases: the extra is absent (elvis) or its
        // name matches no constant (valueOf throws IllegalArgumentException, caught below).
        try {
            val operationName = intent.getStringExtra(EK_MATH_OPERATION)
                ?: MathOperation.Addition.name
            MathOperation.valueOf(operationName)
        } catch (e: IllegalArgumentException) {
            MathOperation.Addition
        }
    }
    /**
     * Read only in Mixed mode, where startExercise copies it into difficulty; when the extra is
     * absent it defaults to Easy.
     */
    private val selectedDifficulty: Difficulty by lazy {
        val difficultyName = intent.getStringExtra(EK_DIFFICULTY)
            ?: Difficulty.Easy.name
        Difficulty.valueOf(difficultyName)
    }
    /**
     * Assigned only in startExercise, so any read before the first startExercise, including the
     * first access to difficultyProgress, would throw.
     */
    private lateinit var difficulty: Difficulty
    /**
     * Mixed always uses 10, so the "progress < 5" beginner branches never apply in tests.
     * Otherwise the value is read from prefs once and cached for the activity's life, so an
     * increment written in doNextMove takes effect only in a new activity.
     */
    private val difficultyProgress: Int by lazy {
        if (operation == MathOperation.Mixed) 10
        else prefs.getDifficultyProgress(operation, difficulty)
    }
    /**
     * Operations the user ticked for tests, in enum order; only the Mixed queue draws from it, and
     * it must be non-empty because startExercise calls random.nextInt on its size.
     */
    private val selectedOperations: List<MathOperation> by lazy {
        val ops = mutableListOf<MathOperation>()
        for (op in MathOperation.values()) {
            if (prefs.isTestOperationSelected(op)) {
                ops.add(op)
            }
        }
        ops
    }

    /**
     * Value of the hidden slot in the current problem; setVariants always puts it among the
     * choices and variantCheck looks for it.
     */
    private var correctAnswer = 0
    /**
     * Four distinct choices, shuffled; index k is the label of buttons[k] and the argument passed
     * by that button's listener.
     */
    private val variants = mutableListOf<Int>()
    /**
     * True when the shown values do not fix the hidden one, so every choice counts as correct;
     * startExercise and doNextMove reset it before each problem.
     */
    private var acceptAnyAnswer = false

    /**
     * Remaining test time in ms; updateTimer subtracts the uptime that has passed since
     * testTimeLastTick, and the value is kept across pause so onResume posts the finish with what
     * is left.
     */
    private var testTimeLeft = TEST_TIME_LIMIT_MS
    private var testTimeLastTick: Long = 0

    private val random = Random()
    /**
     * Queue for the current run, indexed by problemsShownCount; it holds PROBLEMS_PER_EXERCISE
     * copies of one operation or PROBLEMS_PER_TEST random picks.
     */
    private val operations = mutableListOf<MathOperation>()

    /**
     * Increased by doProblem, so after showing problem k it equals k and is the index of the next
     * queue entry.
     */
    private var problemsShownCount = 0
    /**
     * In exercises it lights the progress dots; in Mixed it is the score, lowered on each mistake
     * but never below 0.
     */
    private var problemsSolvedCount = 0
    private var mistakes = 0

    /**
     * The order must match variants and the indices 0..3 passed to variantCheck by the click
     * listeners.
     */
    private val buttons: List<Button> by lazy {
        listOf(b_var0, b_var1, b_var2, b_var3)
    }

    private val correctnessIndicatorImages: List<ImageView> by lazy {
        listOf(ivVar0, ivVar1, ivVar2, ivVar3)
    }

    /**
     * Twelve dots; setProgress lights one per solved problem and ignores counts above 12.
     */
    private val progressDots: Array<ImageView> by lazy {
        arrayOf(
            ivDot0,
            ivDot1,
            ivDot2,
            ivDot3,
            ivDot4,
            ivDot5,
            ivDot6,
            ivDot7,
            ivDot8,
            ivDot9,
            ivDot10,
            ivDot11
        )
    }

    /**
     * Created on the main thread, so every runnable below runs on the UI thread and shares the
     * activity's fields without locking.
     */
    private val handler = Handler()
    /**
     * Each runnable is kept in a field so removeCallbacks can match the same instance that was
     * posted.
     */
    private val updateTimerRunnable = Runnable {
        updateTimer()
    }

    private val nextMoveRunnable = Runnable {
        doNextMove()
    }

    private val nextMonkeyRunnable = Runnable {
        setNextMonkey()
    }

    private val finishTestRunnable = Runnable {
        finishTest()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Hidden until the ad manager reports a load; it stays hidden for users with ads off.
        findViewById<TemplateView>(R.id.nativeAd).visibility = View.GONE

        if (!prefs.areAdsOff) {
            // creating the manager starts loading the native ad
            nativeAdManager
        }

        // Each button passes its own index, which must agree with the order of buttons and
        // variants.
        b_var0.setOnClickListener {
            variantCheck(0)
        }

        b_var1.setOnClickListener {
            variantCheck(1)
        }

        b_var2.setOnClickListener {
            variantCheck(2)
        }

        b_var3.setOnClickListener {
            variantCheck(3)
        }

        // Shows the interstitial, then leaves the activity.
        b_menu.setOnClickListener {
            click()
            showInter()
            finish()
        }

        // Starts a fresh run of the same operation from the result screen.
        b_continue.setOnClickListener {
            click()
            startExercise()
            showInter()
        }

        // Runs after setContentView, so it reaches every TextView in the layout.
        typefaceTools.setAllTextViewsTypeFace(window.decorView)
    }

    /**
     * On first launch startExercise has already started the test timer; startTestTimer removes the
     * pending finish before posting it again, so only one stays queued.
     */
    override fun onResume() {
        super.onResume()

        if (operation == MathOperation.Mixed) {
            startTestTimer()
        } else {
            // Removing first stops two self-repeating monkey chains from running at once after
            // pause and resume.
            handler.removeCallbacks(nextMonkeyRunnable)
            handler.postDelayed(nextMonkeyRunnable, NEXT_MONKEY_DELAY_MS)
        }
    }

    /**
     * Runs once per creation, after onCreate, so resuming continues the current run instead of
     * starting a new one.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        startExercise()
    }

    /**
     * Posts the end of the test testTimeLeft ms from now and restarts the tick chain, measuring
     * from the current uptime.
     */
    private fun startTestTimer() {
        handler.removeCallbacks(finishTestRunnable)
        handler.postDelayed(finishTestRunnable, testTimeLeft)
        testTimeLastTick = SystemClock.uptimeMillis()
        updateTimer()
    }

    /**
     * Stops the monkey loop, the test end and the timer ticks; onResume starts them again.
     */
    override fun onPause() {
        super.onPause()

        handler.removeCallbacks(nextMonkeyRunnable)
        handler.removeCallbacks(finishTestRunnable)
        handler.removeCallbacks(updateTimerRunnable)
    }

    /**
     * Posts itself again, so the image changes every NEXT_MONKEY_DELAY_MS until onPause removes
     * the callback.
     */
    private fun setNextMonkey() {
        findViewById<GifImageView>(R.id.givMonkey).setImageResource(getMonkey())
        handler.postDelayed(nextMonkeyRunnable, NEXT_MONKEY_DELAY_MS)
    }

    /**
     * Lights only the newest dot; earlier dots stay lit from earlier calls, so it must run after
     * each increment. Example: solved 3 lights progressDots[2]. A count of 0 clears every dot.
     */
    private fun setProgress() {
        if (problemsSolvedCount == 0) {
            for (imageView in progressDots)
                imageView.setImageResource(R.drawable.point_0)
        } else if (problemsSolvedCount <= progressDots.size) {
            progressDots[problemsSolvedCount - 1].setImageResource(R.drawable.point_1)
        }
    }

    /**
     * Resets all per-run state and the view before building the queue, so it serves both the first
     * start and the Continue button.
     */
    private fun startExercise() {
        operations.clear()
        problemsShownCount = 0
        problemsSolvedCount = 0
        mistakes = 0
        acceptAnyAnswer = false
        result_screen.visibility = View.GONE
        resetView()

        // Tests take their difficulty from the intent and get a full time budget; exercises use
        // the difficulty saved for the operation.
        if (operation == MathOperation.Mixed) {
            difficulty = selectedDifficulty
            testTimeLeft = TEST_TIME_LIMIT_MS
            testTimeLastTick = SystemClock.uptimeMillis()

            progressContainer.visibility = View.GONE
            tvTestCount.visibility = View.VISIBLE
            tvTestCount.text = problemsSolvedCount.toString()

            timerContainer.visibility = View.VISIBLE
            givMonkey.visibility = View.GONE
            divider.visibility = View.GONE

            // Shows the countdown and posts the test end, which is now the only way a test
            // finishes.
            startTestTimer()
        } else {
            difficulty = prefs.getSelectedDifficulty(operation)

            progressContainer.visibility = View.VISIBLE
            tvTestCount.visibility = View.GONE
            givMonkey.visibility = View.VISIBLE
            divider.visibility = View.VISIBLE
            timerContainer.visibility = View.GONE
            setProgress()
        }

        // Each single operation fills the queue with PROBLEMS_PER_EXERCISE copies of itself.
        when (operation) {
            MathOperation.Addition -> {
                for (i in 1..PROBLEMS_PER_EXERCISE) {
                    operations.add(MathOperation.Addition)
                }
            }
            MathOperation.Subtraction -> {
                for (i in 1..PROBLEMS_PER_EXERCISE) {
                    operations.add(MathOperation.Subtraction)
                }
            }
            MathOperation.Multiplication -> {
                for (i in 1..PROBLEMS_PER_EXERCISE) {
                    operations.add(MathOperation.Multiplication)
                }
            }
            MathOperation.Division -> {
                for (i in 1..PROBLEMS_PER_EXERCISE) {
                    operations.add(MathOperation.Division)
                }
            }
            MathOperation.Power -> {
                for (i in 1..PROBLEMS_PER_EXERCISE) {
                    operations.add(MathOperation.Power)
                }
            }
            MathOperation.Sqrt -> {
                for (i in 1..PROBLEMS_PER_EXERCISE) {
                    operations.add(MathOperation.Sqrt)
                }
            }
            MathOperation.Percent -> {
                for (i in 1..PROBLEMS_PER_EXERCISE) {
                    operations.add(MathOperation.Percent)
                }
            }
            MathOperation.Mixed -> {
                // Each slot is an independent random pick, so operations may repeat or be left
                // out.
                for (i in 0 until PROBLEMS_PER_TEST) {
                    operations.add(selectedOperations[random.nextInt(selectedOperations.size)])
                }
            }
        }

        // doProblem raises problemsShownCount to 1, so doNextMove next reads operations[1].
        doProblem(operations[0])
    }

    /**
     * Counts the problem as shown, then sends it to its generator; Mixed is not a concrete
     * operation and cannot be generated.
     */
    private fun doProblem(operation: MathOperation) {
        problemsShownCount++
        when (operation) {
            MathOperation.Addition -> doAddition()
            MathOperation.Subtraction -> doSubtraction()
            MathOperation.Multiplication -> doMultiplication()
            MathOperation.Division -> doDivision()
            MathOperation.Power -> doPower()
            MathOperation.Sqrt -> doSqrt()
            MathOperation.Percent -> doPercent()
            MathOperation.Mixed -> throw IllegalArgumentException("Operation cannot be mixed")
        }
    }

    /**
     * Builds a + b = result, hides one of the three slots and stores its value as correctAnswer.
     * Easy before 5 recorded successes always hides the result. Example: a=3, b=7, index 0 gives
     * "? + 7 = 10" with answer 3.
     */
    private fun doAddition() {
        var toShow: MutableList<Int>
        var index: Int
        when (difficulty) {
            Difficulty.Easy -> {
                val a = random.nextInt(11)
                val b = random.nextInt(11)
                val result = a + b
                toShow = mutableListOf(a, b, result)
                if (difficultyProgress < 5)
                    index = 2
                else
                    index = random.nextInt(toShow.size)
                correctAnswer = toShow[index]
            }

            Difficulty.Medium -> {
                val a = random.nextInt(101)
                val b = random.nextInt(101)
                val result = a + b
                toShow = mutableListOf(a, b, result)
                index = random.nextInt(toShow.size)
                correctAnswer = toShow[index]
            }

            Difficulty.Hard -> {
                // Hard makes a fall in -100..100, so answers range from -100 to 200.
                val a = random.nextInt(201) - 100
                val b = random.nextInt(101)
                val result = a + b
                toShow = mutableListOf(a, b, result)
                index = random.nextInt(toShow.size)
                correctAnswer = toShow[index]
            }
        }
        var problem = when (index) {
            0 -> "\u200e? + ${toShow[1]} = ${toShow[2]}" // show as hidden a + b = c
            1 -> "\u200e${toShow[0]} + ? = ${toShow[2]}"
            else -> "\u200e${toShow[0]} + ${toShow[1]} = ?"
        }

        setProblem(problem)
        setVariants(MathOperation.Addition)
    }

    /**
     * Same slot-hiding scheme as addition; results can be negative even on Easy, e.g. a=2, b=9
     * gives 2 - 9 = -7.
     */
    private fun doSubtraction() {
        var toShow: MutableList<Int>
        var index: Int
        when (difficulty) {
            Difficulty.Easy -> {
                val a = random.nextInt(11)
                val b = random.nextInt(11)
                val result = a - b
                toShow = mutableListOf(a, b, result)
                if (difficultyProgress < 5)
                    index = 2
                else
                    index = random.nextInt(toShow.size)
                correctAnswer = toShow[index]
            }

            Difficulty.Medium -> {
                val a = random.nextInt(101)
                val b = random.nextInt(101)
                val result = a - b
                toShow = mutableListOf(a, b, result)
                index = random.nextInt(toShow.size)
                correctAnswer = toShow[index]
            }

            Difficulty.Hard -> {
                val a = random.nextInt(201) - 100
                val b = random.nextInt(101)
                val result = a - b
                toShow = mutableListOf(a, b, result)
                index = random.nextInt(toShow.size)
                correctAnswer = toShow[index]
            }
        }
        var problem  = when (index) {
            0 -> "\u200e? - ${toShow[1]} = ${toShow[2]}" // show as hidden a - b = c
            1 -> "\u200e${toShow[0]} - ? = ${toShow[2]}"
            else -> "\u200e${toShow[0]} - ${toShow[1]} = ?"
        }
        setProblem(problem)
        setVariants(MathOperation.Subtraction)
    }

    /**
     * Operands reach 0 only on Easy; Medium draws from 2..17 and Hard from 2..25.
     */
    private fun doMultiplication() {
        var a: Int
        var b: Int
        when (difficulty) {
            Difficulty.Easy -> {
                a = random.nextInt(11)
                b = random.nextInt(11)
            }

            Difficulty.Medium -> {
                a = random.nextInt(16) + 2
                b = random.nextInt(16) + 2
            }

            Difficulty.Hard -> {
                a = random.nextInt(24) + 2
                b = random.nextInt(24) + 2
            }
        }

        val result = a * b
        val toShow = mutableListOf(a, b, result)
        val index = random.nextInt(toShow.size)
        correctAnswer = toShow[index]

        // Index 0 hides a and index 1 hides b; 1 - index below picks the other operand.
        val problem = when (index) {
            0 -> "\u200e? * ${toShow[1]} = ${toShow[2]}" // show as hidden a * b = c
            1 -> "\u200e${toShow[0]} * ? = ${toShow[2]}"
            else -> "\u200e${toShow[0]} * ${toShow[1]} = ?"
        }

        // A hidden operand beside a shown 0 makes every choice true. Example: 5 * 0 = 0 or 0 * 0 = 0
        // with the first operand hidden.
        if (index != 2 && toShow[1 - index] == 0)
            acceptAnyAnswer = true
        else
            acceptAnyAnswer = false

        setProblem(problem)
        setVariants(MathOperation.Multiplication)
    }

    /**
     * Generates the quotient and divisor, then multiplies them, so the division is always exact
     * and b is never 0. Example: b=4, c=7 gives a=28; index 1 shows "28 / ? = 7" with answer 4.
     */
    private fun doDivision() {
        // a / b = c
        // b and c are known (b * c = a)
        val b: Int = random.nextInt(10) + 1
        val c: Int
        // Quotient ranges: Easy 1..11, Medium 11..50, Hard 51..100.
        when (difficulty) {
            Difficulty.Easy -> {
                c = random.nextInt(11) + 1
            }

            Difficulty.Medium -> {
                c = random.nextInt(40) + 11
            }

            Difficulty.Hard -> {
                c = random.nextInt(50) + 51
            }
        }
        val a = b * c
        val toShow = mutableListOf(a, b, c)
        val index = random.nextInt(toShow.size)
        correctAnswer = toShow[index]

        val problem = when (index) {
            0 -> "\u200e? / ${toShow[1]} = ${toShow[2]}" // show as hidden a / b = c
            1 -> "\u200e${toShow[0]} / ? = ${toShow[2]}"
            else -> "\u200e${toShow[0]} / ${toShow[1]} = ?"
        }

        setProblem(problem)
        setVariants(MathOperation.Division)
    }

    /**
     * Easy uses bases 1..11 with exponents 0..2, Medium bases 11..20 with exponents 1..2. Results
     * stay small (at most 11^3 = 1331), so the Double pow converts back to Int exactly.
     */
    private fun doPower() {
        // a^b = c
        var a = 0
        var b = 0
        var c = 0
        var toShow: MutableList<Int>
        var index: Int
        when (difficulty) {
            Difficulty.Easy -> {
                a = random.nextInt(11) + 1
                b = random.nextInt(3)
                c = a.toDouble().pow(b).toInt()
                toShow = mutableListOf(a, b, c)
                if (difficultyProgress < 5)
                    index = 2 // know only a and b - c is the answer
                else
                    index = random.nextInt(toShow.size)
                correctAnswer = toShow[index]
            }

            Difficulty.Medium -> {
                a = random.nextInt(10) + 11
                b = random.nextInt(2) + 1
                c = a.toDouble().pow(b).toInt()

                toShow = mutableListOf(a, b, c)
                if (difficultyProgress < 5)
                    index = 2 // know only a and b - c is the answer
                else
                    index = random.nextInt(toShow.size)
                correctAnswer = toShow[index]
            }

            Difficulty.Hard -> {
                // either 11..21 squared or 1..11 cubed
                if (random.nextFloat() < 0.5f) {
                    a = random.nextInt(11) + 11
                    b = 2
                } else {
                    a = random.nextInt(11) + 1
                    b = 3
                }
                c = a.toDouble().pow(b).toInt()

                toShow = mutableListOf(a, b, c)
                index = random.nextInt(toShow.size)
                correctAnswer = toShow[index]
            }
        }

        // acceptAnyAnswer is set only when an operand is hidden; when the result is hidden it
        // keeps the false value set by doNextMove or startExercise. Example: b=0 with index 0
        // shows "?^0 = 1", and any base is accepted.
        var problem: Spanned = when (index) {
            0 -> {
                acceptAnyAnswer = b == 0 // any base to the power of 0 gives 1
                // HtmlCompat renders <sup> as superscript, so this problem is a Spanned and goes
                // to the Spanned overload of setProblem.
                HtmlCompat.fromHtml("\u200e?<sup>$b</sup> = $c", 0)
            }

            1 -> {
                acceptAnyAnswer = a == 1 || (a == 0 && b != 0) // 1 ^ x == 1, 0 ^ x == 0 for x != 0
                HtmlCompat.fromHtml("\u200e$a<sup>?</sup> = $c", 0) // show as hidden a ^ b = c
            }

            else -> {
                HtmlCompat.fromHtml("\u200e$a<sup>$b</sup> = ?", 0)
            }
        }

        setProblem(problem)
        setVariants(MathOperation.Power)
    }

    /**
     * toShow holds the radicand first: index 0 hides b, the square, and index 1 hides a, the root.
     * Example: a=7 with index 0 asks for 49. Since a is at least 1, no answer is ambiguous.
     */
    private fun doSqrt() {
        // sqrt(b) = a
        var a = 0
        var b: Int
        var toShow: MutableList<Int>
        var index: Int
        when (difficulty) {
            Difficulty.Easy -> {
                a = random.nextInt(10) + 1
                b = a * a
                toShow = mutableListOf(b, a) // sqrt(b) = a
                if (difficultyProgress < 5)
                    index = 1 // know b - a is the answer
                else
                    index = random.nextInt(toShow.size)
                correctAnswer = toShow[index]
            }

            Difficulty.Medium -> {
                a = random.nextInt(20) + 1
                b = a * a
                toShow = mutableListOf(b, a) // sqrt(b) = a
                if (difficultyProgress < 5)
                    index = 1 // know b - a is the answer
                else
                    index = random.nextInt(toShow.size)
                correctAnswer = toShow[index]
            }

            Difficulty.Hard -> {
                a = random.nextInt(30) + 1
                b = a * a
                toShow = mutableListOf(b, a) // sqrt(b) = a
                index = random.nextInt(toShow.size)
                correctAnswer = toShow[index]
            }
        }

        val problem = when (index) {
            0 -> {
                // The first argument fills the radicand in R.string.sqrt_d and the second fills
                // the root.
                getString(R.string.sqrt_d, "?", a.toString())
            }

            else -> {
                getString(R.string.sqrt_d, b.toString(), "?")
            }
        }

        setProblem(problem)
        setVariants(MathOperation.Sqrt)
    }

    /**
     * Always hides the result. c = (b + 1) * 100 is a positive multiple of 100, so a% of c is the
     * whole number a * (b + 1). Example: Easy a=30, b=4 gives c=500 and d=150.
     */
    private fun doPercent() {
        // a% of c == d
        val a: Int
        val b: Int
        when (difficulty) {
            Difficulty.Easy -> {
                a = (random.nextInt(9) + 1) * 10
                b = random.nextInt(20)
            }

            Difficulty.Medium -> {
                a = (random.nextInt(19) + 1) * 5
                b = random.nextInt(500)
            }

            Difficulty.Hard -> {
                // Hard allows any percent from 1 to 99 and c up to 100000, so answers reach 99000.
                a = random.nextInt(99) + 1
                b = random.nextInt(1000)
            }
        }
        val c = (b + 1) * 100
        val d = (a * c) / 100
        correctAnswer = d

        val problem = getString(R.string.percent_example, c, a)

        setProblem(problem)
        setVariants(MathOperation.Percent)
    }

    /**
     * Finds where correctAnswer sits among the variants; setVariants keeps them distinct, so at
     * most one matches. Example: variants [12, 7, 9, 15] with answer 9 gives i=2, so only button 2
     * is correct. When acceptAnyAnswer is set, the search is skipped and any tap counts as
     * correct.
     */
    private fun variantCheck(variant: Int) {
        var i = 0
        if (!acceptAnyAnswer)
            for ((index, value) in variants.withIndex()) {
                if (value == correctAnswer)
                    i = index
            }

        val indicator = correctnessIndicatorImages[variant]

        if (!acceptAnyAnswer && i != variant) {
            wrong()
            mistakes++
            if (operation == MathOperation.Mixed) {
                problemsSolvedCount--
                if (problemsSolvedCount < 0)
                    problemsSolvedCount = 0

                updateSolvedTest()

                doNextMove()
            } else {
                indicator.setImageResource(R.drawable.wrong)
                indicator.visibility = View.VISIBLE
            }
        } else {
            correct()
            problemsSolvedCount++
            if (operation == MathOperation.Mixed) {
                updateSolvedTest()

                doNextMove()
            } else {
                // Disabling the buttons stops further taps on a solved problem during the delay
                // before the next one.
                disableButtons()
                setProgress()

                indicator.setImageResource(R.drawable.correctly)
                indicator.visibility = View.VISIBLE
                scheduleNextMove()
            }
        }
    }

    private fun setProblem(text: String) {
        tv_problem.text = text
    }

    private fun setProblem(text: Spanned) {
        tv_problem.text = text
    }

    /**
     * Adds three distractors near the answer: the first step is at most the answer's magnitude,
     * with a random sign. On a clash, a new step from the candidate's magnitude plus 1 moves it
     * again until it is unused. Example: answer 0 gives a step of 0, which clashes, so the
     * candidate moves to 1.
     */
    private fun setVariants(operation: MathOperation) {
        variants.clear()
        variants.add(correctAnswer)
        for (i in 0..2) {
            var candidate = correctAnswer
            var step = random.nextInt(abs(correctAnswer) + 1) * sign()
            candidate = candidate.plus(step)
            while (variants.contains(candidate)) {
                step = random.nextInt(abs(candidate) + 1) * sign() + 1
                candidate = candidate.plus(step)
            }
            variants.add(candidate)
        }

        // Shuffling puts the correct answer on a random button.
        variants.shuffle()

        // The left-to-right mark keeps a minus sign on the left of negative labels in
        // right-to-left locales.
        buttons.forEachIndexed { index, button ->
            button.text = "\u200e" + variants[index]
        }
    }

    private fun disableButtons() {
        for (button in buttons)
            button.isEnabled = false
    }

    private fun enableButtons() {
        for (button in buttons)
            button.isEnabled = true
    }

    /**
     * Removing first keeps at most one pending advance.
     */
    private fun scheduleNextMove() {
        handler.removeCallbacks(nextMoveRunnable)
        handler.postDelayed(nextMoveRunnable, NEXT_MOVE_DELAY_MS)
    }

    /**
     * Clears acceptAnyAnswer first because doPower sets it only for some hidden slots. Once the
     * queue is used up, a test starts over from its first entry with fresh numbers and ends only
     * on the timer. The Mixed branch needs no resetView, because tests never show indicators or
     * disable buttons.
     */
    private fun doNextMove() {
        acceptAnyAnswer = false
        if (problemsShownCount < operations.size) {
            resetView()
            doProblem(operations[problemsShownCount])
        } else {
            if (operation == MathOperation.Mixed) {
                problemsShownCount = 0
                doProblem(operations[0])
            } else {
                result_screen.visibility = View.VISIBLE

                // An exercise passes when mistakes stay within MISTAKES_THRESHOLD, and only a pass
                // raises the stored progress.
                if (mistakes <= MISTAKES_THRESHOLD) {
                    playWinSound()

                    ivResult.setImageResource(R.drawable.result_success)
                    tvSuccessMistakes.visibility = View.VISIBLE
                    tvSuccessMistakesNum.visibility = View.VISIBLE
                    tvSuccessMistakesNum.text = mistakes.toString()
                    tvFailureMistakes.visibility = View.GONE
                    tvFailureMistakesNum.visibility = View.GONE
                    tvTestSolvedNum.visibility = View.GONE

                    // The progress is read again from prefs rather than from the cached
                    // difficultyProgress, so increments add up across runs.
                    var currentProgress = prefs.getDifficultyProgress(operation, difficulty)
                    currentProgress++
                    prefs.setDifficultyProgress(operation, difficulty, currentProgress)
                } else {
                    playLoseSound()

                    ivResult.setImageResource(R.drawable.result_failure)
                    tvFailureMistakes.visibility = View.VISIBLE
                    tvFailureMistakesNum.visibility = View.VISIBLE
                    tvFailureMistakesNum.text = mistakes.toString()
                    tvSuccessMistakes.visibility = View.GONE
                    tvSuccessMistakesNum.visibility = View.GONE
                    tvTestSolvedNum.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Clears the previous problem's text, labels and marks, and enables the buttons again after a
     * correct answer disabled them.
     */
    private fun resetView() {
        for (button in buttons)
            button.text = ""
        for (image in correctnessIndicatorImages)
            image.visibility = View.GONE
        tv_problem.text = ""

        enableButtons()
    }

    /**
     * Returns +1 or -1 with about even odds; setVariants uses it to pick the direction of each
     * step.
     */
    private fun sign() = if (random.nextFloat() > 0.5f) 1 else -1

    /**
     * Example: 60000 ms left and 1000 ms since the last tick gives 59000, shown as "59". Integer
     * division floors, so 59500 also shows "59". At zero the chain stops rescheduling, and
     * finishTestRunnable ends the test on its own timing.
     */
    private fun updateTimer() {
        testTimeLeft -= (SystemClock.uptimeMillis() - testTimeLastTick)
        if (testTimeLeft < 0) {
            testTimeLeft = 0
        } else {
            testTimeLastTick = SystemClock.uptimeMillis()
            handler.removeCallbacks(updateTimerRunnable)
            handler.postDelayed(updateTimerRunnable, TEST_TIME_UPDATE_DELAY_MS)
        }

        tvTimer.text = (testTimeLeft / 1000).toString()
        // The bar shows the remaining share of TEST_TIME_LIMIT_MS as a percent from 0 to 100.
        pbTimeLeft.progress = (testTimeLeft * 100f / TEST_TIME_LIMIT_MS).toInt()
    }

    private fun updateSolvedTest() {
        tvTestCount.text = problemsSolvedCount.toString()
    }

    /**
     * Tests always end with the success image and the number of solved problems; the count is
     * handed to prefs under the test's difficulty.
     */
    private fun finishTest() {
        result_screen.visibility = View.VISIBLE

        ivResult.setImageResource(R.drawable.result_success)
        tvSuccessMistakes.visibility = View.GONE
        tvSuccessMistakesNum.visibility = View.GONE
        tvFailureMistakes.visibility = View.GONE
        tvFailureMistakesNum.visibility = View.GONE
        tvTestSolvedNum.visibility = View.VISIBLE
        tvTestSolvedNum.text = problemsSolvedCount.toString()

        prefs.setTestBest(difficulty, problemsSolvedCount)
    }
}
