/*
 * Checks how FCMMessagingService handles a push message with a title, a body and data keys. It
 * must post exactly one NOTIFICATION_RECEIVED DataEvents on the default EventBus, with all four
 * values in its data map.
 */
package com.cyvotor.eventphotos.services;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.cyvotor.eventphotos.events.DataEvents;
import com.google.firebase.messaging.RemoteMessage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FCMMessagingServiceTest {

    /**
     * Collects what the bus delivers to onDataEvent while this test is registered.
     */
    private final List<DataEvents> posted = new ArrayList<>();

    @Subscribe
    public void onDataEvent(DataEvents event) {
        posted.add(event);
    }

    @Test
    public void notificationWithEventIdIsPosted() {
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "New photo");
        bundle.putString("gcm.n.body", "A photo was added to your stream");
        bundle.putString("eventId", "event-1");
        bundle.putString("assetId", "asset-1");

        FCMMessagingService service = Robolectric.setupService(FCMMessagingService.class);
        // The test is registered only around the call. It unregisters in finally, so a thrown
        // error does not leave it subscribed on the shared default bus.
        EventBus.getDefault().register(this);
        try {
            service.onMessageReceived(new RemoteMessage(bundle));
        } finally {
            EventBus.getDefault().unregister(this);
        }

        assertEquals(1, posted.size());
        assertEquals(DataEvents.Event.NOTIFICATION_RECEIVED, posted.get(0).getEvent());
        Map<?, ?> data = (Map<?, ?>) posted.get(0).getData();
        assertEquals("event-1", data.get("eventId"));
        assertEquals("asset-1", data.get("assetId"));
        // The notification body arrives in the data map under the key message, not body.
        assertEquals("New photo", data.get("title"));
        assertEquals("A photo was added to your stream", data.get("message"));
    }
}
