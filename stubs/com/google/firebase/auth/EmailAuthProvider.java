/*
 * Stand-in for Firebase Authentication's EmailAuthProvider (a sign-in service, not served): makes
 * the email-and-password credential the FirebaseUser stand-in links and reauthenticates with.
 */
package com.google.firebase.auth;

public class EmailAuthProvider {
    private EmailAuthProvider() {
    }

    public static AuthCredential getCredential(String email, String password) {
        FirebaseAuth.requireText(email);
        FirebaseAuth.requireText(password);
        return new AuthCredential(email, password);
    }
}
