/*
 * Six player ranks, declared in order from Beginner to SuperMind.
 */
package com.michael.arithmetics.app

enum class PlayerLevel { Beginner,
    Advanced,
    Professor,
    Genius,
    Indigo,
    SuperMind
}
