/*
 * Text view with FontHelper's Roboto regular typeface and the shared line-spacing multiplier. The
 * setup is repeated in each constructor, so code-created and XML-inflated views behave alike.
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
public class RobotoRegularTextView extends AppCompatTextView {
    public RobotoRegularTextView(Context context) {
        super(context);
        // Zero extra spacing; only the multiplier from Constants scales the line height.
        this.setLineSpacing(0, Constants.TEXTVIEW_LINE_SPACING_MULTIPLIER);
        // Set after super, so it overrides any typeface from XML attributes.
        this.setTypeface(FontHelper.getRobotoRegular(context));
    }

    public RobotoRegularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setLineSpacing(0, Constants.TEXTVIEW_LINE_SPACING_MULTIPLIER);
        this.setTypeface(FontHelper.getRobotoRegular(context));
    }

    public RobotoRegularTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setLineSpacing(0, Constants.TEXTVIEW_LINE_SPACING_MULTIPLIER);
        this.setTypeface(FontHelper.getRobotoRegular(context));
    }
}
