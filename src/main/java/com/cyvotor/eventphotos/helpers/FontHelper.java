/*
 * Hands out shared Typeface objects for the bundled Lato, Roboto and Chrono font files. Each
 * getter loads its font from the app assets on first use and keeps it in a static field, so later
 * calls in the same process return the same object without reading the assets again.
 */
package com.cyvotor.eventphotos.helpers;

import android.content.Context;
import android.graphics.Typeface;

public class FontHelper {
    // where to look for fonts
    private final static String FONT_LATO_REGULAR = "fonts/Lato-Regular.ttf";
    private final static String FONT_LATO_BOLD = "fonts/Lato-Bold.ttf";
    private final static String FONT_ROBOTO_BOLD = "fonts/Roboto-Bold.ttf";
    private final static String FONT_ROBOTO_REGULAR = "fonts/Roboto-Regular.ttf";
    private final static String FONT_CHRONO_REGULAR = "fonts/Chrono-Regular.otf";

    /**
     * These caches start null and are filled lazily; they last for the life of the process and
     * hold no Context.
     */
    private static Typeface mLatoRegular;
    private static Typeface mLatoBold;
    private static Typeface mRobotoBold;
    private static Typeface mRobotoRegular;
    private static Typeface mChronoRegular;

    /**
     * The context is used only on the first call, while the cached typeface is still null, and
     * every getter below follows the same pattern.
     */
    public static Typeface getLatoRegular(Context context) {
        if (mLatoRegular == null) {
            mLatoRegular = Typeface.createFromAsset(context.getAssets(), FONT_LATO_REGULAR);
        }
        return mLatoRegular;
    }

    public static Typeface getLatoBold(Context context) {
        if (mLatoBold == null) {
            mLatoBold = Typeface.createFromAsset(context.getAssets(), FONT_LATO_BOLD);
        }
        return mLatoBold;
    }

    public static Typeface getRobotoBold(Context context) {
        if (mRobotoBold == null) {
            mRobotoBold = Typeface.createFromAsset(context.getAssets(), FONT_ROBOTO_BOLD);
        }
        return mRobotoBold;
    }

    public static Typeface getRobotoRegular(Context context) {
        if (mRobotoRegular == null) {
            mRobotoRegular = Typeface.createFromAsset(context.getAssets(), FONT_ROBOTO_REGULAR);
        }
        return mRobotoRegular;
    }

    public static Typeface getChronoRegular(Context context) {
        if (mChronoRegular == null) {
            mChronoRegular = Typeface.createFromAsset(context.getAssets(), FONT_CHRONO_REGULAR);
        }
        return mChronoRegular;
    }

}
