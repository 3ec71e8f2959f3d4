/*
 * Stand-in for Firestore's DocumentReference (Firestore is not served): a path in the in-memory
 * database of FirebaseFirestore, with get, set (whole or merged), delete and snapshot listeners.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, FirebaseFirestore.path(path, collectionPath, false));
    }

    public Task<DocumentSnapshot> get() {
        return FirebaseFirestore.succeeded(read());
    }

    /** Replaces the whole document with the fields of data (a map or a bean). */
    public Task<Void> set(Object data) {
        firestore.write(path, Values.fields(data));
        return FirebaseFirestore.succeeded(null);
    }

    /** With SetOptions.merge(), only the given fields change; nested maps merge key by key. */
    public Task<Void> set(Object data, SetOptions options) {
        Map<String, Object> fields = Values.fields(data);
        synchronized (firestore) {
            firestore.write(path, options.merge ? Values.merge(firestore.documents.get(path), fields) : fields);
        }
        return FirebaseFirestore.succeeded(null);
    }

    public Task<Void> delete() {
        firestore.write(path, null);
        return FirebaseFirestore.succeeded(null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.listen(this::read, listener);
    }

    private DocumentSnapshot read() {
        synchronized (firestore) {
            return new DocumentSnapshot(path.substring(path.lastIndexOf('/') + 1), firestore.documents.get(path));
        }
    }
}
