/*
 * Builds a shareable Firebase Dynamic Link for an event, which can also point at one asset and
 * carry a share code and an auto-join flag. Query parameters are appended to a deep link in a
 * fixed order. The link is then wrapped with the domain from the string resources, plus Android
 * and iOS app parameters, and the built long link is returned as text.
 */
package com.cyvotor.eventphotos.helpers;

import android.content.Context;
import android.net.Uri;

import com.cyvotor.eventphotos.R;
import com.cyvotor.eventphotos.models.Event;
import com.cyvotor.eventphotos.models.EventAsset;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;

public class DynamicLinkHelper {

    /**
     * Returns null when there is no event or no event id. Example: id e1, asset a2, code s and
     * autoJoin true give the deep-link query ?event=e1&asset=a2&shareCode=s&autoJoin=true; an
     * asset whose id is null adds nothing.
     */
    public static String generateUrl(Context context, Event event, EventAsset asset, String shareCode, boolean autoJoin) {
        if (event == null) {
            return null;
        }

        if (event.getEventId() == null) {
            return null;
        }

        String link = "http://app.example/?event=" + event.getEventId();

        if (asset != null) {
            if (asset.getAssetId() != null) {
                link = link + "&asset=" + asset.getAssetId();
            }
        }

        if (shareCode != null) {
            link = link + "&shareCode=" + shareCode;
        }


        if (autoJoin) {
            link = link + "&autoJoin=true";
        }

        DynamicLink.Builder builder = FirebaseDynamicLinks.getInstance()
                .createDynamicLink()
                .setLink(Uri.parse(link))
                .setDynamicLinkDomain(context.getString(R.string.dynamic_link_domain));
        // Open links with this app on Android
        DynamicLink.AndroidParameters.Builder androidParamsBuilder = new DynamicLink.AndroidParameters.Builder("com.cyvotor.eventphotos.staging");
        androidParamsBuilder.setMinimumVersion(1);
        builder.setAndroidParameters(androidParamsBuilder.build());

        // Open links with this app on iOS
        DynamicLink.IosParameters.Builder iosParamsBuilder = new DynamicLink.IosParameters.Builder("com.cyvotor.eventphotos.staging");
        iosParamsBuilder.setAppStoreId("YOUR_APP_STORE_ID");
        iosParamsBuilder.setMinimumVersion("1.0");
        iosParamsBuilder.setCustomScheme("app.example");

        builder.setIosParameters(iosParamsBuilder.build());
        // buildDynamicLink assembles the long link locally without a network call, and an ofl
        // parameter is then appended to its text.
        return builder.buildDynamicLink().getUri().toString() + "&ofl=http://studio.example";
    }
}
