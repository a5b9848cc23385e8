/**
 * Global switches, all on by default, readable and writable from anywhere.
 */
public final class RenderConfig
{
    public static boolean musicEnabled = true;
    public static boolean effectsEnabled = true;
    public static boolean clampToScreen = true;
}
