/*
 * Sets up the app at startup. It builds the shared Prefs, TypefaceTools and SoundPoolManager,
 * keeps them in the companion object, and exposes them through the top-level lazy properties at
 * the end of this file. It then starts AppMetrica with automatic activity tracking and initializes
 * the Mobile Ads SDK. Last, it runs a one-time migration, guarded by prefs.updateV22Done, that
 * spreads each operation's old progress counter over the difficulty levels.
 */
package com.michael.arithmetics.app

import androidx.multidex.MultiDexApplication
import com.google.android.gms.ads.MobileAds
import com.michael.arithmetics.utils.SoundPoolManager
import com.michael.arithmetics.utils.TypefaceTools
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig

class ArithmeticApp: MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        val prefs = Prefs(applicationContext)
        // This must be set before anything reads the top-level prefs; that getter's !! throws if
        // it is read earlier.
        ArithmeticApp.prefs = prefs
        typefaceTools = TypefaceTools(applicationContext)
        sounds = SoundPoolManager(this)

        val config = YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY").build()
        // Initializing the AppMetrica SDK.
        YandexMetrica.activate(this, config)
        // Automatic tracking of user activity.
        YandexMetrica.enableActivityAutoTracking(this)

        MobileAds.initialize(this) { }

        if (!prefs.updateV22Done) {
            updateDataToV22(prefs)
            // The flag is written only after the migration finishes, so an interrupted run repeats
            // on the next start.
            prefs.updateV22Done = true
        }


    }

    /* Moves the progress kept in the old per-operation counters to the per-difficulty progress.
    * - the test best becomes the hard test best
    * - the other modes fill easy, then medium, then hard, 10 levels each
    * */
    private fun updateDataToV22(prefs:Prefs) {
        for (operation in MathOperation.values()) {
            val previousProgress = getPreviousProgress(prefs, operation)
            updateDifficulty(prefs, operation, previousProgress)
        }
    }

    private fun getPreviousProgress(prefs: Prefs, operation: MathOperation): Int {
        return when (operation) {
            MathOperation.Addition -> prefs.additions
            MathOperation.Subtraction -> prefs.subtractions
            MathOperation.Multiplication -> prefs.multiplications
            MathOperation.Division -> prefs.divisions
            MathOperation.Power -> prefs.powers
            MathOperation.Sqrt -> prefs.sqrts
            MathOperation.Percent -> prefs.percents
            MathOperation.Mixed -> prefs.testBest
        }
    }

    private fun updateDifficulty(prefs: Prefs, operation: MathOperation, previousProgress:Int) {
        if (operation == MathOperation.Mixed)
            // The old test best goes only into Hard; the Easy and Medium test bests are not
            // written here.
            prefs.setTestBest(Difficulty.Hard, previousProgress)
        else {
            // Example: 25 becomes Easy 10, Medium 10, Hard 5; 15 becomes Easy 10, Medium 5; zero
            // or a negative value writes nothing.
            if (previousProgress > 0) {
                if (previousProgress <= 10)
                    prefs.setDifficultyProgress(operation, Difficulty.Easy, previousProgress)
                else if (previousProgress <= 20) {
                    prefs.setDifficultyProgress(operation, Difficulty.Easy, 10)
                    prefs.setDifficultyProgress(operation, Difficulty.Medium, previousProgress - 10)
                } else {
                    prefs.setDifficultyProgress(operation, Difficulty.Easy, 10)
                    prefs.setDifficultyProgress(operation, Difficulty.Medium, 10)
                    prefs.setDifficultyProgress(operation, Difficulty.Hard, previousProgress - 20)
                }
            }
        }

    }

    /**
     * Filled in onCreate and null until then; read through the top-level properties below.
     */
    companion object {
        var prefs:Prefs? =  null
        var typefaceTools:TypefaceTools? = null
        var sounds: SoundPoolManager? = null
    }

}

/**
 * Each resolves on its first read and is then cached; a read before onCreate throws
 * NullPointerException.
 */
val prefs : Prefs by lazy { ArithmeticApp.prefs!! }
val typefaceTools:TypefaceTools by lazy { ArithmeticApp.typefaceTools!! }
val sounds:SoundPoolManager by lazy{ ArithmeticApp.sounds!! }
