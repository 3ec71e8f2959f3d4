/*
 * Button whose text uses FontHelper's Lato bold typeface. Unlike the text views in this package,
 * it leaves line spacing at the default. Each constructor sets the typeface after super,
 * overriding any XML typeface.
 */
package com.cyvotor.eventphotos.extensions;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.cyvotor.eventphotos.helpers.FontHelper;

public class LatoButton extends AppCompatButton {
    public LatoButton(Context context) {
        super(context);
        this.setTypeface(FontHelper.getLatoBold(context));
    }

    public LatoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setTypeface(FontHelper.getLatoBold(context));
    }

    public LatoButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setTypeface(FontHelper.getLatoBold(context));
    }
}
