package com.mivorio.dev530485.app487404;

/**
 * Work that another thread can ask to stop.
 */
public interface Cancellable {
    /**
     * Only asks; the work stops when it next checks isCancelled.
     */
    void cancel();

    boolean isCancelled();
}
