package com.michael.arithmetics.utils

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class TypefaceTools(context: Context) {
    private val helveticaNeueRegular: Typeface
    private val helveticaNeueBold: Typeface

    /**
     * Both faces are read from assets once per instance so every view reuses them; a missing font
     * file makes construction throw.
     */
    init {
        //Capture each Typefaces of Helvetica Neue, and Helvetica Neue Bold.
        helveticaNeueRegular = Typeface.createFromAsset(
                context.assets, "fonts/helveticaneue.ttf")
        helveticaNeueBold = Typeface.createFromAsset(
                context.assets, "fonts/helveticaneue_bold.ttf")
    }

    /**
     * Walks the whole tree depth-first and gives every TextView, including Buttons and EditTexts,
     * the new face; a view that is neither is left alone.
     */
    fun setAllTextViewsTypeFace(view: View) {
        if (view is ViewGroup) {
            // Use a for loop and recursion to get through each view
            // in the ViewGroup, until it doesn't find a ViewGroup class.
            for (j in 0 until view.childCount) {
                // Create a variable to hold the child view of the ViewGroup.
                val listItem = view.getChildAt(j)
                if (listItem is TextView) {
                    setTypeFace(listItem)
                }
                // Nested groups recurse, so stack depth grows with layout nesting.
                if (listItem is ViewGroup) // Calls itself again until it doesn't find ViewGroup.
                    setAllTextViewsTypeFace(listItem)
            }
        } else if (view is TextView) { //If the text view is a text view
            // Set the text view to Helvetica Neue.
            setTypeFace(view)
        }
    }

    /**
     * This private void method sets the text views
     * in a linear or relative layout to a Helvetica Neue type
     * face or a Helvetica Neue bold type face, depending on
     * what style it already is set to.
     *
     * @param textView TextView that needs font type changed.
     */
    private fun setTypeFace(textView: TextView) {
        if (textView.getTypeface() != null) {
            if (textView.getTypeface().getStyle() == Typeface.BOLD) {
                textView.setTypeface(helveticaNeueBold)
            } else {
                textView.setTypeface(helveticaNeueRegular)
            }
        } else {
            textView.setTypeface(helveticaNeueRegular)
        }
    }

}
