package com.cyvotor.eventphotos.managers

/**
 * A singleton object with no members; it holds no state.
 */
object KitelyManager
