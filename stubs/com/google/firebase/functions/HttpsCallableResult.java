package com.google.firebase.functions;

/**
 * Stand-in for Cloud Functions for Firebase's callable result (not served): the decoded "result"
 * of the function's answer.
 */
public class HttpsCallableResult {

    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
