/*
 * Registers two timeouts on the shared system TimerEngine, cancels the first before it can fire
 * and waits on a latch for the second, then checks both tasks' state. The 400 ms sleep outlasts
 * the cancelled task's 200 ms delay, so a late callback would show in the counter.
 */
package com.galvedor.timeout.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.timeout.ITimeoutTask;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class TimerEngineTest {

    @Test
    void timeoutFiresOnceAndCancelledOneNever() throws Exception {
        TimerEngine engine = TimerEngine.getSystemInstance();
        CountDownLatch fired = new CountDownLatch(1);
        AtomicInteger cancelledCalls = new AtomicInteger();

        ITimeoutTask cancelled = engine.registerTimeout(200, null, cancelledCalls::incrementAndGet);
        assertTrue(cancelled.getRemainingTime() > 0);
        cancelled.cancelTimeout();
        ITimeoutTask task = engine.registerTimeout(50, null, fired::countDown);

        // The five-second bound ends the test if the 50 ms timeout never fires.
        assertTrue(fired.await(5, TimeUnit.SECONDS));
        assertTrue(task.hasTimedOut());
        assertEquals(0, task.getRemainingTime());
        Thread.sleep(400);
        assertFalse(cancelled.hasTimedOut());
        // A cancelled task reports no remaining time, the same as one that fired.
        assertEquals(0, cancelled.getRemainingTime());
        assertEquals(0, cancelledCalls.get());
    }
}
