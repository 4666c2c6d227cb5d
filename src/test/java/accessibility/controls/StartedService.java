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
        CountDownLatch started = new CountDownLatch(1);
        service.worker.post(started::countDown);
        try {
            assertTrue(started.await(60, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        assertNotNull(service.components);
        return service;
    }
}
