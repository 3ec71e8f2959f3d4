/*
 * Stand-in for Firebase Authentication (a sign-in service, not served): plain in-memory accounts
 * for the process. Email accounts and anonymous ones get random 28-character uids; sign-in,
 * account creation and password reset answer through completed play-services Tasks. No mail is
 * sent.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final String UID_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    static final String NO_USER = "There is no user record corresponding to this identifier. The user may have been deleted.";
    static final String WRONG_PASSWORD = "The password is invalid or the user does not have a password.";
    static final String EMAIL_TAKEN = "The email address is already in use by another account.";

    /** Accounts with an email address, by the address in lower case. */
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    /**
     * Held only in memory, so a restart signs everyone out and forgets every account, unlike
     * Firebase, which keeps the signed-in user across app restarts.
     */
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        requireText(password);
        FirebaseUser user = accounts.get(key(email));
        if (user == null) {
            return failed(NO_USER);
        }
        if (!user.hasPassword(password)) {
            return failed(WRONG_PASSWORD);
        }
        currentUser = user;
        return succeeded(new AuthResult(user));
    }

    /**
     * Any non-empty password and any non-empty email text is accepted here, whereas Firebase
     * rejects badly formed addresses and passwords shorter than six characters.
     */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        requireText(password);
        if (accounts.containsKey(key(email))) {
            return failed(EMAIL_TAKEN);
        }
        FirebaseUser user = new FirebaseUser(newUid(), email, password);
        accounts.put(key(email), user);
        currentUser = user;
        return succeeded(new AuthResult(user));
    }

    /** Signs in a new anonymous account, or answers the signed-in one if it is anonymous. */
    public synchronized Task<AuthResult> signInAnonymously() {
        if (currentUser == null || !currentUser.isAnonymous()) {
            currentUser = new FirebaseUser(newUid(), null, null);
        }
        return succeeded(new AuthResult(currentUser));
    }

    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (!accounts.containsKey(key(email))) {
            return failed(NO_USER);
        }
        return succeeded(null);
    }

    /** Gives an anonymous account the email and password of credential. */
    synchronized Task<AuthResult> link(FirebaseUser user, AuthCredential credential) {
        if (!user.isAnonymous()) {
            return failed("User has already been linked to the given provider.");
        }
        String key = key(credential.email);
        if (accounts.containsKey(key)) {
            return failed("This credential is already associated with a different user account.");
        }
        user.becomeEmailAccount(credential.email, credential.password);
        accounts.put(key, user);
        return succeeded(new AuthResult(user));
    }

    synchronized Task<AuthResult> reauthenticate(FirebaseUser user, AuthCredential credential) {
        if (user.getEmail() == null || !key(credential.email).equals(key(user.getEmail()))) {
            return failed("The supplied credentials do not correspond to the previously signed in user.");
        }
        if (!user.hasPassword(credential.password)) {
            return failed(WRONG_PASSWORD);
        }
        return succeeded(new AuthResult(user));
    }

    /**
     * This always succeeds, unlike Firebase, which can refuse deletion with a
     * recent-login-required error when the last sign-in is too old.
     */
    synchronized Task<Void> delete(FirebaseUser user) {
        if (user.getEmail() != null) {
            accounts.remove(key(user.getEmail()));
        }
        if (currentUser == user) {
            currentUser = null;
        }
        return succeeded(null);
    }

    /** Email addresses match without regard to case. */
    private static String key(String email) {
        requireText(email);
        return email.trim().toLowerCase(Locale.ROOT);
    }

    static void requireText(String text) {
        if (text == null || text.isEmpty()) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
    }

    private static String newUid() {
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 28; i++) {
            uid.append(UID_CHARACTERS.charAt(RANDOM.nextInt(UID_CHARACTERS.length())));
        }
        return uid.toString();
    }

    static <T> Task<T> succeeded(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setResult(result);
        return source.getTask();
    }

    /**
     * Failures are plain Exceptions carrying Firebase's message text, not the
     * FirebaseAuthException subclasses with error codes that Firebase gives.
     */
    static <T> Task<T> failed(String message) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setException(new Exception(message));
        return source.getTask();
    }
}
