/*
 * Stand-in for Cloud Storage for Firebase's StorageReference (not served): a path under the
 * stand-in's local folder; putFile copies a file or content URI's bytes there.
 */
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Unlike Firebase, which uploads to a cloud bucket in the background, this stub copies the bytes
 * on the calling thread into a local file.
 */
public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    /** A path below this one; empty segments are dropped ("a//b/" is "a/b"). */
    public StorageReference child(String pathString) {
        if (pathString == null || pathString.isEmpty()) {
            throw new IllegalArgumentException("childName cannot be null or empty");
        }
        StringBuilder child = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                child.append(child.length() == 0 ? "" : "/").append(segment);
            }
        }
        return new StorageReference(storage, child.toString());
    }

    public UploadTask putFile(Uri uri) {
        return putFile(uri, null);
    }

    /** Copies the bytes now; a source that cannot be read fails the task and stores nothing. */
    public UploadTask putFile(Uri uri, StorageMetadata metadata) {
        // The metadata argument is ignored here, while Firebase stores its content type with the
        // object.
        if (path.isEmpty()) {
            throw new IllegalArgumentException("Cannot upload to the root of the bucket");
        }
        File target = file();
        synchronized (storage) {
            File partial = new File(target.getPath() + ".part");
            try (InputStream in = open(uri)) {
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                }
                Files.move(partial.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException | RuntimeException e) {
                partial.delete();
                return new UploadTask(FirebaseStorage.failed(e instanceof IOException ? e : new IOException(e)));
            }
        }
        return new UploadTask(FirebaseStorage.succeeded(new UploadTask.TaskSnapshot()));
    }

    public com.google.android.gms.tasks.Task<Uri> getDownloadUrl() {
        File file = file();
        synchronized (storage) {
            if (!file.isFile()) {
                return FirebaseStorage.failed(new FileNotFoundException("Object does not exist at location: " + path));
            }
        }
        // Firebase answers with an https download URL; this stub gives a file: URI of the local
        // copy.
        return FirebaseStorage.succeeded(Uri.fromFile(file));
    }

    private File file() {
        return new File(storage.root(), path);
    }

    private static InputStream open(Uri uri) throws IOException {
        if (uri == null) {
            throw new FileNotFoundException("No file to upload");
        }
        Context application = FirebaseStorage.application();
        if (uri.getScheme() == null || application == null && "file".equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        if (application == null) {
            throw new FileNotFoundException("No app to resolve " + uri);
        }
        InputStream in = application.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException("Could not open " + uri);
        }
        return in;
    }
}
