/**
 * Keeps one current clip rectangle in shared static fields, plus two snapshot copies (saved and
 * stacked), and pushes it onto GraphicsUtil.graphics. setClipRect works out the right and bottom
 * edges and can clamp them to the target size. It marks the clip active only when both sides are
 * positive, then calls applyClip. The restore methods copy a snapshot back into the current fields
 * and reapply it. intersectClip and translateClip read the current fields, so intersectClip does
 * nothing until some call has made the clip active.
 */
public final class ClipArea {
	public static boolean savedActive;
	public static int savedX, savedY ,savedWidth ,savedHeight;
	public static int savedRight, savedBottom;

	public static boolean stackedActive;
	public static int stackedX, stackedY ,stackedWidth ,stackedHeight;
	public static int stackedRight, stackedBottom;

	public static boolean clipActive;
	public static int clipX, clipY ,clipWidth ,clipHeight;
	public static int clipRight, clipBottom;


	/**
	 * Nothing in this class writes the saved or stacked fields; they are public so other code can
	 * fill them before a restore.
	 */
	public static void restoreSavedClip() {
		clipActive = savedActive;
		clipX = savedX; clipY = savedY; clipWidth = savedWidth; clipHeight = savedHeight;
		clipRight = savedRight; clipBottom = savedBottom;

		applyClip();
	}

	public static void restoreStackedClip() {
		clipActive = stackedActive;
		clipX = stackedX; clipY = stackedY; clipWidth = stackedWidth; clipHeight = stackedHeight;
		clipRight = stackedRight; clipBottom = stackedBottom;

		applyClip();
	}



	/**
	 * rect must hold at least four entries, in the order x, y, width, height.
	 */
	public static boolean setClipRectArray(int[] rect) {
		return setClipRect(rect[0],rect[1],rect[2],rect[3]);
	}


	public static boolean setClipRect(int x, int y, int width, int height) {
		clipX = x;
		clipY = y;
		clipRight = x + width;
		clipBottom = y + height;

		// Clamping trims the rectangle to 0..targetWidth and 0..targetHeight and recomputes size, e.g. x
		// -5, width 20 gives x 0, width 15.
		if (RenderConfig.clampToScreen) {
			if (clipX < 0) clipX = 0;
			if (clipRight > GraphicsUtil.targetWidth) clipRight = GraphicsUtil.targetWidth;
			if (clipY < 0) clipY = 0;
			if (clipBottom > GraphicsUtil.targetHeight) clipBottom = GraphicsUtil.targetHeight;

			clipWidth = clipRight - clipX;
			clipHeight = clipBottom - clipY;
		} else {
			clipWidth = width;
			clipHeight = height;
		}

		// A zero or negative size leaves the clip inactive. For example, a rectangle lying wholly
		// left of the screen clamps to a negative width. applyClip then leaves the Graphics clip
		// as it was and returns false.
		clipActive = (clipWidth > 0) && (clipHeight > 0);
		return applyClip();
	}

	public static boolean applyClip() {
		if (clipActive) {
			GraphicsUtil.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			return true;
		}
		return false;
	}

	/**
	 * Narrows the Graphics clip to the overlap but leaves the stored fields unchanged. For
	 * example, a clip of 0..100 and x 80 with width 50 gives x 80 and width min(130, 100) - 80 =
	 * 20.
	 */
	public static boolean intersectClip(int x, int y, int width, int height) {
		if (clipActive) {
			int x1 = (x > clipX) ? x : clipX;
			int y1 = (y > clipY) ? y : clipY;

			int overlapWidth = ((x + width < clipRight) ? x + width : clipRight) - x1;
			int overlapHeight = ((y + height < clipBottom) ? y + height : clipBottom) - y1;

			if ((overlapWidth > 0) && (overlapHeight > 0)) {
				GraphicsUtil.graphics.setClip(x1, y1, overlapWidth, overlapHeight);
				return true;
			}
		}
		return false;
	}

	public static boolean translateClip(int dx, int dy) {
		// the moved origin wraps around the screen size
		int x = clipX + dx;
		int y = clipY + dy;

		// Only one screen size is subtracted and negative values are not wrapped, e.g. 250 with
		// targetWidth 240 becomes 10.
		if (x > GraphicsUtil.targetWidth) x -= GraphicsUtil.targetWidth;
		if (y > GraphicsUtil.targetHeight) y -= GraphicsUtil.targetHeight;

		// The stored width and height are reused, so with clamping on, an already trimmed size is
		// moved and may be trimmed again.
		return setClipRect(x, y ,clipWidth , clipHeight);
	}

	public static void resetClip() {
		setClipRect(0,0, GraphicsUtil.targetWidth, GraphicsUtil.targetHeight);
	}
}
