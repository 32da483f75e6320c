package com.miratix.animation;

import android.graphics.Bitmap;

import javax.microedition.lcdui.Graphics;

/**
 * One animation frame: an image drawn at an offset from the given point, and collision areas
 * relative to the same point.
 */
public class Frame {

	private Bitmap image;
	private int offsetX;
	private int offsetY;
	private CollisionArea areas[];

	Frame(Bitmap image, int offsetX, int offsetY, CollisionArea areas[]) {
		this.image = image;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.areas = areas;
	}

	public void paintFrame(Graphics g, int x, int y) {
		// The offset places the image relative to the anchor point. This draws straight on the
		// Android canvas, so a clip kept in Graphics does not apply.
		g.canvas.drawBitmap(image, x + offsetX, y + offsetY, null);
	}

	public CollisionArea[] getCollisionAreas() {
		// Returns the frame's own array, so changing it changes the frame; reformCollisionAreas
		// gives moved copies.
		return areas;
	}

	/**
	 * Returns copies of the areas moved by dx, dy; the originals are left as they are.
	 */
	public static CollisionArea[] reformCollisionAreas(CollisionArea areas[], int dx, int dy) {
		// An empty input gives an empty result.
		CollisionArea moved[] = new CollisionArea[areas.length];
		for (int i = 0; i < areas.length; i++) {
			moved[i] = new CollisionArea(areas[i].x + dx, areas[i].y + dy,
					areas[i].width, areas[i].height);
		}
		return moved;
	}
}
