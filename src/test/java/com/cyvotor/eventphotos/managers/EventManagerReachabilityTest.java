package com.cyvotor.eventphotos.managers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.LocalCloudServer;

@RunWith(RobolectricTestRunner.class)
public class EventManagerReachabilityTest {

    /**
     * The application started the connectivity check; under the runs' proxy setting its ping
     * reaches the local cloud server.
     */
    @Test
    public void isReachableTurnsTrueWhileTheCloudServerAnswers() throws InterruptedException {
        LocalCloudServer.start();
        EventManager manager = EventManager.Companion.getInstance();
        for (int i = 0; i < 200 && !manager.isReachable(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(manager.isReachable());
    }
}
