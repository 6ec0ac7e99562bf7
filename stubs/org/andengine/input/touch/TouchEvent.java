// Stand-in for AndEngine's TouchEvent: an action (MotionEvent values) at a point in scene coordinates (y up).
package org.andengine.input.touch;

public class TouchEvent {
	public static final int ACTION_DOWN = 0;
	public static final int ACTION_UP = 1;
	public static final int ACTION_MOVE = 2;
	public static final int ACTION_CANCEL = 3;
	public static final int ACTION_OUTSIDE = 4;

	private final float mX;
	private final float mY;
	private final int mAction;

	public TouchEvent(final float pX, final float pY, final int pAction) {
		this.mX = pX;
		this.mY = pY;
		this.mAction = pAction;
	}

	public float getX() {
		return this.mX;
	}

	public float getY() {
		return this.mY;
	}

	public int getAction() {
		return this.mAction;
	}
}
