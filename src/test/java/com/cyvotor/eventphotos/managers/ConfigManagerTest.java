/*
 * Checks ConfigManager's built-in values for the home banner, the stream banners and the
 * post-event window. It also counts the CONFIG_MANAGER_INITIALIZED events posted on the default
 * EventBus while initialize and fetchConfig run. The test object subscribes itself only around
 * those two calls, so onUIEvent collects just the events they cause.
 */
package com.cyvotor.eventphotos.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyvotor.eventphotos.events.UIEvents;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

    private final List<UIEvents.Event> posted = new ArrayList<>();

    @Subscribe
    public void onUIEvent(UIEvents event) {
        posted.add(event.getEvent());
    }

    @Test
    public void initializeAndFetchPostTheDefaultBannerValues() {
        ConfigManager config = ConfigManager.getInstance();
        // Runs queued main-looper work before subscribing, so posts left over from start-up or
        // getInstance are not counted.
        shadowOf(Looper.getMainLooper()).idle();
        EventBus.getDefault().register(this);
        try {
            config.initialize(RuntimeEnvironment.getApplication());
            shadowOf(Looper.getMainLooper()).idle();
            config.fetchConfig();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // The finally block unregisters even if a call throws, so this instance never stays on
            // the shared default bus.
            EventBus.getDefault().unregister(this);
        }

        // Only CONFIG_MANAGER_INITIALIZED is counted; other event types may also be in posted.
        assertEquals(2, posted.stream().filter(e -> e == UIEvents.Event.CONFIG_MANAGER_INITIALIZED).count());
        assertFalse(config.showHomeBanner());
        assertEquals("Tell us what you think", config.getHomeBannerConfig().getTitle());
        assertEquals("stream_banner_feedback", config.getStreamBannerConfig().getMessageKey());
        assertEquals("Keep your photos", config.getAnonymousStreamBannerConfig().getTitle());
        assertEquals(Long.valueOf(48), config.getPostEventWindowHours());
    }
}
