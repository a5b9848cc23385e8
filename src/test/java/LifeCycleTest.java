/*
 * Takes the MIDlet to the main menu (state 9) and pauses it, then checks that a down key press is
 * ignored. It resumes the MIDlet and presses the left soft key. It then waits up to five seconds
 * for the render thread to end, with no uncaught exception and the running flag cleared.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LifeCycleTest {
    @Test
    public void pauseResumeAndExitEndTheFrameLoop() throws Exception {
        Engine engine = Emulator.startMidlet();
        Emulator.waitState(50);
        Emulator.go(9);
        MID.instance.pauseApp();
        // Keys are not taken while paused.
        MainCanvas.instance.keyPressed(Emulator.DOWN);
        assertEquals(0, engine.input.lastKeyCode);
        MID.instance.startApp();

        // A one-element array lets the anonymous handler store an exception for the test thread to
        // check after the join.
        final Throwable[] failure = new Throwable[1];
        Thread loop = MainCanvas.renderThread;
        loop.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                failure[0] = e;
            }
        });
        // The left soft key of the main menu exits.
        MainCanvas.instance.keyPressed(Emulator.LEFT_SOFT);
        loop.join(5000);
        assertFalse(loop.isAlive());
        assertFalse(MainCanvas.running);
        assertNull(failure[0]);
    }
}
