package com.michael.arithmetics.app

val PROBLEMS_PER_EXERCISE = 12
const val PROBLEMS_PER_TEST = 200
const val MISTAKES_THRESHOLD = 3
/**
 * 30300 ms is 30.3 seconds.
 */
val TEST_TIME_LIMIT_MS = 30300L

const val CROWN_COST = 30

/**
 * Also the per-pair cap in crownLevel.
 */
const val DIFFICULTY_UNLOCK_COST = 10
