package com.zenrito.GameOpsNE;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

/** Waits, ten seconds at most, until what a job does on another thread is seen. */
public class Await {
    public static void until(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }
}
