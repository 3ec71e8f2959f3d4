/*
 * Callback that reports only whether an asynchronous operation succeeded.
 */
package com.cyvotor.eventphotos.interfaces;

public interface CompletionListener {
    void onComplete(boolean success);
}
