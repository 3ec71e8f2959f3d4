/*
 * Stand-in for Cloud Storage for Firebase (not served): objects are files under
 * "firebase-storage" in the app's files folder (the temporary folder when there is no app), and
 * download URLs are file: URIs of those files. Uploads copy the bytes at once and answer through
 * completed play-services Tasks.
 */
package com.google.firebase.storage;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private long maxUploadRetryTimeMillis = 600000;

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    /** Kept as set; a local copy never needs a retry. */
    public synchronized long getMaxUploadRetryTimeMillis() {
        return maxUploadRetryTimeMillis;
    }

    public synchronized void setMaxUploadRetryTimeMillis(long maxUploadRetryTimeMillis) {
        this.maxUploadRetryTimeMillis = maxUploadRetryTimeMillis;
    }

    /** The calls carry no Context, so the application is found as library code without one finds it. */
    static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    File root() {
        Context application = application();
        File parent = application != null ? application.getFilesDir() : new File(System.getProperty("java.io.tmpdir"));
        return new File(parent, "firebase-storage");
    }

    static <T> Task<T> succeeded(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setResult(result);
        return source.getTask();
    }

    static <T> Task<T> failed(Exception exception) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setException(exception);
        return source.getTask();
    }
}
