/*
 * Stand-in for Firebase Authentication's AuthCredential (a sign-in service, not served): an email
 * address and password, made by EmailAuthProvider.getCredential.
 */
package com.google.firebase.auth;

public class AuthCredential {
    final String email;
    final String password;

    AuthCredential(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
