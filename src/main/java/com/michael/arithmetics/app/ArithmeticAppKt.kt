@file:JvmName("ArithmeticAppKt")

package com.michael.arithmetics.app

import com.michael.arithmetics.utils.SoundPoolManager
import com.michael.arithmetics.utils.TypefaceTools

/**
 * These throw if read before ArithmeticApp.onCreate runs; the first value read is then cached.
 */
val prefs : Prefs by lazy { ArithmeticApp.prefs!! }
val typefaceTools:TypefaceTools by lazy { ArithmeticApp.typefaceTools!! }
val sounds:SoundPoolManager by lazy{ ArithmeticApp.sounds!! }
