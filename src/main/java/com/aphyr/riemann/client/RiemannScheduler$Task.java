package com.aphyr.riemann.client;

/** A periodic task, handed the client that it runs for. */
public interface RiemannScheduler$Task {
    /**
     * client is the one whose every scheduled this task.
     */
    void run(AbstractRiemannClient client);
}
