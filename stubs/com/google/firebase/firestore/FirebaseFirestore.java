/*
 * Stand-in for Firebase Cloud Firestore (not served): a small in-memory document database, one
 * per process, with the calls the app makes. Reads and writes are done at once and handed back as
 * completed play-services Tasks, whose listeners run on the main thread; snapshot listeners are
 * told on the main looper, first with the current result and then after each write that changes
 * it. clearPersistence() empties the database.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    private static Handler mainHandler;

    /**
     * Document path ("events/e1/assets/a1") to its fields. A stored map is never changed once
     * stored: each write stores a new one, so snapshots can keep the maps they were given.
     */
    final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<Registration> registrations = new ArrayList<>();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, path(null, collectionPath, false));
    }

    /**
     * Empties the database. Snapshot listeners stay registered and take the empty result as seen
     * without being told, so only later writes reach them.
     */
    public Task<Void> clearPersistence() {
        synchronized (this) {
            documents.clear();
            for (Registration registration : registrations) {
                registration.last = registration.read();
            }
        }
        return succeeded(null);
    }

    synchronized void write(String documentPath, Map<String, Object> fields) {
        if (fields == null) {
            documents.remove(documentPath);
        } else {
            documents.put(documentPath, fields);
        }
        for (Registration registration : registrations) {
            Object now = registration.read();
            if (!now.equals(registration.last)) {
                registration.last = now;
                registration.post(now);
            }
        }
    }

    @SuppressWarnings("unchecked")
    <T> ListenerRegistration listen(Supplier<T> reader, EventListener<T> listener) {
        Registration registration = new Registration((Supplier<Object>) reader, (EventListener<Object>) listener);
        synchronized (this) {
            registration.last = registration.read();
            registrations.add(registration);
            registration.post(registration.last);
        }
        return registration;
    }

    /** Joins a path and checks that it names a document (an even number of segments) or a collection. */
    static String path(String parent, String relative, boolean document) {
        if (relative == null || relative.isEmpty()) {
            throw new IllegalArgumentException("Provided path must not be null or empty.");
        }
        String path = parent == null ? relative : parent + "/" + relative;
        String[] segments = path.split("/", -1);
        for (String segment : segments) {
            if (segment.isEmpty()) {
                throw new IllegalArgumentException("Invalid path: " + path);
            }
        }
        if ((segments.length % 2 == 0) != document) {
            throw new IllegalArgumentException("Invalid " + (document ? "document" : "collection")
                    + " reference: " + path + " has " + segments.length + " segments");
        }
        return path;
    }

    static <T> Task<T> succeeded(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setResult(result);
        return source.getTask();
    }

    private static synchronized Handler mainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    private final class Registration implements ListenerRegistration {
        private final Supplier<Object> reader;
        private final EventListener<Object> listener;
        private volatile boolean active = true;
        Object last;

        Registration(Supplier<Object> reader, EventListener<Object> listener) {
            this.reader = reader;
            this.listener = listener;
        }

        Object read() {
            return reader.get();
        }

        void post(Object snapshot) {
            mainHandler().post(() -> {
                if (active) {
                    listener.onEvent(snapshot, null);
                }
            });
        }

        @Override
        public void remove() {
            active = false;
            synchronized (FirebaseFirestore.this) {
                registrations.remove(this);
            }
        }
    }
}
