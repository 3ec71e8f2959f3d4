/*
 * A shared singleton callback that ignores the result, whether it reports success or failure.
 */
package com.cyvotor.eventphotos.managers

import com.cyvotor.eventphotos.interfaces.CompletionListener

object ConvertAnonymousToPermanentAccountListener : CompletionListener {
    override fun onComplete(success: Boolean) {}
}
