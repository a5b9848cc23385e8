/*
 * Holds one static offscreen image with its Graphics, size and scroll offset. initBuffer creates
 * the image and must run before bindToBuffer or drawScrolled. bindToBuffer points GraphicsUtil at
 * the buffer, and GraphicsUtil.setupGraphics points it back at the screen. drawScrolled copies the
 * image to whatever GraphicsUtil.graphics currently is.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OffscreenBuffer {
    public static Image image;
    public static Graphics graphics;
    public static boolean scrollWrap;
    public static boolean stale;
    public static int scrollX;
    public static int scrollY;
    public static int width;
    public static int height;

    public static void initBuffer(final int buffered_w, final int buffered_h) {
        stale = true;
        scrollWrap = false;
        scrollX = 0;
        scrollY = 0;
        width = buffered_w;
        height = buffered_h;
        image = Image.createImage(buffered_w, buffered_h);
        graphics = OffscreenBuffer.image.getGraphics();
    }

    /**
     * Redirects GraphicsUtil drawing into this buffer, with the target size set to its own.
     */
    public static void bindToBuffer() {
        GraphicsUtil.graphics = OffscreenBuffer.graphics;
        GraphicsUtil.targetWidth = OffscreenBuffer.width;
        GraphicsUtil.targetHeight = OffscreenBuffer.height;
    }

    // With wrapping on, the image is drawn as four quadrants split at the scroll position.
    public static void drawScrolled(final int x, final int y) {
        final int image_w = image.getWidth();
        final int image_h = image.getHeight();
        if (OffscreenBuffer.scrollWrap) {
            // Example: a 100x80 image scrolled to 30,20. The 70x60 part from 30,20 goes to x,y,
            // the 30-wide left strip goes beside it at x+70, and the top 20 rows go below at y+60,
            // so the scroll point lands at the top-left corner.
            final int left_w = image_w - OffscreenBuffer.scrollX;
            final int upper_h = image_h - OffscreenBuffer.scrollY;
            ImageUtil.drawWrapped(OffscreenBuffer.image, OffscreenBuffer.scrollX, OffscreenBuffer.scrollY, left_w, upper_h, x, y, 0);
            ImageUtil.drawWrapped(OffscreenBuffer.image, 0, OffscreenBuffer.scrollY, OffscreenBuffer.scrollX, upper_h, x + left_w, y, 0);
            ImageUtil.drawWrapped(OffscreenBuffer.image, OffscreenBuffer.scrollX, 0, left_w, OffscreenBuffer.scrollY, x, y + upper_h, 0);
            ImageUtil.drawWrapped(OffscreenBuffer.image, 0, 0, OffscreenBuffer.scrollX, OffscreenBuffer.scrollY, x + left_w, y + upper_h, 0);
        } else if (ClipArea.intersectClip(x, y, image_w, image_h)) {
            GraphicsUtil.graphics.drawImage(OffscreenBuffer.image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void resetScroll() {
        scrollWrap = false;
        scrollX = 0;
        scrollY = 0;
        stale = true;
    }
}
