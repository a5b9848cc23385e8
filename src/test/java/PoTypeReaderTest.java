import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The frame numbers of a po type: what each kind draws, and how animation frames step on. */
public class PoTypeReaderTest {
    static final int STANDING = 0xff9020, WALKING = 0xffb030, TEXT = 0xffffff;
    Image target;

    @Test
    public void framesDrawTheirKind() throws Exception {
        Emulator.start();
        Engine engine = new Engine(null);
        ResourceCache cache = engine.resourceCache;
        // The trader's po type of the server stand-in, with its image and a label font.
        GameServer.Po po = GameServer.po(GameServer.SPRITE + 1);
        po.font = 0;
        // retain() is called on the header before drawing.
        PoTypeReader reader = new PoType(engine, po.image, new DataInputStream(new ByteArrayInputStream(po.bytes()))).header;
        reader.retain();
        byte[] png = GameServer.strip(po.image).png();
        cache.images[cache.findImageSlot(po.image)] = Image.createImage(png, 0, png.length);
        cache.fonts[cache.findFontSlot(0)] = new BitmapFont(new byte[] { 0, 0, -1, -1, -1 });
        // Label 1 is "WWW"; label 0 is left empty.
        engine.labels.texts = new String[] { "", "WWW" };
        target = Image.createImage(64, 64);
        GraphicsUtil.graphics = target.getGraphics();
        // The drawing area matches the 64 x 64 image.
        GraphicsUtil.targetWidth = GraphicsUtil.targetHeight = 64;

        // -1 draws nothing; image frame 1 (12 x 12, drawn from -6, -10) lands around its point.
        clear();
        reader.draw(-1, 32, 32);
        assertEquals(0, count(0, 0, 64, 64, STANDING) + count(0, 0, 64, 64, WALKING));
        reader.draw(1, 32, 32);
        // 144 - 16 = 128 pixels inside the 12 x 12 box from (26, 22); 16 of its pixels are some
        // other colour.
        assertEquals(12 * 12 - 4 * 4, count(26, 22, 12, 12, STANDING));
        // The same count over the whole image: nothing lands outside that box.
        assertEquals(12 * 12 - 4 * 4, count(0, 0, 64, 64, STANDING));
        // Animation 0 is frames 1, 5: the step sits in bits 16-23; steps past the end show the last.
        clear();
        // Step 1 shows frame 5, 12 x 11 from (26, 23).
        reader.draw(0x6000 | 1 << 16, 32, 32);
        assertEquals(12 * 11 - 4 * 4, count(26, 23, 12, 11, WALKING));
        clear();
        // Step 0 shows frame 1, which has no walking pixels.
        reader.draw(0x6000, 32, 32);
        assertEquals(0, count(0, 0, 64, 64, WALKING));
        // Step 7, past the two frames, shows the last one.
        reader.draw(0, 7, 32, 32);
        assertEquals(12 * 11 - 4 * 4, count(26, 23, 12, 11, WALKING));
        // A label frame draws the label's text in the font, aligned by bits 8-9 and 10-11.
        clear();
        // With alignment bits zero the text lies only right of and below the point.
        reader.draw(0x2000 | 1, 32, 32);
        assertTrue(count(32, 32, 32, 32, TEXT) > 0);
        assertEquals(0, count(0, 0, 32, 64, TEXT) + count(0, 0, 64, 32, TEXT));
        clear();
        // Alignment 2 in bits 8-9 moves the text to the left of the point.
        reader.draw(0x2000 | 1 | 2 << 8, 32, 32);
        assertTrue(count(0, 32, 32, 32, TEXT) > 0);
        assertEquals(0, count(32, 0, 32, 64, TEXT) + count(0, 0, 64, 32, TEXT));
    }

    void clear() {
        // Resets the clip so an earlier draw's clipping cannot hide pixels.
        ClipArea.resetClip();
        target.getGraphics().setColor(0);
        target.getGraphics().fillRect(0, 0, 64, 64);
    }

    // Pixels of that colour in the rectangle.
    int count(int x, int y, int w, int h, int rgb) {
        int[] pixels = new int[w * h];
        target.getRGB(pixels, 0, w, x, y, w, h);
        int n = 0;
        for (int p : pixels) {
            // Alpha is masked off; only the RGB is compared.
            n += (p & 0xffffff) == rgb ? 1 : 0;
        }
        return n;
    }
}
