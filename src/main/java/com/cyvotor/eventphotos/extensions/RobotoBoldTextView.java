/*
 * Text view with FontHelper's Roboto bold typeface and the shared line-spacing multiplier. All
 * three constructors apply the same setup, so every construction path behaves the same, and a
 * change has to be repeated in each.
 */
package com.cyvotor.eventphotos.extensions;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.cyvotor.eventphotos.Constants;
import com.cyvotor.eventphotos.helpers.FontHelper;

/**
 * Custom typeface textview
 */
public class RobotoBoldTextView extends AppCompatTextView {
    public RobotoBoldTextView(Context context) {
        super(context);
        this.setLineSpacing(0, Constants.TEXTVIEW_LINE_SPACING_MULTIPLIER);
        // Applied after super, so it replaces any XML typeface.
        this.setTypeface(FontHelper.getRobotoBold(context));
    }

    public RobotoBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setLineSpacing(0, Constants.TEXTVIEW_LINE_SPACING_MULTIPLIER);
        this.setTypeface(FontHelper.getRobotoBold(context));
    }

    public RobotoBoldTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setLineSpacing(0, Constants.TEXTVIEW_LINE_SPACING_MULTIPLIER);
        this.setTypeface(FontHelper.getRobotoBold(context));
    }
}
