/*
 * Wraps one private SharedPreferences file holding solve counters, per-operation difficulty
 * progress and unlock flags, test best scores and app settings, each exposed as a typed property
 * or a getter/setter pair. Writes go through apply or the KTX edit block, so they are persisted
 * asynchronously. Keys for per-operation and per-difficulty values are built from enum names, so
 * renaming a MathOperation or Difficulty constant leaves its stored values unreachable. Level and
 * crown values are not stored; they are computed from stored counts. Progress writes drive
 * unlocking, since setDifficultyProgress can unlock and select the next difficulty.
 */
package com.michael.arithmetics.app

import android.content.Context
import androidx.core.content.edit

class Prefs(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)

    private fun putBoolean(key: String, bool: Boolean) = prefs.edit { putBoolean(key, bool) }

    private fun getBoolean(key: String, defValue: Boolean = false) = prefs.getBoolean(key, defValue)

    private fun putLong(key: String, longVal: Long) = prefs.edit { putLong(key, longVal) }

    private fun getLong(key: String, defValue: Long = 0): Long = prefs.getLong(key, defValue)

    private fun putFloat(key: String, value: Float) = prefs.edit { putFloat(key, value) }

    private fun getFloat(key: String, defValue: Float = 0f): Float = prefs.getFloat(key, defValue)

    private fun getInt(key: String, defValue: Int = 0) = prefs.getInt(key, defValue)

    private fun putInt(key: String, value: Int) = prefs.edit { putInt(key, value) }

    /**
     * A stored null is mapped to an empty string, so callers never receive null.
     */
    private fun getString(key: String, defValue: String = ""): String = prefs.getString(key, defValue) ?: ""

    private fun putString(key: String, value: String) = prefs.edit { putString(key, value) }

    /**
     * Uses -1 as a "not yet set" marker. Until the setter runs, every read goes to storage with a
     * default of 0, and the read value is not cached. After a set, the in-memory field is
     * returned. For example, with 5 stored, a read returns 5; setting 6 caches 6 and writes it.
     * The setter writes only when the value differs from the field. Because the field starts at
     * -1, the first set always writes.
     */
    var additions: Int = -1
        get() {
            return if (field == -1) prefs.getInt(ADDITION_SOLVED_COUNT, 0) else field
        }
        set(value) {
            if(field != value) {
                field = value
                prefs.edit().putInt(ADDITION_SOLVED_COUNT, value).apply()
            }
        }

    /**
     * Uses the same sentinel caching and write-on-change scheme as additions, under its own key.
     */
    var subtractions: Int = -1
        get() {
            return if (field == -1) prefs.getInt(SUBTRACTION_SOLVED_COUNT, 0) else field
        }
        set(value) {
            if(field != value) {
                field = value
                prefs.edit().putInt(SUBTRACTION_SOLVED_COUNT, value).apply()
            }
        }

    /**
     * Uses the same caching scheme as additions.
     */
    var multiplications: Int = -1
        get() {
            return if (field == -1) prefs.getInt(MULTIPLICATION_SOLVED_COUNT, 0) else field
        }
        set(value) {
            if(field != value) {
                field = value
                prefs.edit().putInt(MULTIPLICATION_SOLVED_COUNT, value).apply()
            }
        }

    /**
     * Uses the same caching scheme as additions.
     */
    var divisions: Int = -1
        get() {
            return if (field == -1) prefs.getInt(DIVISION_SOLVED_COUNT, 0) else field
        }
        set(value) {
            if(field != value) {
                field = value
                prefs.edit().putInt(DIVISION_SOLVED_COUNT, value).apply()
            }
        }

    /**
     * Uses the same caching scheme as additions.
     */
    var powers: Int = -1
        get() {
            return if (field == -1) prefs.getInt(POWER_SOLVED_COUNT, 0) else field
        }
        set(value) {
            if(field != value){
                field = value
                prefs.edit().putInt(POWER_SOLVED_COUNT, value).apply()
            }

        }

    /**
     * Uses the same caching scheme as additions.
     */
    var sqrts: Int = -1
        get() {
            return if (field == -1) prefs.getInt(SQUARE_ROOT_SOLVED_COUNT, 0) else field
        }
        set(value) {
            if(field != value) {
                field = value
                prefs.edit().putInt(SQUARE_ROOT_SOLVED_COUNT, value).apply()
            }
        }

    /**
     * Uses the same caching scheme as additions.
     */
    var mixes: Int = -1
        get() {
            return if (field == -1) prefs.getInt(MIXED_SOLVED_COUNT, 0) else field
        }
        set(value) {
            if(field != value) {
                field = value
                prefs.edit().putInt(MIXED_SOLVED_COUNT, value).apply()
            }
        }

    /**
     * The getter ignores the backing field, so values given to the setter never affect reads. It
     * sums the seven cached or stored counters and leaves out percents.
     */
    var totalSolved = 0
        get() = additions + subtractions + multiplications + divisions + powers + sqrts + mixes
        set(value) {
            field = value
        }

    /**
     * Unlike the counters above, this reads and writes storage on every access, with no in-memory
     * cache.
     */
    var percents: Int
        get() = getInt(PERCENT_SOLVED_COUNT)
        set(value) = putInt(PERCENT_SOLVED_COUNT, value)

    /**
     * Computed on each read from totalSolved / LEVEL_UP_COST using integer division. For example,
     * 37 solved gives 3, which is Genius. Any total of 50 or more gives SuperMind.
     */
    var level: PlayerLevel = PlayerLevel.Beginner
        get() = when(totalSolved / LEVEL_UP_COST) {
            0 -> PlayerLevel.Beginner
            1 -> PlayerLevel.Advanced
            2 -> PlayerLevel.Professor
            3 -> PlayerLevel.Genius
            4 -> PlayerLevel.Indigo
            else -> PlayerLevel.SuperMind
        }
        private set

    var areAdsOff: Boolean
        get() = getBoolean(ARE_ADS_OFF)
        set(value) = putBoolean(ARE_ADS_OFF, value)

    var areAllDifficultiesUnlocked: Boolean
        get() = getBoolean(KEY_ARE_ALL_DIFFICULTIES_UNLOCKED)
        set(value) = putBoolean(KEY_ARE_ALL_DIFFICULTIES_UNLOCKED, value)

    var leaveTricksCount: Int
        get() = getInt(LEAVE_TRICKS_SCREEN_COUNT)
        set(value) = putInt(LEAVE_TRICKS_SCREEN_COUNT, value)

    /**
     * Each operation/difficulty progress is capped at DIFFICULTY_UNLOCK_COST (10) before summing,
     * then the total is integer-divided by CROWN_COST (30). For example, one operation with all
     * three difficulties at 10 or more gives 30, which is 1 crown.
     */
    val crownLevel get() = MathOperation.values().sumOf { operation ->
        Difficulty.values().sumOf { difficulty ->
            getDifficultyProgress(operation, difficulty).coerceAtMost(DIFFICULTY_UNLOCK_COST)
        }
    } / CROWN_COST

    /**
     * Defaults to true when the key has never been written.
     */
    var areSoundsOn: Boolean
        get() = getBoolean(KEY_SOUNDS_ON, true)
        set(value) = putBoolean(KEY_SOUNDS_ON, value)

    /**
     * Defaults to true when no value has been stored.
     */
    var adsConsentGiven: Boolean
        get() = getBoolean(ADS_CONSENTED, true)
        set(value) = putBoolean(ADS_CONSENTED, value)

    /**
     * Loaded once, when this Prefs is constructed. Afterwards it reads from memory, and the setter
     * writes to storage only when the value changes.
     */
    var isRequestLocationInEeaOrUnknown: Boolean = prefs.getBoolean(IS_REQUEST_IN_EEA, false)
        set(value){
            if(field != value)
            {
                field = value
                prefs.edit().putBoolean(IS_REQUEST_IN_EEA, value).apply()
            }
        }


    /**
     * With no stored choice, the four basic operations start selected and every other operation
     * starts unselected.
     */
    fun isTestOperationSelected(operation: MathOperation): Boolean {
        val initValue = when (operation) {
            MathOperation.Addition -> true
            MathOperation.Subtraction -> true
            MathOperation.Multiplication -> true
            MathOperation.Division -> true
            else -> false
        }
        return getBoolean(getSelectedTestOperationKey(operation), initValue)
    }

    fun setTestOperationSelected(operation: MathOperation, selected: Boolean) {
        putBoolean(getSelectedTestOperationKey(operation), selected)
    }

    /**
     * Produces keys such as "is_selected_Addition".
     */
    private fun getSelectedTestOperationKey(operation: MathOperation) = IS_OPERATION_SELECTED_ + operation.name

    /**
     * Easy is always playable. Other difficulties need either the global unlock flag or their own
     * per-operation flag.
     */
    fun isDifficultyUnlocked(operation: MathOperation, difficulty: Difficulty): Boolean {
        return when(difficulty) {
            Difficulty.Easy -> true
            else -> areAllDifficultiesUnlocked || getBoolean(getDifficultyUnlockedKey(operation, difficulty))
        }
    }

    private fun getDifficultyUnlockedKey(operation: MathOperation, difficulty: Difficulty)
            = "unlocked_${difficulty.name}_for_${operation.name}"

    /**
     * Besides setting the unlock flag, this also makes the difficulty the selected one for that
     * operation.
     */
    private fun unlockDifficulty(operation: MathOperation, difficulty: Difficulty, unlocked: Boolean = true) {
        putBoolean(getDifficultyUnlockedKey(operation, difficulty), unlocked)
        setSelectedDifficulty(operation, difficulty)
    }

    private fun getDifficultyProgressKey(operation: MathOperation, difficulty: Difficulty)
            = "progress_${difficulty.name}_for_${operation.name}"

    fun getDifficultyProgress(operation: MathOperation, difficulty: Difficulty): Int {
        return getInt(getDifficultyProgressKey(operation, difficulty))
    }

    /**
     * Progress is stored first. At 10 or more, Easy unlocks and selects Medium, Medium unlocks and
     * selects Hard, and Hard does nothing. Every later call that still meets the threshold selects
     * the next difficulty again, which overrides any selection the user made in between.
     */
    fun setDifficultyProgress(operation: MathOperation, difficulty: Difficulty, progress: Int) {
        putInt(getDifficultyProgressKey(operation, difficulty), progress)
        if(progress >= DIFFICULTY_UNLOCK_COST) {
            when (difficulty) {
                Difficulty.Easy -> {
                    unlockDifficulty(operation, Difficulty.Medium)
                }
                Difficulty.Medium -> {
                    unlockDifficulty(operation, Difficulty.Hard)
                }
                else -> {
                }
            }
        }
    }

    private fun getSelectedDifficultyKey(operation: MathOperation) = "selected_difficulty_for_${operation.name}"

    fun getSelectedDifficulty(operation: MathOperation): Difficulty {
        // Defaults to Easy. Difficulty.valueOf throws IllegalArgumentException if the stored
        // string is not a constant name, including the empty string that getString returns for a
        // stored null.
        return Difficulty.valueOf(getString(getSelectedDifficultyKey(operation), Difficulty.Easy.name))
    }

    fun setSelectedDifficulty(operation: MathOperation, difficulty: Difficulty) {
        putString(getSelectedDifficultyKey(operation), difficulty.name)
    }

    /**
     * Stored under a single key, separate from the per-difficulty keys below. resetProgress does
     * not remove it.
     */
    var testBest: Int
        get() = getInt(KEY_TEST_BEST)
        set(value) = putInt(KEY_TEST_BEST, value)

    private fun getTestBestKey(difficulty: Difficulty) = "test_best_${difficulty.name}"

    fun getTestBest(difficulty: Difficulty) = getInt(getTestBestKey(difficulty))

    /**
     * Keeps only a strictly higher score. An equal or lower score leaves the stored value
     * unchanged.
     */
    fun setTestBest(difficulty: Difficulty, score: Int) {
        if(score > getTestBest(difficulty))
            putInt(getTestBestKey(difficulty), score)
    }

    /**
     * Runs as one edit batch. It removes KEY_USER_PROGRESS, all operation/difficulty progress and
     * the per-difficulty test bests. Unlock flags, selected difficulties, solve counters, testBest
     * and settings are kept.
     */
    fun resetProgress() {
        prefs.edit {
            remove(KEY_USER_PROGRESS)
            MathOperation.values().forEach { operation ->
                Difficulty.values().forEach { difficulty ->
                    remove(getDifficultyProgressKey(operation, difficulty))
                }
            }
            Difficulty.values().forEach { remove(getTestBestKey(it)) }
        }
    }

    var updateV22Done: Boolean
        get() = getBoolean(KEY_UPDATE_V2_2)
        set(value) = putBoolean(KEY_UPDATE_V2_2, value)

    companion object {
        const val PREFS_FILENAME = "shared_prefs"

        const val KEY_USER_PROGRESS = "user_progress"
        const val ARE_ADS_OFF = "ads_off"
        const val KEY_ARE_ALL_DIFFICULTIES_UNLOCKED = "all_difficulties_unlocked"
        private const val KEY_TEST_BEST = "test_best"

        const val ADDITION_SOLVED_COUNT = "addition_solved"
        const val SUBTRACTION_SOLVED_COUNT = "subtraction_solved"
        const val MULTIPLICATION_SOLVED_COUNT = "multiplication_solved"
        const val DIVISION_SOLVED_COUNT = "division_solved"
        const val POWER_SOLVED_COUNT = "power_solved"
        const val SQUARE_ROOT_SOLVED_COUNT = "sqrt_solved"
        const val MIXED_SOLVED_COUNT = "mixed_solved"
        const val PERCENT_SOLVED_COUNT = "percent_solved"
        const val LEAVE_TRICKS_SCREEN_COUNT = "leave_tricks_count"

        private const val KEY_SOUNDS_ON = "KEY_SOUNDS_ON"
        private const val ADS_CONSENTED = "consent_given"
        private const val IS_REQUEST_IN_EEA = "isRequestLocationInEeaOrUnknown"

        private const val KEY_UPDATE_V2_2 = "update_v_2_2"

        const val IS_OPERATION_SELECTED_ = "is_selected_"

        const val CROSS_ADS_INFO = "cross_ads"

        const val ARE_ALL_CATEGORIES_UNLOCKED = "categories_unlocked"

        // Number of solved problems per step in level.
        private const val LEVEL_UP_COST = 10
    }
}

val PROBLEMS_PER_EXERCISE = 12
const val PROBLEMS_PER_TEST = 200
const val MISTAKES_THRESHOLD = 3
/**
 * Expressed in milliseconds, so 30300 ms is 30.3 seconds.
 */
val TEST_TIME_LIMIT_MS = 30300L

/**
 * Divisor for crownLevel: each 30 capped progress points make one crown.
 */
const val CROWN_COST = 30

/**
 * Progress threshold that unlocks the next difficulty. It is also the per-entry cap in crownLevel.
 */
const val DIFFICULTY_UNLOCK_COST = 10
