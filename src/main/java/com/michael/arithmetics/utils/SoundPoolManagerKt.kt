package com.michael.arithmetics.utils

import com.michael.arithmetics.app.sounds

/**
 * Shortcuts to the shared manager; silent when sounds are off or not loaded.
 */
fun click(){
    sounds.playSound(Sounds.Click)
}

fun correct(){
    sounds.playSound(Sounds.Correct)
}

fun wrong(){
    sounds.playSound(Sounds.Wrong)
}

fun playWinSound(){
    sounds.playSound(Sounds.Win)
}

fun playLoseSound(){
    sounds.playSound(Sounds.Lose)
}
