package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Dynamic Links (not served): a short link is the long link's domain with a
 * random path, and the pairs it made are kept in memory, so an intent opened with a short link it
 * made, or with a long link, resolves to the deep link inside (the long link's "link" parameter).
 */
public class FirebaseDynamicLinks {

    private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();
    private static final String SUFFIX_CHARACTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final int SUFFIX_LENGTH = 17;

    private final Map<String, Uri> longLinks = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public static FirebaseDynamicLinks getInstance() {
        return instance;
    }

    private FirebaseDynamicLinks() {
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder(this);
    }

    /**
     * Answers null for an intent with no link or a link that is not a dynamic link.
     */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent != null ? intent.getData() : null;
        if (data == null) {
            return Tasks.forResult(null);
        }
        Uri longLink;
        synchronized (longLinks) {
            longLink = longLinks.get(data.toString());
        }
        if (longLink == null) {
            longLink = data;
        }
        String link = longLink.isHierarchical() ? longLink.getQueryParameter("link") : null;
        return Tasks.forResult(link != null ? new PendingDynamicLinkData(Uri.parse(link)) : null);
    }

    Uri shorten(Uri longLink) {
        if (longLink == null || longLink.getScheme() == null || longLink.getAuthority() == null) {
            throw new IllegalArgumentException("Not a long dynamic link: " + longLink);
        }
        synchronized (longLinks) {
            Uri shortLink;
            do {
                StringBuilder suffix = new StringBuilder();
                for (int i = 0; i < SUFFIX_LENGTH; i++) {
                    suffix.append(SUFFIX_CHARACTERS.charAt(random.nextInt(SUFFIX_CHARACTERS.length())));
                }
                shortLink = new Uri.Builder().scheme(longLink.getScheme())
                        .authority(longLink.getAuthority()).path(suffix.toString()).build();
            } while (longLinks.containsKey(shortLink.toString()));
            longLinks.put(shortLink.toString(), longLink);
            return shortLink;
        }
    }
}
