/*
 * Edit field that uses FontHelper's Roboto regular typeface and leaves line spacing at its
 * default. The typeface is applied in all three constructors after super, which overrides any
 * typeface from XML attributes.
 */
package com.cyvotor.eventphotos.extensions;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.cyvotor.eventphotos.helpers.FontHelper;

/**
 * Custom typeface edit text
 */
public class RobotoEditText extends AppCompatEditText {
    public RobotoEditText(Context context) {
        super(context);
        this.setTypeface(FontHelper.getRobotoRegular(context));
    }

    public RobotoEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setTypeface(FontHelper.getRobotoRegular(context));
    }

    public RobotoEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setTypeface(FontHelper.getRobotoRegular(context));
    }
}
