/*
 * Static text checks for form input: whether an email has a valid shape and whether a string
 * contains or consists of ASCII letters and digits. Each check returns false for null or empty
 * input before any regex runs.
 */
package com.cyvotor.eventphotos.helpers;

import android.text.TextUtils;
import android.util.Patterns;

public class StringHelper {
    public static boolean isValidEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            return false;
        }

        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isEmpty(String text) {
        return TextUtils.isEmpty(text);
    }

    public static boolean containsLowercaseCharacter(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }

        // String.matches must cover the whole string, which is why the class is surrounded by .*;
        // only ASCII a-z counts, so a string whose only letter is accented returns false.
        return value.matches(".*[a-z].*");
    }

    public static boolean containsUppercaseCharacter(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }

        return value.matches(".*[A-Z].*");
    }

    public static boolean containsDigit(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }

        return value.matches(".*[0-9].*");
    }

    public static boolean isAlphanumeric(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }

        // The whole string must be ASCII letters or digits: abc1 gives true and ab c gives false,
        // though containsAlphanumeric accepts ab c.
        return value.matches("[a-zA-Z0-9]+");
    }

    public static boolean containsAlphanumeric(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }

        return value.matches(".*[a-zA-Z0-9].*");
    }
}
