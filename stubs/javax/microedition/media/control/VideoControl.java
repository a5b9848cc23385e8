package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Stand-in for the JSR-135 video control, which MicroEmulator does not ship: the members the
 * project calls. No player of the emulator hands one out.
 */
public interface VideoControl extends Control
{
    /**
     * JSR-135 defines the mode constants; this stub declares none.
     */
    Object initDisplayMode(int mode, Object arg);

    void setVisible(boolean visible);

    void setDisplayFullScreen(boolean fullScreenMode);
}
