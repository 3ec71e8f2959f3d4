/*
 * Stand-in for Firestore's EventListener (Firestore is not served): receives snapshots on the
 * main thread; the in-memory database has no failing reads, so error is null.
 */
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
