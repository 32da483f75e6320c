package javax.microedition.lcdui;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * MIDP drawing on an Android canvas. The clip is kept here and applied to each operation, so
 * the canvas may be replaced at any time; until a clip is set it is the whole canvas.
 */
public class Graphics {

	/**
	 * Use one horizontal and one vertical bit. When neither HCENTER nor RIGHT is set, the x is the
	 * left edge; when no vertical bit is set, the top is used.
	 */
	public static final int HCENTER = 1;
	public static final int VCENTER = 2;
	public static final int LEFT = 4;
	public static final int RIGHT = 8;
	public static final int TOP = 16;
	public static final int BOTTOM = 32;
	public static final int BASELINE = 64;

	/**
	 * For each MIDP transform, the matrix a, b, c, d taking a region point (x, y) to
	 * (a*x + b*y, c*x + d*y), before the shift that brings the result back to the origin.
	 */
	private static final int[] TRANSFORMS = {
			1, 0, 0, 1, // NONE
			1, 0, 0, -1, // MIRROR_ROT180
			-1, 0, 0, 1, // MIRROR
			-1, 0, 0, -1, // ROT180
			0, 1, 1, 0, // MIRROR_ROT270
			0, -1, 1, 0, // ROT90
			0, 1, -1, 0, // ROT270
			0, -1, -1, 0, // MIRROR_ROT90
	};

	/**
	 * Frame.paintFrame draws on this directly, outside begin, so the clip kept here does not apply
	 * to it.
	 */
	public Canvas canvas;

	/**
	 * Without anti-aliasing, which Android's Paint() turns on, MIDP shapes come out pixel exact.
	 */
	public Paint fillPaint = new Paint(0);

	/**
	 * While false, the clip is the whole canvas and follows the canvas's current size.
	 */
	private boolean clipped;
	private int clipX, clipY, clipWidth, clipHeight;

	public Graphics(Canvas canvas) {
		this.canvas = canvas;
	}

	public void setColor(int rgb) {
		// MIDP colours have no alpha, so the top byte always ends up 0xFF: 0x123456 becomes
		// 0xFF123456.
		fillPaint.setColor(0xFF000000 | rgb);
	}

	public int getDisplayColor(int rgb) {
		// Reports every colour as shown exactly, with the top byte dropped.
		return rgb & 0xFFFFFF;
	}

	public void setClip(int x, int y, int w, int h) {
		clipped = true;
		clipX = x;
		clipY = y;
		clipWidth = w;
		clipHeight = h;
	}

	public void clipRect(int x, int y, int w, int h) {
		// Intersects with the current clip, and a disjoint result has zero size, not negative. A
		// clip of 0,0,100,100 with clipRect(80, 80, 50, 50) becomes 80,80,20,20.
		int x1 = Math.max(x, getClipX());
		int y1 = Math.max(y, getClipY());
		int x2 = Math.min(x + w, getClipX() + getClipWidth());
		int y2 = Math.min(y + h, getClipY() + getClipHeight());
		setClip(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
	}

	public int getClipX() {
		return clipped ? clipX : 0;
	}

	public int getClipY() {
		return clipped ? clipY : 0;
	}

	public int getClipWidth() {
		return clipped ? clipWidth : canvas == null ? 0 : canvas.getWidth();
	}

	public int getClipHeight() {
		return clipped ? clipHeight : canvas == null ? 0 : canvas.getHeight();
	}

	/**
	 * Saves the canvas and applies the clip; false when there is no canvas to draw on. Each
	 * drawing that gets true restores the canvas when done.
	 */
	private boolean begin(Paint.Style style) {
		if (canvas == null)
			return false;
		// Saving before the clip lets restore undo both the clip and any translate or concat the
		// drawing adds.
		canvas.save();
		if (clipped)
			canvas.clipRect(clipX, clipY, clipX + clipWidth, clipY + clipHeight);
		fillPaint.setStyle(style);
		return true;
	}

	public void fillRect(int x, int y, int w, int h) {
		// MIDP draws nothing for a width or height of zero or less.
		if (w <= 0 || h <= 0 || !begin(Paint.Style.FILL))
			return;
		canvas.drawRect(x, y, x + w, y + h, fillPaint);
		canvas.restore();
	}

	/**
	 * Outlines cover w + 1 by h + 1 pixels, so lines run through the pixel centres.
	 */
	public void drawRect(int x, int y, int w, int h) {
		// A zero width is allowed and draws a vertical line h + 1 pixels long.
		if (w < 0 || h < 0 || !begin(Paint.Style.STROKE))
			return;
		canvas.drawRect(x + 0.5f, y + 0.5f, x + w + 0.5f, y + h + 0.5f, fillPaint);
		canvas.restore();
	}

	/**
	 * Android leaves out one end point, which end depending on the direction; MIDP draws both.
	 */
	public void drawLine(int x1, int y1, int x2, int y2) {
		if (!begin(Paint.Style.STROKE))
			return;
		canvas.drawLine(x1, y1, x2, y2, fillPaint);
		// Plotting both end points covers the end Android leaves out, whichever direction the line
		// runs.
		canvas.drawPoints(new float[] { x1, y1, x2, y2 }, fillPaint);
		canvas.restore();
	}

	/**
	 * MIDP angles run counter-clockwise, Android's clockwise, both from 3 o'clock.
	 */
	public void drawArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
		if (!begin(Paint.Style.STROKE))
			return;
		// MIDP's start 90 with arc 90 becomes Android's -90 with -90, running from the top to the
		// left as on MIDP.
		canvas.drawArc(new RectF(x + 0.5f, y + 0.5f, x + w + 0.5f, y + h + 0.5f),
				-startAngle, -arcAngle, false, fillPaint);
		canvas.restore();
	}

	public void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
		if (!begin(Paint.Style.FILL))
			return;
		// No half-pixel shift, the same as fillRect; useCenter makes this a pie slice.
		canvas.drawArc(new RectF(x, y, x + w, y + h), -startAngle, -arcAngle, true, fillPaint);
		canvas.restore();
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		if (!begin(Paint.Style.FILL))
			return;
		Path p = new Path();
		p.moveTo(x1, y1);
		p.lineTo(x2, y2);
		p.lineTo(x3, y3);
		p.close();
		canvas.drawPath(p, fillPaint);
		canvas.restore();
	}

	public void drawString(String str, int x, int y, int anchor) {
		if (!begin(Paint.Style.FILL))
			return;
		Paint.FontMetricsInt fm = fillPaint.getFontMetricsInt();
		// Android's ascent is negative, so TOP moves the baseline down: with ascent -12, a top at
		// y 10 puts the baseline at 22.
		int baseline = (anchor & BASELINE) != 0 ? y : (anchor & BOTTOM) != 0 ? y - fm.descent : y - fm.ascent;
		// The width is rounded to whole pixels before HCENTER halves it.
		canvas.drawText(str, anchorX(x, Math.round(fillPaint.measureText(str)), anchor), baseline, fillPaint);
		canvas.restore();
	}

	public void drawImage(Image img, int x, int y, int anchor) {
		if (!begin(Paint.Style.FILL))
			return;
		canvas.drawBitmap(img.bitmap, anchorX(x, img.getWidth(), anchor),
				anchorY(y, img.getHeight(), anchor), fillPaint);
		canvas.restore();
	}

	public void drawRegion(Image src, int xSrc, int ySrc, int w, int h, int transform,
			int xDest, int yDest, int anchor) {
		if (!begin(Paint.Style.FILL))
			return;
		// Transforms 4 to 7 swap the drawn width and height, so anchoring uses h by w.
		boolean swap = transform >= 4;
		canvas.translate(anchorX(xDest, swap ? h : w, anchor), anchorY(yDest, swap ? w : h, anchor));
		int a = TRANSFORMS[transform * 4], b = TRANSFORMS[transform * 4 + 1];
		int c = TRANSFORMS[transform * 4 + 2], d = TRANSFORMS[transform * 4 + 3];
		Matrix m = new Matrix();
		// Row-major [a b tx; c d ty; 0 0 1]. The shift puts a negative axis back at the origin:
		// ROT90 with w 10 and h 4 sends (x, y) to (4 - y, x), which fills 0..4 by 0..10.
		m.setValues(new float[] {
				a, b, (a < 0 ? w : 0) + (b < 0 ? h : 0),
				c, d, (c < 0 ? w : 0) + (d < 0 ? h : 0),
				0, 0, 1 });
		canvas.concat(m);
		// The source region is drawn at 0,0 in region space, and the matrix then turns it into
		// place.
		canvas.drawBitmap(src.bitmap, new Rect(xSrc, ySrc, xSrc + w, ySrc + h), new Rect(0, 0, w, h), fillPaint);
		canvas.restore();
	}

	public void drawRGB(int[] rgb, int offset, int scanlength, int x, int y, int w, int h,
			boolean processAlpha) {
		if (w <= 0 || h <= 0 || !begin(Paint.Style.FILL))
			return;
		android.graphics.Bitmap b = Image.toBitmap(rgb, offset, scanlength, w, h, processAlpha);
		canvas.drawBitmap(b, x, y, fillPaint);
		canvas.restore();
		// The temporary bitmap is freed once drawn; each call makes a new one.
		b.recycle();
	}

	private static int anchorX(int x, int w, int anchor) {
		// HCENTER wins over RIGHT. Halving truncates, so w 5 at x 10 starts at 8.
		return (anchor & HCENTER) != 0 ? x - w / 2 : (anchor & RIGHT) != 0 ? x - w : x;
	}

	private static int anchorY(int y, int h, int anchor) {
		return (anchor & VCENTER) != 0 ? y - h / 2 : (anchor & BOTTOM) != 0 ? y - h : y;
	}
}
