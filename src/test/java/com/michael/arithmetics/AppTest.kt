package com.michael.arithmetics

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.SoundPool
import android.os.Looper
import android.text.Spanned
import android.text.style.SuperscriptSpan
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import org.robolectric.RuntimeEnvironment
import com.android.billingclient.api.BillingClient
import com.michael.arithmetics.activities.MathActivity
import com.michael.arithmetics.activities.StartActivity
import com.michael.arithmetics.app.ArithmeticApp
import com.michael.arithmetics.app.Prefs
import com.michael.arithmetics.app.prefs
import com.michael.arithmetics.app.sounds
import com.michael.arithmetics.utils.Sounds
import kotlinx.android.synthetic.main.activity_math.*
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration
import kotlin.math.abs
import kotlin.math.pow

/**
 * Runs the app from its launcher intent. One JVM runs many tests here, while the app caches its
 * prefs and sounds once per process: each test points those at its own fresh app first.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val app: ArithmeticApp get() = RuntimeEnvironment.getApplication() as ArithmeticApp

    @Before
    fun freshProcess() {
        field(prefs, "prefs").set(prefs, app.getSharedPreferences(Prefs.PREFS_FILENAME, Context.MODE_PRIVATE))
        field(sounds, "soundPool").set(sounds, field(ArithmeticApp.sounds!!, "soundPool").get(ArithmeticApp.sounds))
        Sounds.values().forEach { it.isLoaded = false }
        BillingClient.ownedForTest.clear()
    }

    private fun field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }

    /** The pool the app's sounds play on. */
    protected fun soundPool() = field(sounds, "soundPool").get(sounds) as SoundPool

    protected fun start(): StartActivity =
        launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    protected inline fun <reified T : Activity> launch(intent: Intent = Intent(app, T::class.java)): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get()

    /** Opens the screen that [from] asked for, and checks that it is a [T]. */
    protected inline fun <reified T : Activity> next(from: Activity): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(T::class.java.name, intent.component?.className)
        return launch(intent)
    }

    protected fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    protected fun adLog(): List<String> = ShadowLog.getLogsForTag("AdsStandIn").map { it.msg }

    protected fun resId(view: ImageView) = shadowOf(view.drawable).createdFromResId

    protected fun tap(list: AdapterView<*>, position: Int) {
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
    }

    /** The row the adapter draws now at [position]. */
    protected fun row(list: AdapterView<*>, position: Int): View = list.adapter.getView(position, null, list)

    protected fun MathActivity.answerButtons() = listOf(b_var0, b_var1, b_var2, b_var3)

    protected fun Button.value() = text.toString().removePrefix("\u200e").toInt()

    /** The answer that makes the problem true; of several, the one nearest zero, positive first. */
    protected fun MathActivity.rightButton() = answerButtons().filter { holds(tv_problem.text, it.value()) }
        .minWithOrNull(compareBy({ abs(it.value()) }, { -it.value() }))!!

    protected fun MathActivity.wrongButton() = answerButtons().first { !holds(tv_problem.text, it.value()) }

    /** Answers the problem shown and waits for the next one. */
    protected fun MathActivity.solve() {
        rightButton().performClick()
        idle(1)
    }

    /** Whether [answer] in place of "?" makes the problem true, as the app writes its problems. */
    protected fun holds(problem: CharSequence, answer: Int): Boolean {
        fun n(s: CharSequence) = if (s.toString() == "?") answer.toLong() else s.toString().toLong()
        val text = problem.toString().removePrefix("\u200e")
        val (left, right) = text.split(" = ")
        val result = n(right)
        val exponent = (problem as? Spanned)?.getSpans(0, problem.length, SuperscriptSpan::class.java)?.firstOrNull()
        return when {
            exponent != null -> {
                val start = problem.getSpanStart(exponent)
                val end = problem.getSpanEnd(exponent)
                n(problem.subSequence(1, start)).toDouble().pow(n(problem.subSequence(start, end)).toDouble()) == result.toDouble()
            }
            left.startsWith("√") -> result >= 0 && result * result == n(left.drop(1))
            "% of " in left -> left.split("% of ").let { (a, c) -> n(a) * n(c) == result * 100 }
            else -> {
                val (x, operator, y) = left.split(" ")
                when (operator) {
                    "+" -> n(x) + n(y) == result
                    "-" -> n(x) - n(y) == result
                    "*" -> n(x) * n(y) == result
                    else -> n(y) * result == n(x)
                }
            }
        }
    }
}
