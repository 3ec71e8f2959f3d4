/*
 * Unlike the Firebase client, requests carry no auth or App Check tokens and set no timeout, and
 * failures arrive as IOException rather than FirebaseFunctionsException.
 */
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * Stand-in for Cloud Functions for Firebase's callable reference (not served): call(data) POSTs
 * {"data": data} as JSON to the function's URL on a background thread and completes with the
 * answer's "result"; an error status or an answer without a result fails the task.
 */
public class HttpsCallableReference {

    private final FirebaseFunctions functions;
    private final String url;

    HttpsCallableReference(FirebaseFunctions functions, String url) {
        this.functions = functions;
        this.url = url;
    }

    public Task<HttpsCallableResult> call(Object data) {
        String body = new Gson().toJson(Collections.singletonMap("data", data));
        TaskCompletionSource<HttpsCallableResult> source = new TaskCompletionSource<>();
        functions.executor.execute(() -> {
            try {
                source.setResult(post(body));
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    private HttpsCallableResult post(String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = in != null ? read(in) : "";
            JsonElement answer = text.isEmpty() ? null : JsonParser.parseString(text);
            JsonObject object = answer != null && answer.isJsonObject() ? answer.getAsJsonObject() : null;
            if (status != HttpURLConnection.HTTP_OK || object == null || !object.has("result")) {
                String message = object != null && object.has("error") ? object.get("error").toString() : text;
                throw new IOException("Callable " + url + " failed with status " + status + ": " + message);
            }
            // Gson turns every JSON number in the result into a Double, where the Firebase client
            // gives Integer or Long for whole numbers.
            return new HttpsCallableResult(new Gson().fromJson(object.get("result"), Object.class));
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = stream.read(buffer); n != -1; n = stream.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString(StandardCharsets.UTF_8.name());
        }
    }
}
