/*
 * Base for work usable as a Callable or a Runnable: call runs execute between the empty final
 * prepare and cleanup hooks, and cleanup is skipped if execute throws. run wraps call and prints
 * any exception instead of rethrowing it.
 */
package com.pelnonix.android.task;

import java.util.concurrent.Callable;

public abstract class Task<T> implements Callable<T>, Runnable {
    public final void prepare() {
    }

    @Override
    public T call() throws Exception {
        prepare();
        T result = execute();
        cleanup();
        return result;
    }

    public final void cleanup() {
    }

    public abstract T execute() throws Exception;

    @Override
    public void run() {
        try {
            call();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
