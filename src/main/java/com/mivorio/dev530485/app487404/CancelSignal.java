package com.mivorio.dev530485.app487404;

/**
 * A flag that one thread sets and the thread doing the work checks as it goes.
 */
public class CancelSignal implements Cancellable {
    /**
     * Volatile, so the working thread sees a cancel set by another thread.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
