package com.zenrotro.speedtrappro.worker;

import java.util.concurrent.CountDownLatch;

/**
 * A class used to wrap runnable. The wrapped runnables are pushed
 * to the main thread by the TaskDispatcher, which waits until the
 * task calls release().
 *
 */
public abstract class Task implements Runnable  {
    private CountDownLatch latch;

    public void attachLatch(CountDownLatch latch) {
        this.latch = latch;
    }

    /**
     * TaskDispatcher dispatches nothing more until this is called; calls after the first have no
     * further effect.
     */
    protected void release() {
        if (latch != null) {
            latch.countDown();
        }
    }

    /**
     * Values of zero or less mean no pause after the task.
     */
    public long getDelayMillis() {
        // default implementation - no explicit sleep
        return -1L;
    }
}
