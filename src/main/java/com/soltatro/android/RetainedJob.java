/*
 * Runs a Callable on the worker executor, then hands the Job holding its result or thrown failure
 * to the main executor. There it goes to the attached observer, or is parked in undelivered until
 * the next attach. running and undelivered together make pending() true, so a finished but unseen
 * job still blocks new submissions. The fields are guarded by the instance monitor, while observer
 * callbacks run outside the lock.
 */
package com.soltatro.android;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * One background job at a time that outlives the activity that submitted it. A job that finishes
 * while no observer is attached is kept and delivered on the next attach.
 */
final class RetainedJob<T> {
    interface Observer<T> { void done(Job<T> job); }

    static final class Job<T> {
        final String key;
        final T metadata;
        Object result;
        Throwable failure;

        Job(String key, T metadata) { this.key = key; this.metadata = metadata; }
    }

    private final Executor worker;
    private final Executor main;
    private Job<T> running;
    private Job<T> undelivered;
    private Observer<T> observer;

    RetainedJob(Executor worker, Executor main) {
        this.worker = worker;
        this.main = main;
    }

    /** Ignored, returning false, while another job is pending. */
    synchronized boolean submit(String key, Callable<?> task, T metadata) {
        if (pending()) return false;
        Job<T> job = new Job<>(key, metadata);
        running = job;
        worker.execute(() -> {
            try {
                job.result = task.call();
            } catch (Throwable failure) {
                // Catching Throwable puts errors as well as exceptions on the job instead of
                // ending the worker task, so finish is still scheduled.
                job.failure = failure;
            }
            main.execute(() -> finish(job));
        });
        return true;
    }

    synchronized boolean pending() { return running != null || undelivered != null; }

    private void finish(Job<T> job) {
        Observer<T> target;
        synchronized (this) {
            running = null;
            target = observer;
            // With no observer the job is kept; a later attach delivers it once and clears it,
            // which is what frees pending() for the next submit.
            if (target == null) undelivered = job;
        }
        if (target != null) target.done(job);
    }

    void attach(Observer<T> candidate) {
        Job<T> job;
        synchronized (this) {
            observer = candidate;
            job = undelivered;
            undelivered = null;
        }
        if (job != null) candidate.done(job);
    }

    synchronized void detach(Observer<T> candidate) {
        // Only the observer currently attached can detach itself, so a stale observer detaching
        // late does not drop a newer one.
        if (observer == candidate) observer = null;
    }
}
