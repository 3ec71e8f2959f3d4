/*
 * Enumerates three states: no buttons shown, left shown, or right shown.
 */
package com.cyvotor.eventphotos.helpers

enum class ButtonsState {
    GONE,
    LEFT_VISIBLE,
    RIGHT_VISIBLE
}
