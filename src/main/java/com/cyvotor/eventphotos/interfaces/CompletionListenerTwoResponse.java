/*
 * Generic callback that delivers two typed results on success, or a message on failure.
 */
package com.cyvotor.eventphotos.interfaces;

public interface CompletionListenerTwoResponse<T1, T2> {
    void onResponse(T1 response1, T2 response2);
    void onFailure(String message);
}
