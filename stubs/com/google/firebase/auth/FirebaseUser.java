/*
 * Stand-in for Firebase Authentication's FirebaseUser (a sign-in service, not served): an
 * in-memory account of the FirebaseAuth stand-in, anonymous until it has an email address.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {
    private final String uid;
    private String email;
    private String password;

    FirebaseUser(String uid, String email, String password) {
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public synchronized String getEmail() {
        return email;
    }

    public synchronized boolean isAnonymous() {
        return email == null;
    }

    public Task<Void> delete() {
        return FirebaseAuth.getInstance().delete(this);
    }

    /**
     * This always succeeds and accepts any non-empty password, unlike Firebase, which asks for a
     * recent sign-in and at least six characters.
     */
    public Task<Void> updatePassword(String password) {
        FirebaseAuth.requireText(password);
        synchronized (this) {
            this.password = password;
        }
        return FirebaseAuth.succeeded(null);
    }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        return FirebaseAuth.getInstance().link(this, credential);
    }

    public Task<AuthResult> reauthenticateAndRetrieveData(AuthCredential credential) {
        return FirebaseAuth.getInstance().reauthenticate(this, credential);
    }

    synchronized boolean hasPassword(String password) {
        return this.password != null && this.password.equals(password);
    }

    synchronized void becomeEmailAccount(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
