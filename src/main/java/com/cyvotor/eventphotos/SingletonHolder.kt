/*
 * Builds one instance of T lazily from the first argument given to getInstance, using
 * double-checked locking, then drops the creator so later arguments are ignored.
 */
package com.cyvotor.eventphotos

open class SingletonHolder<out T : Any, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile private var instance: T? = null

    fun getInstance(arg: A): T =
            instance ?: synchronized(this) {
                instance ?: creator!!(arg).also {
                    instance = it
                    creator = null
                }
            }
}
