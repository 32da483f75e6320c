package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * A MIDP image held in an Android bitmap; only images made by createImage(int,int) are mutable.
 */
public class Image {

	public Bitmap bitmap;

	private Image(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public static Image createImage(byte[] data, int offset, int length) {
		Bitmap b = BitmapFactory.decodeByteArray(data, offset, length);
		// decodeByteArray gives null for data it cannot read, and MIDP expects
		// IllegalArgumentException here.
		if (b == null)
			throw new IllegalArgumentException("undecodable image data");
		return new Image(b);
	}

	/**
	 * A mutable image, white as MIDP says.
	 */
	public static Image createImage(int width, int height) {
		// ARGB_8888 keeps full colour and alpha for getRGB and drawRGB.
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFFFFFFFF);
		return new Image(b);
	}

	public static Image createRGBImage(int[] rgb, int width, int height, boolean processAlpha) {
		// A scan length equal to the width means the rows are packed with no gap.
		return new Image(toBitmap(rgb, 0, width, width, height, processAlpha));
	}

	/**
	 * An immutable bitmap of the w by h pixels at offset; without processAlpha each is made opaque.
	 */
	static Bitmap toBitmap(int[] rgb, int offset, int scanlength, int w, int h, boolean processAlpha) {
		// rgb must reach offset + (h - 1) * scanlength + w - 1: for w 3, h 2 and scanlength 5 that
		// is offset + 7.
		int[] pixels = new int[w * h];
		for (int row = 0; row < h; row++)
			for (int col = 0; col < w; col++) {
				int c = rgb[offset + row * scanlength + col];
				pixels[row * w + col] = processAlpha ? c : c | 0xFF000000;
			}
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
	}

	public void getRGB(int[] rgbData, int offset, int scanlength, int x, int y, int w, int h) {
		// This copies straight from the bitmap, so it also works on immutable images.
		bitmap.getPixels(rgbData, offset, scanlength, x, y, w, h);
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}

	/**
	 * Android's Canvas refuses an immutable bitmap with IllegalStateException, as MIDP asks.
	 */
	public Graphics getGraphics() {
		// Each call gets its own Graphics, so clip and colour are not shared between callers.
		return new Graphics(new android.graphics.Canvas(bitmap));
	}
}
