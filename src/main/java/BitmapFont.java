import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A MIDP font of one size in one colour. Text between '\b' and '\0' is the character being
 * composed and is drawn underlined.
 */
public final class BitmapFont {
    // Shift of a width for alignment 2 (the whole width), 1 (half) and 0 (a quarter).
    public static int[] alignShifts = { 0, 1, 2 };

    private Font font;
    private int color;

    // Data: the size (0 small, 1 medium, 2 large) as a byte, then the colour as an int.
    public BitmapFont(byte[] data) {
        // Any size byte other than 0 or 1 gives the large font.
        int size = data[0] == 0 ? Font.SIZE_SMALL : data[0] == 1 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE;
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        this.color = IoUtil.getInt(data, 1);
    }

    /**
     * Draws text so that x, y is its left, centre or right (alignX 0, 1, 2) and its top, middle
     * or bottom (alignY 0, 1, 2).
     */
    public final void draw(String text, int x, int y, int alignX, int alignY) {
        int mark = text.indexOf('\b');
        int markEnd = text.indexOf('\0');
        String plain = text;
        // Only a '\0' after the '\b' marks composed text; otherwise the text is drawn as it is,
        // control characters included.
        if (mark != -1 && markEnd > mark) {
            plain = text.substring(0, mark) + text.substring(mark + 1, markEnd) + text.substring(markEnd + 1);
        }
        Graphics g = GraphicsUtil.graphics;
        g.setFont(font);
        g.setColor(color);
        // The width is scaled by alignX halves. A width of 40 gives left x - 0, x - 20 or x - 40
        // for alignX 0, 1, 2.
        int left = x - (font.stringWidth(plain) * alignX >> 1);
        int top = y - (font.getHeight() * alignY >> 1);
        g.drawString(plain, left, top, Graphics.TOP | Graphics.LEFT);
        // This is a reference comparison: plain is a new string only when the marks were cut out.
        if (plain != text) {
            int markX = left + font.stringWidth(text.substring(0, mark));
            // The underline is drawn one pixel below the baseline.
            int baseline = top + font.getBaselinePosition() + 1;
            g.drawLine(markX, baseline, markX + font.substringWidth(text, mark + 1, markEnd - mark - 1) - 1, baseline);
        }
    }
}
