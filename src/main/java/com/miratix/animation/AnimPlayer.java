package com.miratix.animation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.miratix.MiraTixActivity;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Frames of an animation file read from the assets; each frame has one image and its collision
 * areas.
 */
public class AnimPlayer {

	private Frame frames[];

	/**
	 * File layout: short frame count; per frame the image name (UTF, relative to the file's
	 * folder), short offset x and y, short area count, then per area short x, y, width, height.
	 * The flag is accepted and not used.
	 */
	public AnimPlayer(String path, boolean flag) {
		// Keeps the trailing slash; a path with no slash gives no prefix, so image names are used
		// as they are.
		String folder = path.substring(0, path.lastIndexOf('/') + 1);
		try (DataInputStream in = new DataInputStream(
				MiraTixActivity.getInstance().getInputStream(path))) {
			// readShort is signed, so a count above 32767 reads as negative and the array
			// allocation throws.
			frames = new Frame[in.readShort()];
			for (int i = 0; i < frames.length; i++) {
				Bitmap image;
				// The reads must follow the file's order exactly, so the image name comes before
				// the offsets and areas.
				try (InputStream imageIn = MiraTixActivity.getInstance().getInputStream(
						folder + in.readUTF())) {
					// decodeStream gives null for data it cannot decode, and the frame then keeps
					// that null.
					image = BitmapFactory.decodeStream(imageIn);
				}
				int offsetX = in.readShort();
				int offsetY = in.readShort();
				CollisionArea areas[] = new CollisionArea[in.readShort()];
				for (int j = 0; j < areas.length; j++) {
					areas[j] = new CollisionArea(in.readShort(), in.readShort(),
							in.readShort(), in.readShort());
				}
				frames[i] = new Frame(image, offsetX, offsetY, areas);
			}
		} catch (IOException e) {
			// A missing file reads as an empty stream and ends here.
			throw new UncheckedIOException(path, e);
		}
	}

	public Frame getFrame(int i) {
		return frames[i];
	}
}
