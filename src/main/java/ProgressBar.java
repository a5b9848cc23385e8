/**
 * An animated frame that moves from one map position to another; it lives while bit 0x2000 of
 * flags is set. Animation frames (kind 0x6000) carry their step in bits 16-23 and their last step
 * in bits 24-31, so PoTypeReader.advance can tell when the animation ends.
 */
public final class ProgressBar {
    Engine engine;
    PoTypeReader reader;
    int flags;
    int fromX;
    int fromY;
    int toX;
    int toY;
    int x;
    int y;
    int duration;
    // 0 until the first tick.
    int startTime;
    int lastFrame;

    public ProgressBar(Engine engine, PoTypeReader reader, int frame, int fromX, int fromY, int toX, int toY, int duration) {
        this.engine = engine;
        this.reader = reader;
        // Only the low 16 bits are kept, so an animation starts at step 0.
        this.flags = frame & 0xffff;
        if ((frame & 0xe000) == 0x6000) {
            // Six steps store 5. An animation with no steps stores 255.
            this.flags |= (reader.frameCount(frame & 0x1fff) - 1 & 0xff) << 24;
        }
        this.fromX = this.x = fromX;
        this.fromY = this.y = fromY;
        this.toX = toX;
        this.toY = toY;
        this.duration = duration;
        this.lastFrame = engine.frame;
    }
}
