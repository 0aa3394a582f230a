package com.zenrotro.speedtrappro.worker;

import android.os.Looper;
import android.os.Process;

/**
 * This class extends a system thread with a looper
 * bound to that thread.
 */
public class LooperThread extends Thread {
    Looper looper;
    int priority = Process.THREAD_PRIORITY_FOREGROUND;

    /**
     * Initialize a new looper-thread
     * @param name the name to use internally
     */
    public LooperThread(String name) {
        // The last argument asks for a 1 MiB stack (1024 * 1024 = 1048576 bytes); the platform may
        // ignore it.
        super(new ThreadGroup("STGroup"), (Runnable) null, name, 1024 * 1024);
    }

    /**
     * Gets the associated Looper object of the thread.
     *
     * Returns null if the thread is not alive. Otherwise this
     * blocks until the looper has been set and returns it.
     *
     * @return Looper object of the running thread (can be null)
     */
    public Looper getLooper() {
        if (!isAlive()) {
            return null;
        }

        synchronized (this) {
            // A thread that ends notifies waiters on itself, so rechecking isAlive ends the wait
            // and null is returned.
            while (isAlive() && looper == null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // An interrupt is printed and waiting continues.
                    e.printStackTrace();
                }
            }
        }

        return looper;
    }

    /**
     * Quits the looper of this thread
     *
     * @return true if quit was issued
     */
    public boolean quitLooper() {
        // This may block, as getLooper does, until the looper exists.
        Looper looper = getLooper();

        if (looper != null) {
            looper.quit();
            return true;
        }

        return false;
    }

    @Override
    public void run() {
        Process.myTid();

        Looper.prepare();

        // The looper is published under the lock and all getLooper callers are woken.
        synchronized (this) {
            looper = Looper.myLooper();
            notifyAll();
        }

        // The priority is set after the looper is published and before onLooperReady.
        Process.setThreadPriority(priority);

        onLooperReady();

        Looper.loop();
    }

    protected void onLooperReady() {
        // called on this thread once the looper is prepared,
        // so subclasses need not re-implement the run() method
    }
}
