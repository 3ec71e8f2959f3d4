/*
 * Text view fixed to FontHelper's Lato bold typeface and the shared line-spacing multiplier. All
 * three constructors repeat this setup so that every inflation path gets it, and a change has to
 * be made in each of them.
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
public class LatoBoldTextView extends AppCompatTextView {
    public LatoBoldTextView(Context context) {
        super(context);
        this.setLineSpacing(0, Constants.TEXTVIEW_LINE_SPACING_MULTIPLIER);
        // Applied after super, so it overrides any typeface given in layout XML.
        this.setTypeface(FontHelper.getLatoBold(context));
    }

    public LatoBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setLineSpacing(0, Constants.TEXTVIEW_LINE_SPACING_MULTIPLIER);
        this.setTypeface(FontHelper.getLatoBold(context));
    }

    public LatoBoldTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setLineSpacing(0, Constants.TEXTVIEW_LINE_SPACING_MULTIPLIER);
        this.setTypeface(FontHelper.getLatoBold(context));
    }
}
