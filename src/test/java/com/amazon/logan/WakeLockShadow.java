package com.amazon.logan;

import android.os.PowerManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Robolectric's wake lock takes acquire() without the lock that its isHeld() holds, so a lock
 * acquired on the main thread while the service's worker asks isHeld() can throw
 * ConcurrentModificationException on the worker and end it. Registered for every test in
 * robolectric.properties.
 */
@Implements(PowerManager.WakeLock.class)
public class WakeLockShadow extends ShadowPowerManager.ShadowWakeLock {
    @Implementation
    @Override
    protected synchronized void acquire() {
        super.acquire();
    }
}
