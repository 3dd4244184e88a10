package com.aphyr.riemann.client;

/** An answer that arrives on another thread. */
public interface IPromise<T> {
    /** Waits for the answer and returns it, or throws the failure. */
    T deref();
}
