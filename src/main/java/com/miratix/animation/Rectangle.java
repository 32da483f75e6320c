package com.miratix.animation;

/**
 * A rectangle for hit tests; the left and top edges are inside, the right and bottom edges are not.
 */
public class Rectangle {

	private int x;
	private int y;
	private int w;
	private int h;

	public Rectangle(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

	public boolean inside(int px, int py) {
		// A width or height of 0 or less contains no point. For (0, 0, 10, 10), the point 9,9 is
		// inside and 10,10 is not.
		return px >= x && px < x + w && py >= y && py < y + h;
	}
}
