/*
 * Before each test, starts LocalCloudServer and stores one event whose share code is SHARE1. The
 * tests then call WebserviceManager methods that report a Boolean through a Kotlin callback.
 * answer() passes in a callback that puts the Boolean on a blocking queue. It then idles the main
 * looper and polls the queue for up to 200 rounds of 50ms, so answers posted to the main thread
 * and answers from other threads are both caught. If nothing arrives, it returns null, which fails
 * the equals checks.
 */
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
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import standin.LocalCloudServer;

@RunWith(RobolectricTestRunner.class)
public class WebserviceManagerTest {

    @Before
    public void startCloudWithAnEvent() {
        LocalCloudServer.start();
        Event event = new Event();
        event.setEventId("event-with-code");
        event.setShareCode("SHARE1");
        // The event document is built from getMap, like the app's own writes. Idling afterwards
        // applies the write before any call runs.
        FirebaseFirestore.getInstance().collection("events").document(event.getEventId()).set(event.getMap());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void validateShareCodeAnswersFromTheEvents() throws Exception {
        assertEquals(true, validate("SHARE1"));
        assertEquals(false, validate("NOSUCHCODE"));
        // A null code also answers false, not null.
        assertEquals(false, validate(null));
    }

    /**
     * getProducts completes with true; validateShareCodeFunctions calls the callable with the code,
     * which answers the code's event (the manager logs it under "Robin"): true for a stream's code,
     * false for a wrong code or none.
     */
    @Test
    public void getProductsAndTheCallableAnswerFromTheCloud() throws Exception {
        assertEquals(true, answer(done -> WebserviceManager.INSTANCE.getProducts(done)));
        assertEquals(false, answer(done -> WebserviceManager.INSTANCE.validateShareCodeFunctions(null, done)));
        assertEquals(false, answer(done -> WebserviceManager.INSTANCE.validateShareCodeFunctions("NOSUCHCODE", done)));
        assertEquals(true, answer(done -> WebserviceManager.INSTANCE.validateShareCodeFunctions("SHARE1", done)));
        // Only the first entry logged under the tag is checked.
        assertEquals("result = event-with-code", ShadowLog.getLogsForTag("Robin").get(0).msg);
    }

    private static Boolean validate(String code) throws InterruptedException {
        return answer(done -> WebserviceManager.INSTANCE.validateShareCode(code, done));
    }

    private static Boolean answer(Consumer<Function1<Boolean, Unit>> call) throws InterruptedException {
        BlockingQueue<Boolean> answers = new LinkedBlockingQueue<>();
        // A Java lambda that implements Function1<Boolean, Unit> has to return Unit.INSTANCE.
        call.accept(success -> {
            answers.add(success);
            return Unit.INSTANCE;
        });
        Boolean answer = null;
        // The 200 rounds of 50ms cap the wait at about ten seconds.
        for (int i = 0; i < 200 && answer == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            answer = answers.poll(50, TimeUnit.MILLISECONDS);
        }
        return answer;
    }
}
