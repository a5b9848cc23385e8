import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Header of a po type: its image and font keys (-1 none), its frames (x, y, width, height,
 * offsetX, offsetY in the image), its animations (lists of frame numbers) and its child po types.
 * A frame number f draws: -1 nothing; kind f & 0xe000 0 the image frame f; 0x2000 the label
 * f & 0xff in the font, aligned by bits 8-9 (x) and 10-11 (y) as BitmapFont.draw; 0x6000 the
 * animation f & 0x1fff at step (f >> 16) & 0xff.
 * retain() takes references to the image, the font and the children in the ResourceCache, load()
 * asks for those not loaded yet and release() gives the references back.
 */
public final class PoTypeReader {
    public static int drawIndex;

    private Engine engine;
    private int imageKey;
    private int fontKey;
    private short[] frames;
    private short[][] animations;
    private short[] childKeys;
    private int imageSlot = -1;
    private int fontSlot = -1;
    private int[] childSlots;

    /**
     * The stream fixes the read order: keys, frames, animations, children. Each frame is six
     * shorts, so a count of 3 reads 18 shorts.
     */
    public PoTypeReader(PoType poType, DataInputStream in, Engine engine) throws IOException {
        this.engine = engine;
        // Signed read, so -1 can mean no image. The same holds for the font key.
        this.imageKey = in.readShort();
        this.fontKey = in.readShort();
        this.frames = IoUtil.readShortArray(in, in.readUnsignedShort() * 6);
        this.animations = new short[in.readUnsignedShort()][];
        for (int i = 0; i < this.animations.length; i++) {
            this.animations[i] = IoUtil.readShortArrayPrefixed(in);
        }
        this.childKeys = IoUtil.readShortArrayPrefixed(in);
        this.childSlots = new int[this.childKeys.length];
    }

    /**
     * Must run before load(), which only asks for the slots filled here. childSlots[i] belongs to
     * childKeys[i].
     */
    public final void retain() {
        ResourceCache cache = engine.resourceCache;
        if (imageKey != -1) {
            imageSlot = cache.acquireImage(imageKey, 0);
        }
        if (fontKey != -1) {
            fontSlot = cache.acquireFont(fontKey, 0);
        }
        for (int i = 0; i < childKeys.length; i++) {
            childSlots[i] = cache.acquirePoType(childKeys[i], 0, false);
        }
    }

    // Each retained resource either counts as finished or is queued (1 image, 3 font, 2 po type).
    public final void load() {
        ResourceCache cache = engine.resourceCache;
        if (imageSlot != -1) {
            if (cache.images[imageSlot] == null) {
                cache.controller.enqueue(1, imageKey, 0);
            } else {
                cache.finishRequest();
            }
        }
        if (fontSlot != -1) {
            if (cache.fonts[fontSlot] == null) {
                cache.controller.enqueue(3, fontKey, 0);
            } else {
                cache.finishRequest();
            }
        }
        for (int i = 0; i < childSlots.length; i++) {
            cache.releasePoType(childSlots[i]);
        }
    }

    public final void release() {
        ResourceCache cache = engine.resourceCache;
        // All counts drop under the cache lock. A slot whose count reaches 0 or less is freed by
        // clearing its key and its content.
        synchronized (cache.lock) {
            if (imageSlot != -1 && --cache.imageRefCounts[imageSlot] <= 0) {
                cache.imageKeys[imageSlot] = -1;
                cache.images[imageSlot] = null;
            }
            if (fontSlot != -1 && --cache.fontRefCounts[fontSlot] <= 0) {
                cache.fontKeys[fontSlot] = -1;
                cache.fonts[fontSlot] = null;
            }
            for (int i = 0; i < childSlots.length; i++) {
                cache.decrementPoType(childSlots[i]);
            }
        }
    }

    // Waits until the child is loaded.
    public final PoType getPoType(int index) {
        return engine.resourceCache.getPoType(childSlots[index]);
    }

    public final void draw(int frame, int x, int y) {
        if (frame == -1) {
            return;
        }
        // Kinds other than 0, 0x2000 and 0x6000 draw nothing.
        switch (frame & 0xe000) {
            case 0: {
                Image image = imageSlot == -1 ? null : engine.resourceCache.images[imageSlot];
                // Frame 2 reads frames[12] to frames[17].
                int i = frame * 6;
                if (image != null) {
                    ImageUtil.drawWrapped(image, frames[i], frames[i + 1], frames[i + 2], frames[i + 3], x + frames[i + 4], y + frames[i + 5], 0);
                }
                break;
            }
            case 0x2000: {
                BitmapFont font = fontSlot == -1 ? null : engine.resourceCache.fonts[fontSlot];
                if (font != null) {
                    // Only the low 8 bits choose the label, so at most 256 labels can be reached.
                    font.draw(engine.labels.getText(frame & 0xff), x, y, frame >> 8 & 3, frame >> 10 & 3);
                }
                break;
            }
            case 0x6000:
                draw(frame & 0x1fff, frame >> 16 & 0xff, x, y);
                break;
        }
    }

    // Draws step animFrame of an animation; steps past its end show the last one.
    public final void draw(int animation, int animFrame, int x, int y) {
        short[] steps = animations[animation];
        if (steps.length > 0) {
            // With 4 steps, animFrame 9 draws step 3.
            draw(steps[Math.min(animFrame, steps.length - 1)], x, y);
        }
    }

    public final void drawAnimated(int flags, int x, int y) {
        // Keeps bits 0-23, the frame and its step, and drops the last-step byte that ProgressBar
        // keeps in bits 24-31.
        draw(flags & 0xffff | flags & 0xff0000, x, y);
    }

    public final int frameCount(int animation) {
        return animations[animation].length;
    }

    /**
     * One step further in an animation frame that carries its last step in bits 24-31
     * (ProgressBar); flags come back unchanged at the last step or for other frames.
     */
    public static int advance(int flags) {
        // The last step is read with >>> so it stays 0-255. At step 3 of last step 5 this returns
        // flags + 0x10000, which is step 4.
        if ((flags & 0xe000) == 0x6000 && (flags >> 16 & 0xff) < (flags >>> 24)) {
            return flags + 0x10000;
        }
        return flags;
    }

    public final int width(int frame) {
        int i = imageFrame(frame);
        return i == -1 ? 0 : frames[i + 2];
    }

    public final int height(int frame) {
        int i = imageFrame(frame);
        return i == -1 ? 0 : frames[i + 3];
    }

    public final int offsetX(int frame) {
        int i = imageFrame(frame);
        return i == -1 ? 0 : frames[i + 4];
    }

    public final int offsetY(int frame) {
        int i = imageFrame(frame);
        return i == -1 ? 0 : frames[i + 5];
    }

    // Position in frames of the image frame that a frame number shows first, or -1.
    private int imageFrame(int frame) {
        if ((frame & 0xe000) == 0x6000) {
            short[] steps = animations[frame & 0x1fff];
            // Only the first step is measured. An empty animation measures as none.
            frame = steps.length > 0 ? steps[0] : -1;
        }
        // Labels, nested animations, negative numbers and frames past the table give -1, so the
        // size getters return 0.
        return frame < 0 || (frame & 0xe000) != 0 || frame * 6 >= frames.length ? -1 : frame * 6;
    }
}
