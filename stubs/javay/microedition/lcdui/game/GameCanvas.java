package javay.microedition.lcdui.game;

/**
 * Stand-in for the phone vendor's GameCanvas, which no registry serves: the real MIDP GameCanvas
 * whose key events are handed to the KeyPressed and KeyReleased hooks.
 */
public abstract class GameCanvas extends javax.microedition.lcdui.game.GameCanvas
{
    protected GameCanvas(boolean suppressKeyEvents)
    {
        super(suppressKeyEvents);
    }

    protected void keyPressed(int keyCode)
    {
        KeyPressed(keyCode);
    }

    protected void keyReleased(int keyCode)
    {
        KeyReleased(keyCode);
    }

    protected void KeyPressed(int keyCode)
    {
    }

    protected void KeyReleased(int keyCode)
    {
    }
}
