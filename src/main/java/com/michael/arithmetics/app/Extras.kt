/*
 * String constants: keys for a difficulty value and a math operation value, plus TAGG.
 */
package com.michael.arithmetics.app

const val EK_DIFFICULTY = "difficulty"
const val EK_MATH_OPERATION = "math_operation"
const val TAGG = "bla"
