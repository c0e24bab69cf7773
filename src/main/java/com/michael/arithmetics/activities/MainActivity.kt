/*
 * Sets up the main menu: it lists the math operations, opens the difficulty screen for the one
 * tapped, and draws a row of crowns showing the player's crown level. Layout comes from layoutId,
 * and the list, shop and back buttons are wired in onCreate. Each time the screen resumes,
 * onResume refreshes the list and redraws the crowns from prefs.crownLevel.
 */
package com.michael.arithmetics.activities

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import androidx.appcompat.widget.AppCompatImageButton
import com.michael.arithmetics.R
import com.michael.arithmetics.adapters.OperationsAdapter
import com.michael.arithmetics.app.EK_MATH_OPERATION
import com.michael.arithmetics.app.MathOperation
import com.michael.arithmetics.app.prefs
import com.michael.arithmetics.app.typefaceTools
import com.michael.arithmetics.utils.click
import org.jetbrains.anko.startActivity

class MainActivity :BannerActivity() {

    /**
     * Lit crown images, kept parallel to smallCrownInactiveDrawableIds and smallCrownImageViews:
     * index i in each array belongs to the same crown, so all three must stay the same length
     * (eight).
     */
    private val smallCrownDrawableIds  = arrayOf(
        R.drawable.crown1active, R.drawable.crown2active, R.drawable.crown3active, R.drawable.crown4active,
        R.drawable.crown5active, R.drawable.crown6active, R.drawable.crown7active, R.drawable.crown8active)

    private val smallCrownInactiveDrawableIds  = arrayOf(
        R.drawable.crown1inactive, R.drawable.crown2inactive, R.drawable.crown3inactive, R.drawable.crown4inactive,
        R.drawable.crown5inactive, R.drawable.crown6inactive, R.drawable.crown7inactive, R.drawable.crown8inactive)

    /**
     * Lazy, so the views are looked up on first use in onResume, after onCreate has run, rather
     * than while the activity is being constructed.
     */
    private val smallCrownImageViews: Array<ImageView> by lazy {
        arrayOf(findViewById<ImageView>(R.id.ivCrown1),
        findViewById<ImageView>(R.id.ivCrown2),
        findViewById<ImageView>(R.id.ivCrown3),
        findViewById<ImageView>(R.id.ivCrown4),
        findViewById<ImageView>(R.id.ivCrown5),
        findViewById<ImageView>(R.id.ivCrown6),
        findViewById<ImageView>(R.id.ivCrown7),
        findViewById<ImageView>(R.id.ivCrown8))
    }

    companion object {
        const val TAG = "MainActivity"
    }

    /**
     * The same adapter instance feeds the list and supplies the tapped item in the click listener,
     * so positions always match.
     */
    private val operationsAdapter: OperationsAdapter by lazy {
        OperationsAdapter(this)
    }

    /**
     * Always returns the main layout; assigned values are ignored.
     */
    override var layoutId: Int
        get() = R.layout.activity_main
        set(value) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<ListView>(R.id.lv_operations).adapter = operationsAdapter
        findViewById<ListView>(R.id.lv_operations).onItemClickListener =
            object : AdapterView.OnItemClickListener {
                override fun onItemClick(
                    parent: AdapterView<*>?, view: View?,
                    position: Int, id: Long
                ) {
                    click()
                    // The adapter item at the tapped row is the MathOperation passed on to the
                    // next screen.
                    startExercise(operation = operationsAdapter.getItem(position))
                }
            }

        findViewById<AppCompatImageButton>(R.id.ib_shop).setOnClickListener( object : View.OnClickListener {
            override fun onClick(p0: View?) {
                click()
                startActivity<ShopActivity>()
            }

        })

        // Goes through onBackPressed, so a tap here behaves exactly like the system back key.
        findViewById<AppCompatImageButton>(R.id.ibBack).setOnClickListener( object : View.OnClickListener {
            override fun onClick(p0: View?) {
                click()
                onBackPressed()
            }

        })

        // Runs after the views exist and walks the whole window tree, so every text view on this
        // screen gets the app's typeface.
        typefaceTools.setAllTextViewsTypeFace(window.decorView)

    }

    private fun setPlayerLevel(){

        // Every crown is reset to inactive first, so crowns lit for an earlier, higher level do
        // not stay lit.
        smallCrownImageViews.forEachIndexed { i, imageView ->
            imageView.setImageResource(smallCrownInactiveDrawableIds[i])
        }
        var crownLevel = prefs.crownLevel + 1 //считаем с 0
        // Clamped to the number of crowns: a stored level of 2 lights 3 crowns, while a stored
        // level of 10 gives 11 and is cut to 8.
        crownLevel = if (crownLevel > smallCrownDrawableIds.size) smallCrownDrawableIds.size else crownLevel

        for (i in 0 until crownLevel){
            smallCrownImageViews[i].setImageResource(smallCrownDrawableIds[i])
        }
    }

    override fun onResume() {
        super.onResume()

        // Redraws the operation rows each time the screen returns to the foreground.
        operationsAdapter.notifyDataSetChanged()

        setPlayerLevel()

    }

    private fun startExercise(operation: MathOperation) {
        // The operation travels under the EK_MATH_OPERATION key by name, so the receiving screen
        // must read the same key.
        startActivity<ChooseDifficultyActivity>(
            EK_MATH_OPERATION to operation.name
        )
    }



}
