/*
 * Posts a task that releases a latch to the platform thread, then blocks until it runs; the test
 * fails if that takes longer than ten seconds.
 */
package net.talveren.asdk;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.talveren.asdk.core.Core;

/** Bounded waits for the platform thread. */
public class Wait {
    public static void forPlatformThread() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        Core.runOnGreePlatformThread(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        assertTrue("platform thread idle", done.await(10, TimeUnit.SECONDS));
    }
}
