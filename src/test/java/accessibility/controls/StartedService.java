package accessibility.controls;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.amazon.logan.LoganAccessibilityService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;

/** Creates the service as Android does and waits until its worker has run the start task. */
public final class StartedService {
    private StartedService() {}

    public static LoganAccessibilityService create() {
        LoganAccessibilityService service = Robolectric.buildService(LoganAccessibilityService.class).create().get();
        settle(service);
        assertNotNull(service.components);
        return service;
    }

    /** Waits until the service's worker has run everything posted to it so far. */
    public static void settle(LoganAccessibilityService service) {
        CountDownLatch done = new CountDownLatch(1);
        service.worker.post(done::countDown);
        try {
            assertTrue(done.await(60, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
