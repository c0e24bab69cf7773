/*
 * Eight operation kinds; ArithmeticApp maps Mixed to the test best when migrating progress.
 */
package com.michael.arithmetics.app

enum class MathOperation { Addition,
    Subtraction,
    Multiplication,
    Division,
    Power,
    Sqrt,
    Percent,
    Mixed
}
