package com.miratix.tool.multipoint;

import android.view.MotionEvent;

/**
 * Wraps a MotionEvent for the joystick's touch handling.
 */
public class WrapMotionEvent {

	private MotionEvent event;

	private WrapMotionEvent(MotionEvent event) {
		this.event = event;
	}

	public static WrapMotionEvent wrap(MotionEvent event) {
		return new WrapMotionEvent(event);
	}

	/**
	 * The wrapped event's action as it is, pointer index bits included.
	 */
	public int getAction() {
		// Compare against ACTION_POINTER_DOWN or ACTION_POINTER_UP only after masking with
		// MotionEvent.ACTION_MASK.
		return event.getAction();
	}
}
