package com.aphyr.riemann.client;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/** Runs a client's periodic tasks on one daemon thread, so that they never keep the program alive. */
public class RiemannScheduler extends ScheduledThreadPoolExecutor {
    public RiemannScheduler() {
        // One thread, so a client's tasks never run at the same time.
        super(1, task -> {
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            return thread;
        });
    }
}
