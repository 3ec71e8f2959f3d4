/*
 * A short link made by these builders resolves only through the in-process table of this stub's
 * FirebaseDynamicLinks. It names no page that a browser or another device could open, unlike the
 * hosted links of Firebase Dynamic Links.
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Firebase Dynamic Links' link builder (not served). The long link is the link domain
 * with the deep link and the app parameters as query parameters (link, apn, amv, ibi, isi, imv,
 * ius); shortening hands the long link to FirebaseDynamicLinks, which remembers the pair.
 */
public class DynamicLink {

    private final Uri uri;

    private DynamicLink(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public static class Builder {

        private final FirebaseDynamicLinks owner;
        private Uri link;
        private Uri longLink;
        private String domain;
        private AndroidParameters androidParameters;
        private IosParameters iosParameters;

        Builder(FirebaseDynamicLinks owner) {
            this.owner = owner;
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setLongLink(Uri longLink) {
            this.longLink = longLink;
            return this;
        }

        public Builder setDynamicLinkDomain(String domain) {
            this.domain = domain;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters androidParameters) {
            this.androidParameters = androidParameters;
            return this;
        }

        public Builder setIosParameters(IosParameters iosParameters) {
            this.iosParameters = iosParameters;
            return this;
        }

        /**
         * Needs the deep link and the link domain.
         */
        public DynamicLink buildDynamicLink() {
            if (link == null || domain == null || domain.isEmpty()) {
                throw new IllegalArgumentException("A dynamic link needs a link and a link domain");
            }
            Uri.Builder builder = Uri.parse(domain.contains("://") ? domain : "https://" + domain)
                    .buildUpon()
                    .path("/")
                    .appendQueryParameter("link", link.toString());
            if (androidParameters != null) {
                builder.appendQueryParameter("apn", androidParameters.packageName)
                        .appendQueryParameter("amv", String.valueOf(androidParameters.minimumVersion));
            }
            if (iosParameters != null) {
                builder.appendQueryParameter("ibi", iosParameters.bundleId);
                appendIfSet(builder, "isi", iosParameters.appStoreId);
                appendIfSet(builder, "imv", iosParameters.minimumVersion);
                appendIfSet(builder, "ius", iosParameters.customScheme);
            }
            return new DynamicLink(builder.build());
        }

        /**
         * Shortens the long link given, or else the one built from the parts.
         */
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            try {
                // Firebase sends the parts to its link server and completes the task later, and it
                // can fail for network or project reasons. Here the task is already complete when
                // returned, and the only failure is an IllegalArgumentException from a missing
                // link, a missing domain or a long link without scheme or authority.
                Uri shortLink = owner.shorten(longLink != null ? longLink : buildDynamicLink().getUri());
                return Tasks.forResult(() -> shortLink);
            } catch (IllegalArgumentException e) {
                return Tasks.forException(e);
            }
        }

        private static void appendIfSet(Uri.Builder builder, String name, String value) {
            if (value != null) {
                builder.appendQueryParameter(name, value);
            }
        }
    }

    public static class AndroidParameters {

        private final String packageName;
        private final int minimumVersion;

        private AndroidParameters(String packageName, int minimumVersion) {
            this.packageName = packageName;
            this.minimumVersion = minimumVersion;
        }

        public static class Builder {

            private final String packageName;
            private int minimumVersion;

            public Builder(String packageName) {
                this.packageName = packageName;
            }

            public Builder setMinimumVersion(int minimumVersion) {
                this.minimumVersion = minimumVersion;
                return this;
            }

            public AndroidParameters build() {
                return new AndroidParameters(packageName, minimumVersion);
            }
        }
    }

    public static class IosParameters {

        private final String bundleId;
        private final String appStoreId;
        private final String minimumVersion;
        private final String customScheme;

        private IosParameters(String bundleId, String appStoreId, String minimumVersion, String customScheme) {
            this.bundleId = bundleId;
            this.appStoreId = appStoreId;
            this.minimumVersion = minimumVersion;
            this.customScheme = customScheme;
        }

        public static class Builder {

            private final String bundleId;
            private String appStoreId;
            private String minimumVersion;
            private String customScheme;

            public Builder(String bundleId) {
                this.bundleId = bundleId;
            }

            public Builder setAppStoreId(String appStoreId) {
                this.appStoreId = appStoreId;
                return this;
            }

            public Builder setMinimumVersion(String minimumVersion) {
                this.minimumVersion = minimumVersion;
                return this;
            }

            public Builder setCustomScheme(String customScheme) {
                this.customScheme = customScheme;
                return this;
            }

            public IosParameters build() {
                return new IosParameters(bundleId, appStoreId, minimumVersion, customScheme);
            }
        }
    }
}
