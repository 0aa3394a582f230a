package com.zenrotro.speedtrappro.worker;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * This class is used to dispatch tasks one at a time onto the main thread.
 * <p>
 * Each task is posted to the main looper and the dispatcher waits until
 * the task releases its latch before taking the next one.
 * <p>
 * Tasks added to the queue are dispatched in FIFO order.
 */

public class TaskDispatcher extends Thread {
    /**
     * Unbounded, so enqueue never blocks.
     */
    private LinkedBlockingQueue<Task> tasks;
    private Handler handler;
    private volatile boolean stopped;

    /**
     * Create a new task dispatcher
     */
    public TaskDispatcher() {
        tasks = new LinkedBlockingQueue<>();
        // The handler is bound to the main looper, so every task runs on the main thread, not on
        // this thread.
        handler = new Handler(Looper.getMainLooper());
        stopped = false;
    }

    /**
     * Enqueue a new task onto the tasks queue
     *
     * @param r the Runnable to execute
     */
    public void enqueue(Task r) {
        tasks.add(r);
    }

    /**
     * Stop this dispatcher and interrupt the thread
     */
    public void shutdown() {
        // The flag ends the loop; the interrupt wakes a thread blocked in take, await or sleep.
        stopped = true;
        interrupt();
    }

    @Override
    public void run() {
        Task t;

        while (!stopped) {
            t = null;

            try {
                t = tasks.take();
            }
            catch (InterruptedException e) {
                // will be checked below
            }

            if (isInterrupted()) {
                return;
            }

            if (t == null) {
                // interrupted before a task was taken
                continue;
            }

            // we have a valid task to handle
            CountDownLatch latch = new CountDownLatch(1);
            // Each task gets a fresh latch of count 1.
            t.attachLatch(latch);
            // push onto the main thread
            // which handles the task directly
            handler.post(t);

            // wait for the task to finish
            try {
                // Blocks until the task calls release(); a task that never does holds back every
                // later task.
                latch.await();
            } catch (InterruptedException e) {
                // will be checked below; the catch has cleared the interrupt, but not the flag
            }

            if (stopped || isInterrupted()) {
                return;
            }

            // check if the task requests us to sleep
            long delay = t.getDelayMillis();

            if (delay > 0) {
                try {
                    // The sleep happens on this thread, so it delays the next dispatch without
                    // blocking the main thread.
                    sleep(delay);
                } catch (InterruptedException e) {
                    // the loop condition decides whether to go on
                }
            }
        }
    }
}
