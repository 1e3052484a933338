package com.miveza.slotsbonuses.labels

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

/**
 * The reward buttons' label: a TextView in large bold type.
 */
class TextViewBig(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    init {
        textSize = 20f
        setTypeface(typeface, android.graphics.Typeface.BOLD)
    }
}
