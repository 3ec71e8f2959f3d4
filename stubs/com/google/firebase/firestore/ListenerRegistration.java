/*
 * Stand-in for Firestore's ListenerRegistration (Firestore is not served): remove() stops a
 * snapshot listener; nothing reaches it afterwards.
 */
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
