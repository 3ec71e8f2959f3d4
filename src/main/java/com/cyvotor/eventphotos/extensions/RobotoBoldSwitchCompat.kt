/*
 * A SwitchCompat whose three constructors each apply the shared line spacing multiplier and the
 * bold Roboto typeface from FontHelper, so it looks the same whether built in code or inflated
 * from XML.
 */
package com.cyvotor.eventphotos.extensions

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.SwitchCompat
import com.cyvotor.eventphotos.Constants
import com.cyvotor.eventphotos.helpers.FontHelper

class RobotoBoldSwitchCompat : SwitchCompat {
    constructor(context: Context) : super(context) {
        // No extra spacing is added, and only the multiplier changes the line height.
        setLineSpacing(0.0f, Constants.TEXTVIEW_LINE_SPACING_MULTIPLIER)
        this.typeface = FontHelper.getRobotoBold(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setLineSpacing(0.0f, Constants.TEXTVIEW_LINE_SPACING_MULTIPLIER)
        this.typeface = FontHelper.getRobotoBold(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setLineSpacing(0.0f, Constants.TEXTVIEW_LINE_SPACING_MULTIPLIER)
        this.typeface = FontHelper.getRobotoBold(context)
    }
}
