package com.pelnonix.android.task;

import java.util.concurrent.Callable;

/**
 * Usable as Callable or Runnable; run() prints exceptions instead of propagating them.
 */
public abstract class Task implements Callable, Runnable {
    public final void prepare() {
    }

    @Override
    public Object call() throws Exception {
        prepare();
        Object result = execute();
        // Skipped when execute() throws.
        cleanup();
        return result;
    }

    public final void cleanup() {
    }

    public abstract Object execute() throws Exception;

    @Override
    public void run() {
        try {
            call();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
