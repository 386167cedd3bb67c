/*
 * update is called with the current time. It first applies any flags a flush has set. It then
 * either clears the request state when no wait is on, or, during a wait, runs owner on the first
 * call and again once the retry time has passed. VideoFrameTask clears waiting when a key frame
 * arrives.
 */
package app.stream;

/**
 * Key-frame wait of the decoder thread. After a reset or a flush, video frames are dropped until a
 * key frame comes, and one is asked for through owner at once and again every RETRY_MILLIS while
 * the wait lasts.
 */
public final class FrameQueue {
    public static final long RETRY_MILLIS = 1000L;
    public final MainActions owner;
    /** Non-key video frames are dropped while set; a key frame clears it. */
    public boolean waiting = true;
    /** A key frame has been asked for during this wait. */
    public boolean requested;
    /** When the next request is due while still waiting. */
    public Long nextRequestMillis;
    /** Set by a flush: the wait starts again. */
    public boolean resetPending;
    /** Set by a flush: the next request goes out now instead of at its time. */
    public boolean resyncPending;
    public FrameQueue(MainActions owner) { this.owner = owner; }
    public final void update(long nowMillis) {
        if (this.resetPending) {
            this.resetPending = false;
            this.waiting = true;
        }
        if (this.resyncPending) {
            this.resyncPending = false;
            this.requested = false;
        }
        if (!this.waiting) {
            this.requested = false;
            this.nextRequestMillis = null;
        } else if (!this.requested || nowMillis >= this.nextRequestMillis) {
            this.requested = true;
            this.nextRequestMillis = nowMillis + RETRY_MILLIS;
            this.owner.run();
        }
    }
}
