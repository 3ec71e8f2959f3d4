/*
 * Stand-in for FirebaseFirestoreException (Firestore is not served): the error type snapshot
 * listeners are declared with.
 */
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
    public FirebaseFirestoreException(String message) {
        super(message);
    }
}
