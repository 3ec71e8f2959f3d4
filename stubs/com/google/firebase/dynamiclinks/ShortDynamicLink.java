package com.google.firebase.dynamiclinks;

import android.net.Uri;

/**
 * Stand-in for Firebase Dynamic Links' short link result (not served).
 */
public interface ShortDynamicLink {

    Uri getShortLink();
}
