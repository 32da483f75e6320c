package com.miratix.animation;

/**
 * A rectangular touch area of a frame.
 */
public class CollisionArea {

	/**
	 * Relative to the frame's anchor point, not to the image's corner.
	 */
	public int x;
	public int y;
	public int width;
	public int height;

	public CollisionArea(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
