/**
 * A text that moves from one map position to another over duration ms; MapView advances and
 * draws it. alignX and alignY are the horizontal and vertical alignment of BitmapFont.draw, taken
 * from bits 0-1 and 2-3 of the style.
 */
public final class TweenEffect {
    Engine engine;
    BitmapFont font;
    String text;
    int alignX;
    int alignY;
    int fromX;
    int fromY;
    int toX;
    int toY;
    int x;
    int y;
    int duration;
    // 0 until the first tick.
    int startTime;

    public TweenEffect(Engine engine, BitmapFont font, int style, String text, int fromX, int fromY, int toX, int toY, int duration) {
        this.engine = engine;
        this.font = font;
        this.text = text;
        // The two fields come from separate bit pairs: style 9 (binary 1001) gives alignX 1 and
        // alignY 2.
        this.alignX = style & 3;
        this.alignY = style >> 2 & 3;
        // The current position starts at the from point, so the text can be drawn before its first
        // tick.
        this.fromX = this.x = fromX;
        this.fromY = this.y = fromY;
        this.toX = toX;
        this.toY = toY;
        this.duration = duration;
    }
}
