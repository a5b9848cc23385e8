/*
 * Shared static drawing state: the Graphics that drawing currently goes to and its target size,
 * the screen Graphics and size it falls back to, and two fonts. setupGraphics needs screen,
 * screenWidth and screenHeight set first. It points drawing back at the screen, creates the fonts
 * on its first call only, and selects the default font. Each fill or draw helper narrows drawing
 * with ClipArea.intersectClip, then calls ClipArea.applyClip whether or not anything was drawn.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GraphicsUtil {
    public static int canvasWidth;
    public static int canvasHeight;
    public static int screenWidth;
    public static int screenHeight;
    public static int targetWidth;
    public static int targetHeight;
    public static Graphics graphics;
    public static Graphics screen;
    static Font smallFont;
    static Font defaultFont;

    public static void setupGraphics() {
        graphics = screen;
        targetWidth = screenWidth;
        targetHeight = screenHeight;
        if (defaultFont == null) {
            defaultFont = screen.getFont();
            smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            // If the small system font is not available, the default font stands in, so
            // useSmallFont still has a font to set.
            if (smallFont == null) {
                smallFont = defaultFont;
            }
        }
        useDefaultFont();
    }

    public static void useSmallFont() {
        graphics.setFont(smallFont);
    }

    public static void useDefaultFont() {
        graphics.setFont(defaultFont);
    }

    public static void fillClippedRect(final int x, final int y, final int w, final int h) {
        if (ClipArea.intersectClip(x, y, w, h)) {
            graphics.fillRect(x, y, w, h);
        }
        ClipArea.applyClip();
    }

    public static void fillFrame(final int x, final int y, final int w, final int h) {
        // Paints the clip area around the rectangle as four bands: full clip width above and
        // below, and side strips only as tall as the rectangle.
        fillClippedRect(ClipArea.clipX, ClipArea.clipY, ClipArea.clipWidth, y - ClipArea.clipY); //TOP
        fillClippedRect(ClipArea.clipX, y, x - ClipArea.clipX, h); //LEFT
        fillClippedRect(x + w, y, ClipArea.clipRight - x - w, h); //RIGHT
        fillClippedRect(ClipArea.clipX, y + h, ClipArea.clipWidth, ClipArea.clipBottom - y - h); //BOTTOM
    }

    public static void drawClippedRect(final int y, final int w, final int h) {
        if (ClipArea.intersectClip(0, y, w, h)) {
            graphics.drawRect(0, y, w - 1, h - 1);
        }
        ClipArea.applyClip();
    }

    public static void clearArea() {
        graphics.setColor(0);
        graphics.fillRect(ClipArea.clipX, ClipArea.clipY, ClipArea.clipWidth, ClipArea.clipHeight);
    }
}
