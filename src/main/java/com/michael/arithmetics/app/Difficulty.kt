/*
 * Three difficulty tiers, each with a name string and unlocked and locked shield icons; Easy uses
 * the open shield for both.
 */
package com.michael.arithmetics.app

import com.michael.arithmetics.R

enum class Difficulty(val nameResId:Int, val unlockedIconResId:Int, val lockedIconResId:Int) { Easy(R.string.easy, R.drawable.shield1open,R.drawable.shield1open), Medium(R.string.medium, R.drawable.shield2open,R.drawable.shield2close), Hard(R.string.hard, R.drawable.shield3open, R.drawable.shield3close)}
