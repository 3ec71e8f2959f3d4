/*
 * Text view that always draws with the Chrono regular typeface from FontHelper and with the shared
 * line-spacing multiplier. The same setup is repeated in each of the three constructors, so a
 * change has to be made in all three.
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
public class ChronoRegularTextView extends AppCompatTextView {
    public ChronoRegularTextView(Context context) {
        super(context);
        // Zero extra spacing; only the multiplier from Constants scales the line height.
        this.setLineSpacing(0, Constants.TEXTVIEW_LINE_SPACING_MULTIPLIER);
        // Set after super, so it replaces any typeface the super constructor applied from XML
        // attributes.
        this.setTypeface(FontHelper.getChronoRegular(context));
    }

    public ChronoRegularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setLineSpacing(0, Constants.TEXTVIEW_LINE_SPACING_MULTIPLIER);
        this.setTypeface(FontHelper.getChronoRegular(context));
    }

    public ChronoRegularTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setLineSpacing(0, Constants.TEXTVIEW_LINE_SPACING_MULTIPLIER);
        this.setTypeface(FontHelper.getChronoRegular(context));
    }
}
