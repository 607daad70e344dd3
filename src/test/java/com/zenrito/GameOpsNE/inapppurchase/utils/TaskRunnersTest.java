/*
 * Checks where CompatibleAsyncTask and RegularAsyncTask run a Callable. record stores the calling
 * thread and its looper and then opens the latch, and each test awaits the latch before reading
 * them. A third test gives both runners a throwing Callable and reads the ERROR lines logged under
 * each runner's class-name tag.
 */
package com.zenrito.GameOpsNE.inapppurchase.utils;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.util.Log;

import com.zenrito.GameOpsNE.Await;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TaskRunnersTest {
    /**
     * One run per test; JUnit makes fresh fields for each test.
     */
    private final CountDownLatch ran = new CountDownLatch(1);
    private final AtomicReference<Thread> thread = new AtomicReference<>();
    private final AtomicReference<Looper> looper = new AtomicReference<>();
    /**
     * The stores happen before countDown, so once await returns true both references are set.
     */
    private final Callable<Void> record = () -> {
        thread.set(Thread.currentThread());
        looper.set(Looper.myLooper());
        ran.countDown();
        return null;
    };

    @Test
    public void compatibleRunsOnANewThreadWithItsOwnLooperThatEndsAfterward() throws Exception {
        new CompatibleAsyncTask().run(record);
        assertTrue(ran.await(10, SECONDS));
        assertNotSame(Thread.currentThread(), thread.get());
        assertNotNull(looper.get());
        // The looper belongs to the worker thread itself, not to some other thread.
        assertSame(thread.get(), looper.get().getThread());
        // Waits up to ten seconds; the thread must have ended, so its loop quits after the call.
        thread.get().join(10_000);
        assertFalse(thread.get().isAlive());
    }

    @Test
    public void regularRunsOffTheMainThread() throws Exception {
        new RegularAsyncTask().run(record);
        assertTrue(ran.await(10, SECONDS));
        // This only requires a thread other than the main looper's; it need not be a new one.
        assertNotSame(Looper.getMainLooper().getThread(), thread.get());
    }

    @Test
    public void aThrowingCallableHasItsMessageLoggedUnderTheRunnersTag() throws Exception {
        Callable<Void> fails = () -> {
            throw new IllegalStateException("boom");
        };
        new CompatibleAsyncTask().run(fails);
        new RegularAsyncTask().run(fails);
        for (String tag : new String[] {"CompatibleAsyncTask", "RegularAsyncTask"}) {
            // Logging happens on the worker, so this waits until an error appears. Then exactly
            // one is expected, with the text "Exception while calling func: " followed by the
            // exception's message.
            Await.until(() -> !errors(tag).isEmpty());
            assertEquals(List.of("Exception while calling func: boom"), errors(tag));
        }
    }

    private static List<String> errors(String tag) {
        // Keeps only ERROR items, in the order they were logged.
        return ShadowLog.getLogsForTag(tag).stream()
                .filter(item -> item.type == Log.ERROR).map(item -> item.msg).collect(Collectors.toList());
    }
}
