package com.google.firebase.remoteconfig;

/**
 * Stand-in for Firebase Remote Config's settings (not served). The app builds them with no
 * options, so they carry none.
 */
public class FirebaseRemoteConfigSettings {

    private FirebaseRemoteConfigSettings() {
    }

    public static class Builder {

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
