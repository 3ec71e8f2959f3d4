/*
 * Handles Firebase Cloud Messaging callbacks. A message with both a notification part and an
 * eventId in its data is repackaged into a map and posted to the default EventBus as a
 * NOTIFICATION_RECEIVED event. Messages without a notification part are ignored even when they
 * carry data. Each new registration token is handed to the AccountManager singleton.
 */
package com.cyvotor.eventphotos.services;

import android.util.Log;

import com.cyvotor.eventphotos.events.DataEvents;
import com.cyvotor.eventphotos.managers.AccountManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class FCMMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCMMessagingService";

    public FCMMessagingService() {
        // Runs once per service instance, when it is created, not once per message.
        Log.i(TAG, "Message Notification onMessageReceived started");
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

        // Check if message contains a notification payload.
        if (message.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + message.getNotification().getBody());

            // Check if message contains a data payload.
            if (message.getData() != null) {

                // Keys missing from the data payload come back as null.
                String assetId = message.getData().get("assetId");
                String eventId = message.getData().get("eventId");
                String type = message.getData().get("type");

                // eventId is the only required key; assetId is put even when it is null.
                if (eventId != null) {
                    Map<String, Object> dictData = new HashMap<>();
                    dictData.put("eventId", eventId);
                    dictData.put("assetId", assetId);

                    // Type is left out entirely when absent, so subscribers find no key rather
                    // than a null value.
                    if (type != null) {
                        dictData.put("type", type);
                    }

                    // Already known to be non-null from the outer check, so body and title are
                    // always added.
                    if (message.getNotification() != null) {
                        dictData.put("message", message.getNotification().getBody());
                        dictData.put("title", message.getNotification().getTitle());
                    }

                    EventBus.getDefault().post(new DataEvents(DataEvents.Event.NOTIFICATION_RECEIVED, dictData));
                }
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Forwards each refreshed token, with this service as the first argument.
        AccountManager.Companion.getInstance().addUserDeviceToken(this, token, null);
    }
}
