package com.zalnolin.fmslib;

/**
 * <p>
 *     This is an {@link Thread} with support for cancellation. To make your Runnable interruptible,
 *     call {@link Thread#currentThread()} and see if the return value is an instance of
 *     {@code FMSThread}. If so, then cast the returned {@code currentThread} to a {@code FMSThread}
 *     and check {@link #isCancelled()}.
 * </p>
 *
 */
public class FMSThread extends Thread {

    /**
     * Not volatile, so a cancel() from another thread is not guaranteed to become visible to the
     * running thread promptly.
     */
    private boolean mCancelled = false;

    /**
     * Determines whether the current {@code FMSThread} has been cancelled or not. Will return false
     * if not running in an {@code FMSThread}.
     *
     * @return true if the current {@code FMSThread} has been cancelled; false if running in a
     * non-cancelable thread or if the thread has not been cancelled
     */
    public static boolean isCurrentThreadCancelled() {
        Thread thread = Thread.currentThread();
        // Any other thread type, including the main thread, counts as never cancelled.
        return (thread instanceof FMSThread && ((FMSThread) thread).isCancelled());
    }

    /**
     * Creates a cancelable thread that runs the given {@link Runnable}.
     *
     * @param r the work to run in this thread
     */
    public FMSThread(Runnable r) {
        super(r);
    }

    /**
     * Marks this {@code FMSThread} as cancelled, resulting in {@link #isCancelled()} returning
     * true.
     */
    public void cancel() {
        // Only sets the flag; it does not interrupt the thread, so the work must poll
        // isCancelled() to stop.
        mCancelled = true;
    }

    /**
     * Retrieves whether this {@code FMSThread} has been cancelled or not.
     *
     * @return true if {@link #cancel()} has been called on this FMSThread; otherwise, false
     */
    public boolean isCancelled() {
        return mCancelled;
    }

}
