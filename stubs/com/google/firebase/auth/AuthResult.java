/*
 * Stand-in for Firebase Authentication's AuthResult (a sign-in service, not served): the account
 * a sign-in, account creation or link produced.
 */
package com.google.firebase.auth;

public class AuthResult {
    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
