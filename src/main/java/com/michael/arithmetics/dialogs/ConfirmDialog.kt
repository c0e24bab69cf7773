/*
 * Shows a titleless confirmation dialog built from the dialog_confirm layout. Only bYes resets
 * progress through the app-level prefs object before dismissing, while bNo and ibClose just
 * dismiss. Buttons are looked up and wired in onViewCreated, so they exist only after onCreateView
 * has inflated the layout.
 */
package com.michael.arithmetics.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import androidx.fragment.app.DialogFragment
import com.michael.arithmetics.R
import com.michael.arithmetics.app.prefs

class ConfirmDialog : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style is set in onCreate, before the dialog is built, so STYLE_NO_TITLE takes
        // effect.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MyDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_confirm, container, false)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val bYes = view.findViewById<Button>(R.id.bYes)
        val bNo = view.findViewById<Button>(R.id.bNo)
        val ibClose = view.findViewById<ImageButton>(R.id.ibClose)

        // Progress is reset before dismiss, so the dialog closes only after the reset call
        // returns.
        bYes.setOnClickListener {
            prefs.resetProgress()
            dismiss()
        }

        bNo.setOnClickListener {
            dismiss()
        }

        ibClose.setOnClickListener {
            dismiss()
        }
    }

    companion object {
        internal fun newInstance(): ConfirmDialog {
            return ConfirmDialog()
        }
    }
}
