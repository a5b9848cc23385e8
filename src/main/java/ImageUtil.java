import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtil {
    /**
     * Loads an image resource; a missing or broken one gives null.
     */
    public static Image loadImage(String path) {
        try {
            // Throwable also catches errors such as running out of memory.
            return Image.createImage(path);
        } catch (Throwable t) {
            return null;
        }
    }

    // Draws a region of the image at x, y (anchor TOP | LEFT) inside the current clip.
    public static void drawWrapped(Image image, int srcX, int srcY, int width, int height, int x, int y, int transform) {
        // An empty region, or one outside the clip, draws nothing.
        if (width > 0 && height > 0 && ClipArea.intersectClip(x, y, width, height)) {
            GraphicsUtil.graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
        }
        // The clip is restored whether or not anything was drawn.
        ClipArea.applyClip();
    }
}
