/*
 * Lists the math operations with their icons, names and progress bars, and can insert one native
 * ad row at a fixed position. Whether the ad row exists depends on prefs.areAdsOff and on
 * nativeAdManager1.hasAd(). getCount, getItem and getItemViewType all check both, so they agree on
 * the layout. When the ad finishes loading or fails, the callback calls notifyDataSetChanged. The
 * list then asks again and shifts the operation rows to make room for the ad or close the gap. The
 * two view types use separate layouts and holders, and recycled rows are told apart by their view
 * type.
 */
package com.michael.arithmetics.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.formats.MediaView
import com.michael.arithmetics.R
import com.michael.arithmetics.ads.NativeAdManager
import com.michael.arithmetics.ads.nativetemplates.TemplateView
import com.michael.arithmetics.app.DIFFICULTY_UNLOCK_COST
import com.michael.arithmetics.app.Difficulty
import com.michael.arithmetics.app.MathOperation
import com.michael.arithmetics.app.prefs
import com.michael.arithmetics.app.typefaceTools

class OperationsAdapter(private val activity: Activity) : BaseAdapter() {

    private val inflater: LayoutInflater = LayoutInflater.from(activity)
    /**
     * Eleven progress images, indexed 0..10 by getView from the summed difficulty progress.
     */
    private val bars = arrayOf(R.drawable.bar0, R.drawable.bar1, R.drawable.bar2, R.drawable.bar3, R.drawable.bar4,
            R.drawable.bar5, R.drawable.bar6, R.drawable.bar7, R.drawable.bar8, R.drawable.bar9, R.drawable.bar10)

    companion object {
        // List position taken by the ad row when an ad is available; operation rows at or after it
        // are shifted down by one.
        private const val NATIVE_1_POSITION = 2

        const val VIEW_TYPE_ITEM = 0
        const val VIEW_TYPE_NATIVE = 1
    }

    /**
     * Load success and failure both refresh the list, because either result can change hasAd() and
     * with it the row count and row types.
     */
    private val nativeAdListener = object : NativeAdManager.Callback {
        override fun onNativeLoaded() {
            notifyDataSetChanged()
        }

        override fun onNativeFailedToLoad() {
            notifyDataSetChanged()
        }
    }

    /**
     * Lazy, so it is created only on first access. While ads are off, every access is placed after
     * an areAdsOff check that short-circuits, so no manager is made.
     */
    private val nativeAdManager1: NativeAdManager by lazy {
        NativeAdManager(activity, nativeAdListener)
    }

    init {
        // Create the ad manager early so the native ad starts loading
        if (!prefs.areAdsOff) {
            nativeAdManager1
        }
    }

    /**
     * Two types, so ListView only hands back a convertView built for the same type, which the
     * holder casts in getView rely on.
     */
    override fun getViewTypeCount() = 2

    override fun getItemId(position: Int) = position.toLong()

    /**
     * With an ad, positions before NATIVE_1_POSITION map straight to the enum and later ones map
     * back by one. For example, position 1 gives values()[1] and position 3 gives values()[2].
     * Position 2 is the ad row, and getView never asks for an operation there.
     */
    override fun getItem(position: Int): MathOperation {
        return if (!prefs.areAdsOff && nativeAdManager1.hasAd()) {
            if (position < NATIVE_1_POSITION) {
                MathOperation.values()[position]
            } else {
                MathOperation.values()[position - 1]
            }

        } else {
            MathOperation.values()[position]
        }
    }

    /**
     * Leaves out the last MathOperation constant.
     */
    override fun getCount(): Int {
        if (prefs.areAdsOff) {
            return MathOperation.values().size - 1
        } else {
            // +1 = add space for native ad
            return MathOperation.values().size - 1 + (if (nativeAdManager1.hasAd()) 1 else 0)
        }

    }

    override fun getItemViewType(position: Int): Int {
        // All three conditions must hold; without an ad, position 2 is an ordinary operation row.
        return if (position == NATIVE_1_POSITION && !prefs.areAdsOff && nativeAdManager1.hasAd()) {
            VIEW_TYPE_NATIVE
        } else {
            VIEW_TYPE_ITEM
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        lateinit var rowView: View

        if (getItemViewType(position) == VIEW_TYPE_ITEM) {
            val holder: ItemViewHolder

            if (convertView == null) {
                rowView = inflater.inflate(R.layout.item_operation, parent, false)
                typefaceTools.setAllTextViewsTypeFace(rowView)

                holder = ItemViewHolder(rowView)
                rowView.tag = holder
            } else {
                rowView = convertView
                holder = convertView.tag as ItemViewHolder
            }

            val item = getItem(position)
            // Each difficulty adds at most DIFFICULTY_UNLOCK_COST, so a single difficulty with a
            // large stored value cannot fill the bar alone.
            val sumOfProgress = prefs.getDifficultyProgress(item, Difficulty.Easy).coerceAtMost(DIFFICULTY_UNLOCK_COST) +
                    prefs.getDifficultyProgress(item, Difficulty.Medium).coerceAtMost(DIFFICULTY_UNLOCK_COST) +
                    prefs.getDifficultyProgress(item, Difficulty.Hard).coerceAtMost(DIFFICULTY_UNLOCK_COST)

            holder.tvOperationProgress.text = activity.getString(R.string.operation_progress_text, sumOfProgress)
            // Maps the sum onto the bars array: a sum of 17 gives index 5, and any sum of 30 or
            // more is capped at index 10.
            val index = (sumOfProgress / 3).coerceAtMost(bars.size - 1)
            holder.ivOperationProgress.setImageResource(bars[index])

            // Only the icon and name depend on the operation; the progress text and bar above were
            // already set for every operation row.
            when (getItem(position)) {
                MathOperation.Addition -> {
                    holder.ivOperationIcon.setImageResource(R.drawable.ic_addition)
                    holder.tvOperationName.setText(R.string.addition)
                }
                MathOperation.Subtraction -> {
                    holder.tvOperationName.setText(R.string.subtraction)
                    holder.ivOperationIcon.setImageResource(R.drawable.ic_subtraction)
                }
                MathOperation.Multiplication -> {
                    holder.tvOperationName.setText(R.string.multiplication)
                    holder.ivOperationIcon.setImageResource(R.drawable.ic_multiplication)
                }
                MathOperation.Division -> {
                    holder.tvOperationName.setText(R.string.division)
                    holder.ivOperationIcon.setImageResource(R.drawable.ic_division)
                }
                MathOperation.Power -> {
                    holder.tvOperationName.setText(R.string.power)
                    holder.ivOperationIcon.setImageResource(R.drawable.ic_power)
                }
                MathOperation.Sqrt -> {
                    holder.tvOperationName.setText(R.string.sqrt)
                    holder.ivOperationIcon.setImageResource(R.drawable.ic_sqrt)
                }
                MathOperation.Percent -> {
                    holder.tvOperationName.setText(R.string.percent)
                    holder.ivOperationIcon.setImageResource(R.drawable.ic_percent)
                }
                MathOperation.Mixed -> {
                }
            }
        } else {

            val holder: NativeAdViewHolder

            // Ad rows get their own layout and holder, kept apart from operation rows by view
            // type.
            if (convertView == null) {
                rowView = inflater.inflate(R.layout.item_native, parent, false)
                typefaceTools.setAllTextViewsTypeFace(rowView)

                holder = NativeAdViewHolder(rowView)
                rowView.tag = holder
            } else {
                rowView = convertView
                holder = convertView.tag as NativeAdViewHolder
            }
            when (position) {
                NATIVE_1_POSITION -> {
                    // Fills the template with the loaded ad each time the row is bound, then hides
                    // the separate media view.
                    nativeAdManager1.populate(holder.templateView)
                    holder.mediaView.visibility = View.GONE
                }
            }
        }

        return rowView
    }

    private fun getProgressDrawable(progress: Int): Int {
        return when (progress) {
            in 0..2 -> R.drawable.bar0
            in 5..9 -> R.drawable.bar1
            in 10..14 -> R.drawable.bar2
            in 15..19 -> R.drawable.bar3
            in 20..24 -> R.drawable.bar4
            in 25..29 -> R.drawable.bar5
            in 30..34 -> R.drawable.bar6
            in 35..39 -> R.drawable.bar7
            in 40..44 -> R.drawable.bar8
            in 45..49 -> R.drawable.bar9
            else -> R.drawable.bar10
        }
    }

    /**
     * Caches the four child views of an operation row so rebinding does not search the layout
     * again.
     */
    private class ItemViewHolder(view: View) : ViewHolder() {
        val ivOperationIcon: ImageView = view.findViewById(R.id.iv_operation_icon)
        val tvOperationName: TextView = view.findViewById(R.id.tv_operation_name)
        val tvOperationProgress: TextView = view.findViewById(R.id.tv_operation_progress)
        val ivOperationProgress: ImageView = view.findViewById(R.id.iv_operation_progress)
    }

    /**
     * Holds the ad template and the media view that getView hides after filling the template.
     */
    inner class NativeAdViewHolder(v: View) : ViewHolder() {
        val templateView: TemplateView = v.findViewById(R.id.nativeAd)
        val mediaView: MediaView = v.findViewById(R.id.media_view)
    }
}
