/*
 * Builds the rows of a list of every Difficulty for one MathOperation. For each row, getView reads
 * that difficulty's lock state and progress from prefs. Unlocked rows show a progress text and a
 * background that marks the current selection. Locked rows show a lock icon and hide the progress.
 * Assigning selectedDifficulty redraws the list only when the value actually changes, so callers
 * can set it freely.
 */
package com.michael.arithmetics.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.michael.arithmetics.R
import com.michael.arithmetics.app.DIFFICULTY_UNLOCK_COST
import com.michael.arithmetics.app.Difficulty
import com.michael.arithmetics.app.MathOperation
import com.michael.arithmetics.app.prefs
import com.michael.arithmetics.app.typefaceTools

class DifficultyAdapter(private val activity: Activity,
                        private val operation: MathOperation) : BaseAdapter() {

    /**
     * One row per Difficulty constant, in declaration order, so a row's position is the constant's
     * index.
     */
    private val items = Difficulty.values()
    private val inflater: LayoutInflater = LayoutInflater.from(activity)

    /**
     * Starts from the selection stored in prefs for this operation. The setter only updates the
     * field and redraws; it does not write the new value back to prefs.
     */
    var selectedDifficulty: Difficulty = prefs.getSelectedDifficulty(operation)
        set(value) {
            if (field != value) {
                field = value
                notifyDataSetChanged()
            }
        }

    override fun getItem(position: Int) = items[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getCount(): Int = items.size

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val rowView: View
        val holder: DifficultyViewHolder

        // A recycled row already carries its holder in the tag, so it skips inflating, setting the
        // typeface and the findViewById lookups.
        if (convertView == null) {
            rowView = inflater.inflate(R.layout.item_difficulty, parent, false)
            typefaceTools.setAllTextViewsTypeFace(rowView)
            holder = DifficultyViewHolder(rowView)
            rowView.tag = holder
        } else {
            rowView = convertView
            holder = convertView.tag as DifficultyViewHolder
        }

        val item = getItem(position)
        val difficultyProgress = prefs.getDifficultyProgress(operation, item)

        // Both branches set the background, icon, lock visibility and progress visibility, because
        // a recycled row may still show the other state from its previous binding.
        if (prefs.isDifficultyUnlocked(operation, item)) {
            holder.ivIcon.setImageResource(item.unlockedIconResId)
            holder.ivLock.visibility = View.GONE
            holder.tvProgress.visibility = View.VISIBLE
            // The text is formatted as the stored progress against DIFFICULTY_UNLOCK_COST. The
            // progress value is shown as stored and is not capped here.
            holder.tvProgress.text = activity.getString(R.string.difficulty_progress, difficultyProgress, DIFFICULTY_UNLOCK_COST)

            if (selectedDifficulty == item) {
                holder.view.setBackgroundResource(R.drawable.blockactive)
            } else {
                holder.view.setBackgroundResource(R.drawable.blockopen)
            }
        } else {
            holder.view.setBackgroundResource(R.drawable.blockclose)
            holder.ivIcon.setImageResource(item.lockedIconResId)
            holder.ivLock.visibility = View.VISIBLE
            holder.tvProgress.visibility = View.GONE
        }
        holder.tvName.setText(item.nameResId)

        return rowView
    }

    /**
     * Keeps the row's root view for setting its background, along with the looked-up child views,
     * so each rebind avoids searching the layout again.
     */
    private class DifficultyViewHolder(val view: View) {
        val ivIcon: ImageView = view.findViewById(R.id.iv_difficulty_icon)
        val tvName: TextView = view.findViewById(R.id.tv_difficulty_name)
        val tvProgress: TextView = view.findViewById(R.id.tv_difficulty_progress)
        val ivLock: ImageView = view.findViewById(R.id.iv_lock)
    }
}
