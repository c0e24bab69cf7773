/*
 * Names each sound's raw resource and holds its mutable pool id and loaded flag.
 */
package com.michael.arithmetics.utils

import com.michael.arithmetics.R

enum class Sounds constructor(val rawId: Int){
    Correct(R.raw.correct),
    Click(R.raw.click),
    Wrong(R.raw.wrong),
    Win(R.raw.win),
    Lose(R.raw.lose),
    ;

    var id: Int = 0
    var isLoaded: Boolean = false
}
