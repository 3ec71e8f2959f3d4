package com.google.firebase.functions;

import android.app.Application;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Stand-in for Cloud Functions for Firebase (not served): callables are POSTed over HTTP to the
 * functions base URL, the app's string resource "cloudfunctions_base_url" (the way the real client
 * reads its project settings from resources), followed by the function's name.
 */
public class FirebaseFunctions {

    private static FirebaseFunctions instance;

    private final String baseUrl;
    final Executor executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "FirebaseFunctions");
        thread.setDaemon(true);
        return thread;
    });

    private FirebaseFunctions(String baseUrl) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }

    public static synchronized FirebaseFunctions getInstance() {
        if (instance == null) {
            Application application;
            try {
                application = (Application) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("No application to read the functions base URL from", e);
            }
            int id = application.getResources().getIdentifier("cloudfunctions_base_url", "string",
                    application.getPackageName());
            if (id == 0) {
                throw new IllegalStateException("The string resource cloudfunctions_base_url is missing");
            }
            instance = new FirebaseFunctions(application.getString(id));
        }
        return instance;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(this, baseUrl + name);
    }
}
