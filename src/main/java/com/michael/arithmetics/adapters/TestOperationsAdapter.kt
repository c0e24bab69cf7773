/*
 * Shows a row of operation icons for choosing which operations a test includes. Each row reads its
 * selected state from prefs.isTestOperationSelected when it is bound, and picks the "2" drawable
 * when selected or the "1" drawable when not. The adapter keeps no selection state of its own, so
 * a change in prefs shows only after the list rebinds, for example after notifyDataSetChanged.
 */
package com.michael.arithmetics.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import com.michael.arithmetics.R
import com.michael.arithmetics.app.MathOperation
import com.michael.arithmetics.app.prefs
import com.michael.arithmetics.app.typefaceTools

class TestOperationsAdapter(private val activity: Activity) : BaseAdapter() {

    private val inflater: LayoutInflater = LayoutInflater.from(activity)
    /**
     * Holds every constant, but getCount hides the last one, so positions index this array
     * directly.
     */
    private val items = MathOperation.values()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val rowView: View
        val holder: OperationViewHolder

        // Inflates and sets the typeface only for new rows; recycled rows reuse the holder stored
        // in their tag.
        if (convertView == null) {
            rowView = inflater.inflate(R.layout.item_test_operation, parent, false)
            typefaceTools.setAllTextViewsTypeFace(rowView)

            holder = OperationViewHolder(rowView)
            rowView.tag = holder
        } else {
            rowView = convertView
            holder = convertView.tag as OperationViewHolder
        }

        val item = getItem(position)
        // Read on every bind, so the icon always matches what prefs stores at the moment of
        // drawing.
        val isSelected = prefs.isTestOperationSelected(item)

        holder.ivOperationIcon.setImageResource(when (item) {
            MathOperation.Addition -> {
                if (isSelected) {
                    R.drawable.plus2
                } else {
                    R.drawable.plus1
                }
            }
            MathOperation.Subtraction -> {
                if (isSelected) {
                    R.drawable.minus2
                } else {
                    R.drawable.minus1
                }
            }
            MathOperation.Multiplication -> {
                if (isSelected) {
                    R.drawable.multiplication2
                } else {
                    R.drawable.multiplication1
                }
            }
            MathOperation.Division -> {
                if (isSelected) {
                    R.drawable.division2
                } else {
                    R.drawable.division1
                }
            }
            MathOperation.Power -> {
                if (isSelected) {
                    R.drawable.exponentiation2
                } else {
                    R.drawable.exponentiation1
                }
            }
            MathOperation.Sqrt -> {
                if (isSelected) {
                    R.drawable.sqrt2
                } else {
                    R.drawable.sqrt1
                }
            }
            MathOperation.Percent -> {
                if (isSelected) {
                    R.drawable.percent2
                } else {
                    R.drawable.percent1
                }
            }
            // Resource id 0 is passed for Mixed. The rows never reach this branch if Mixed is the
            // final constant, since getCount drops that one.
            MathOperation.Mixed -> 0
        })


        return rowView
    }

    override fun getItem(position: Int) = items[position]

    override fun getItemId(position: Int) = position.toLong()

    /**
     * Drops the last MathOperation constant from the list.
     */
    override fun getCount(): Int = items.size - 1

    private class OperationViewHolder(view: View) {
        val ivOperationIcon: ImageView = view.findViewById(R.id.ivOperation)
    }
}
