// Stand-in for AndEngine's Scene: an Entity at the root of the tree with touch areas, a scene touch listener, a background
// and an optional child scene. Touches go to the child scene if one is set (a modal one takes them all), else to the
// touch areas under the point (last registered first) and then to the listener. A modal-update child scene pauses
// this scene's own update (handlers, modifiers, children) while the child scene keeps being updated.
package org.andengine.entity.scene;

import java.util.ArrayList;

import org.andengine.entity.Entity;
import org.andengine.entity.scene.background.IBackground;
import org.andengine.input.touch.TouchEvent;

public class Scene extends Entity {
	private final ArrayList<ITouchArea> mTouchAreas = new ArrayList<ITouchArea>();
	private IOnSceneTouchListener mOnSceneTouchListener;
	private IBackground mBackground;
	private boolean mBackgroundEnabled = true;
	private Scene mChildScene;
	private boolean mChildSceneModalUpdate;
	private boolean mChildSceneModalTouch;

	@Override
	protected void onManagedUpdate(final float pSecondsElapsed) {
		final Scene childScene = this.mChildScene;
		if (childScene == null || !this.mChildSceneModalUpdate) {
			super.onManagedUpdate(pSecondsElapsed);
		}
		if (childScene != null) {
			childScene.onUpdate(pSecondsElapsed);
		}
	}

	public boolean onSceneTouchEvent(final TouchEvent pSceneTouchEvent) {
		final Scene childScene = this.mChildScene;
		if (childScene != null) {
			final boolean handled = childScene.onSceneTouchEvent(pSceneTouchEvent);
			if (handled || this.mChildSceneModalTouch) {
				return true;
			}
		}
		final float x = pSceneTouchEvent.getX();
		final float y = pSceneTouchEvent.getY();
		final ArrayList<ITouchArea> touchAreas = new ArrayList<ITouchArea>(this.mTouchAreas);
		for (int i = touchAreas.size() - 1; i >= 0; i--) {
			final ITouchArea touchArea = touchAreas.get(i);
			if (touchArea.contains(x, y)) {
				final float[] local = touchArea.convertSceneCoordinatesToLocalCoordinates(x, y);
				if (touchArea.onAreaTouched(pSceneTouchEvent, local[0], local[1])) {
					return true;
				}
			}
		}
		return this.mOnSceneTouchListener != null && this.mOnSceneTouchListener.onSceneTouchEvent(this, pSceneTouchEvent);
	}

	public void registerTouchArea(final ITouchArea pTouchArea) {
		this.mTouchAreas.add(pTouchArea);
	}

	public boolean unregisterTouchArea(final ITouchArea pTouchArea) {
		return this.mTouchAreas.remove(pTouchArea);
	}

	public void clearTouchAreas() {
		this.mTouchAreas.clear();
	}

	public void setOnSceneTouchListener(final IOnSceneTouchListener pOnSceneTouchListener) {
		this.mOnSceneTouchListener = pOnSceneTouchListener;
	}

	public void setBackground(final IBackground pBackground) {
		this.mBackground = pBackground;
	}

	public void setBackgroundEnabled(final boolean pEnabled) {
		this.mBackgroundEnabled = pEnabled;
	}

	/**
	 * pModalDraw is ignored here, as nothing is drawn; in AndEngine it stops this scene from being
	 * drawn behind the child scene.
	 */
	public void setChildScene(final Scene pChildScene, final boolean pModalDraw, final boolean pModalUpdate, final boolean pModalTouch) {
		this.mChildScene = pChildScene;
		this.mChildSceneModalUpdate = pModalUpdate;
		this.mChildSceneModalTouch = pModalTouch;
	}

	public void clearChildScene() {
		this.mChildScene = null;
	}

	public boolean hasChildScene() {
		return this.mChildScene != null;
	}

	public Scene getChildScene() {
		return this.mChildScene;
	}
}
