/*
 * Edit field whose text uses FontHelper's Lato regular typeface. It leaves line spacing untouched.
 * Every constructor applies the typeface after super, so XML typeface settings are replaced.
 */
package com.cyvotor.eventphotos.extensions;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.cyvotor.eventphotos.helpers.FontHelper;

public class LatoEditText extends AppCompatEditText {
    public LatoEditText(Context context) {
        super(context);
        this.setTypeface(FontHelper.getLatoRegular(context));
    }

    public LatoEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setTypeface(FontHelper.getLatoRegular(context));
    }

    public LatoEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setTypeface(FontHelper.getLatoRegular(context));
    }
}
