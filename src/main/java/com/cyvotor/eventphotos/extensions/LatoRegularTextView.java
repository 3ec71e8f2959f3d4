/*
 * Text view with FontHelper's Lato regular typeface and the shared line-spacing multiplier. Each
 * constructor repeats the same two calls, so the code and XML inflation paths behave alike.
 */
package com.cyvotor.eventphotos.extensions;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.cyvotor.eventphotos.Constants;
import com.cyvotor.eventphotos.helpers.FontHelper;

public class LatoRegularTextView extends AppCompatTextView {
    public LatoRegularTextView(Context context) {
        super(context);
        this.setLineSpacing(0, Constants.TEXTVIEW_LINE_SPACING_MULTIPLIER);
        // Runs after super, so it overrides any typeface set in layout XML.
        this.setTypeface(FontHelper.getLatoRegular(context));
    }

    public LatoRegularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setLineSpacing(0, Constants.TEXTVIEW_LINE_SPACING_MULTIPLIER);
        this.setTypeface(FontHelper.getLatoRegular(context));
    }

    public LatoRegularTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setLineSpacing(0, Constants.TEXTVIEW_LINE_SPACING_MULTIPLIER);
        this.setTypeface(FontHelper.getLatoRegular(context));
    }
}
