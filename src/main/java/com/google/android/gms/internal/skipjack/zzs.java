/*
 * Thread pool of three workers that can be paused. It starts paused, and each worker blocks in
 * beforeExecute until zzb resumes it; zza pauses again for tasks not yet started.
 */
package com.google.android.gms.internal.skipjack;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

final class zzs extends ThreadPoolExecutor {
    private boolean zza;
    private final ReentrantLock zzb;
    private final Condition zzc;

    zzs(int corePoolSize, int maxPoolSize, long keepAliveTime, TimeUnit timeUnit, BlockingQueue<Runnable> blockingQueue) {
        super(3, 3, 10, timeUnit, blockingQueue);
        this.zza = true;
        this.zzb = new ReentrantLock();
        this.zzc = this.zzb.newCondition();
    }

    // Worker threads wait here while execution is paused.
    @Override
    protected final void beforeExecute(Thread thread, Runnable runnable) {
        super.beforeExecute(thread, runnable);
        this.zzb.lock();
        try {
            // A loop rather than a single wait keeps the worker parked across spurious wakeups or
            // a re-pause. An interrupt restores the thread's flag and lets the task run.
            while (this.zza) {
                this.zzc.await();
            }
        } catch (InterruptedException e) {
            thread.interrupt();
        } finally {
            this.zzb.unlock();
        }
    }

    final void zza() {
        this.zzb.lock();
        try {
            this.zza = true;
        } finally {
            this.zzb.unlock();
        }
    }

    final void zzb() {
        this.zzb.lock();
        try {
            this.zza = false;
            // signalAll wakes every parked worker, not just one.
            this.zzc.signalAll();
        } finally {
            this.zzb.unlock();
        }
    }
}
