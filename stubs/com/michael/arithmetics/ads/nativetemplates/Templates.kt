// Stand-in for the native ad templates, an ad renderer: the template shows the ad's headline above
// the children its layout gives it, on the main background its style gives.
package com.michael.arithmetics.ads.nativetemplates

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.ads.formats.UnifiedNativeAd

class TemplateView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val headline = TextView(context)

    var nativeAd: UnifiedNativeAd? = null
        set(value) {
            field = value
            headline.text = value?.headline
        }

    init {
        orientation = VERTICAL
        addView(headline)
    }

    fun setStyles(styles: NativeTemplateStyle) {
        background = styles.mainBackgroundColor
    }
}

class NativeTemplateStyle private constructor(val mainBackgroundColor: ColorDrawable?) {
    class Builder {
        private var mainBackgroundColor: ColorDrawable? = null

        fun withMainBackgroundColor(color: ColorDrawable) = apply { mainBackgroundColor = color }

        fun build() = NativeTemplateStyle(mainBackgroundColor)
    }
}
