package com.cyvotor.eventphotos.helpers

/**
 * Taps on the buttons SwipeController reveals, with the adapter position of the row. Both do
 * nothing unless overridden.
 */
open class SwipeControllerActions {

    open fun onLeftClicked(position: Int) {}

    open fun onRightClicked(position: Int) {}
}
