package com.michael.arithmetics

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.android.billingclient.api.BillingClient
import com.michael.arithmetics.activities.StartActivity
import com.michael.arithmetics.app.ArithmeticApp
import com.michael.arithmetics.app.Prefs
import com.michael.arithmetics.app.prefs
import com.michael.arithmetics.app.sounds
import com.michael.arithmetics.utils.Sounds
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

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

    protected fun resId(view: android.widget.ImageView) = shadowOf(view.drawable).createdFromResId
}
