package com.cyvotor.eventphotos.managers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyvotor.eventphotos.models.Event;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import standin.LocalCloudServer;

@RunWith(RobolectricTestRunner.class)
public class WebserviceManagerTest {

    @Before
    public void startCloudWithAnEvent() {
        LocalCloudServer.start();
        Event event = new Event();
        event.setEventId("event-with-code");
        event.setShareCode("SHARE1");
        FirebaseFirestore.getInstance().collection("events").document(event.getEventId()).set(event.getMap());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void validateShareCodeAnswersFromTheEvents() throws Exception {
        assertEquals(true, validate("SHARE1"));
        assertEquals(false, validate("NOSUCHCODE"));
        assertEquals(false, validate(null));
    }

    private static Boolean validate(String code) throws InterruptedException {
        BlockingQueue<Boolean> answers = new LinkedBlockingQueue<>();
        WebserviceManager.INSTANCE.validateShareCode(code, success -> {
            answers.add(success);
            return Unit.INSTANCE;
        });
        Boolean answer = null;
        for (int i = 0; i < 200 && answer == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            answer = answers.poll(50, TimeUnit.MILLISECONDS);
        }
        return answer;
    }
}
