/**
 * Lets other threads wait for the next frame of the loop; the engine finishes one frame per
 * update.
 */
public final class FrameSync {
    public final Object monitor = new Object();

    // Waits for the next frame, or 50 ms when the loop is not running.
    public final void waitFrame() {
        synchronized (this.monitor) {
            try {
                // The 50 ms cap lets a waiter go on even when no frame comes.
                this.monitor.wait(50L);
            } catch (InterruptedException ignored) {
            }
        }
    }

    public final void finishFrame() {
        synchronized (this.monitor) {
            // All waiters wake at the end of each update.
            this.monitor.notifyAll();
        }
    }
}
