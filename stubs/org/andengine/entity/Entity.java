// Stand-in for AndEngine's Entity (GLES2-AnchorCenter): position is the centre, y points up, and children are placed
// from their parent's lower-left corner. Keeps size, scale, rotation (degrees, clockwise), colour, alpha, visibility,
// tag and z-index; each update runs its update handlers, its entity modifiers, then its children. Nothing is drawn.
package org.andengine.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.input.touch.TouchEvent;
import org.andengine.util.adt.color.Color;

public class Entity implements IEntity {
	private IEntity mParent;
	private final ArrayList<IEntity> mChildren = new ArrayList<IEntity>();
	private final ArrayList<IUpdateHandler> mUpdateHandlers = new ArrayList<IUpdateHandler>();
	private final ArrayList<IEntityModifier> mEntityModifiers = new ArrayList<IEntityModifier>();
	private int mTag = TAG_INVALID;
	private int mZIndex;
	private boolean mVisible = true;
	private float mX;
	private float mY;
	private float mWidth;
	private float mHeight;
	private float mScaleX = 1;
	private float mScaleY = 1;
	private float mRotation;
	private float mRed = 1;
	private float mGreen = 1;
	private float mBlue = 1;
	private float mAlpha = 1;

	public Entity() {
	}

	public Entity(final float pX, final float pY, final float pWidth, final float pHeight) {
		this.mX = pX;
		this.mY = pY;
		this.mWidth = pWidth;
		this.mHeight = pHeight;
	}

	// Update

	@Override
	public void onUpdate(final float pSecondsElapsed) {
		// Updates always run here; AndEngine skips onManagedUpdate after setIgnoreUpdate(true),
		// and this stub has no such flag.
		this.onManagedUpdate(pSecondsElapsed);
	}

	protected void onManagedUpdate(final float pSecondsElapsed) {
		for (final IUpdateHandler updateHandler : new ArrayList<IUpdateHandler>(this.mUpdateHandlers)) {
			updateHandler.onUpdate(pSecondsElapsed);
		}
		for (final IEntityModifier entityModifier : new ArrayList<IEntityModifier>(this.mEntityModifiers)) {
			entityModifier.onUpdate(pSecondsElapsed, this);
			if (entityModifier.isFinished()) {
				this.mEntityModifiers.remove(entityModifier);
			}
		}
		for (final IEntity child : new ArrayList<IEntity>(this.mChildren)) {
			child.onUpdate(pSecondsElapsed);
		}
	}

	public void registerUpdateHandler(final IUpdateHandler pUpdateHandler) {
		this.mUpdateHandlers.add(pUpdateHandler);
	}

	public boolean unregisterUpdateHandlers(final IUpdateHandler.IUpdateHandlerMatcher pUpdateHandlerMatcher) {
		boolean removed = false;
		for (final IUpdateHandler updateHandler : new ArrayList<IUpdateHandler>(this.mUpdateHandlers)) {
			if (pUpdateHandlerMatcher.matches(updateHandler)) {
				removed |= this.mUpdateHandlers.remove(updateHandler);
			}
		}
		return removed;
	}

	public void clearUpdateHandlers() {
		this.mUpdateHandlers.clear();
	}

	public void registerEntityModifier(final IEntityModifier pEntityModifier) {
		this.mEntityModifiers.add(pEntityModifier);
	}

	public void clearEntityModifiers() {
		this.mEntityModifiers.clear();
	}

	// Tree

	@Override
	public IEntity getParent() {
		return this.mParent;
	}

	@Override
	public void setParent(final IEntity pEntity) {
		this.mParent = pEntity;
	}

	@Override
	public void attachChild(final IEntity pEntity) {
		if (pEntity.getParent() != null) {
			throw new IllegalStateException("pEntity already has a parent!");
		}
		// This only links parent and child; AndEngine also calls the child's onAttached hook, and
		// its detach methods call onDetached, neither of which exists in this stub.
		this.mChildren.add(pEntity);
		pEntity.setParent(this);
	}

	@Override
	public boolean detachChild(final IEntity pEntity) {
		if (!this.mChildren.remove(pEntity)) {
			return false;
		}
		pEntity.setParent(null);
		return true;
	}

	@Override
	public IEntity detachChild(final int pTag) {
		final IEntity child = this.getChildByTag(pTag);
		if (child != null) {
			this.detachChild(child);
		}
		return child;
	}

	@Override
	public boolean detachSelf() {
		return this.mParent != null && this.mParent.detachChild(this);
	}

	@Override
	public void detachChildren() {
		for (final IEntity child : this.mChildren) {
			child.setParent(null);
		}
		this.mChildren.clear();
	}

	@Override
	public int getChildCount() {
		return this.mChildren.size();
	}

	@Override
	public IEntity getChildByIndex(final int pIndex) {
		return this.mChildren.get(pIndex);
	}

	@Override
	public IEntity getChildByTag(final int pTag) {
		for (final IEntity child : this.mChildren) {
			if (child.getTag() == pTag) {
				return child;
			}
		}
		return null;
	}

	@Override
	public IEntity getFirstChild() {
		return this.mChildren.isEmpty() ? null : this.mChildren.get(0);
	}

	@Override
	public int getTag() {
		return this.mTag;
	}

	public void setTag(final int pTag) {
		this.mTag = pTag;
	}

	@Override
	public int getZIndex() {
		return this.mZIndex;
	}

	public void setZIndex(final int pZIndex) {
		this.mZIndex = pZIndex;
	}

	/** Stable sort of the children by z-index: lower ones come first (are drawn below). */
	public void sortChildren() {
		Collections.sort(this.mChildren, new Comparator<IEntity>() {
			@Override
			public int compare(final IEntity pA, final IEntity pB) {
				return Integer.compare(pA.getZIndex(), pB.getZIndex());
			}
		});
	}

	// Geometry

	@Override
	public float getX() {
		return this.mX;
	}

	@Override
	public float getY() {
		return this.mY;
	}

	public void setX(final float pX) {
		this.mX = pX;
	}

	public void setY(final float pY) {
		this.mY = pY;
	}

	public void setPosition(final float pX, final float pY) {
		this.mX = pX;
		this.mY = pY;
	}

	/** Unscaled width. */
	@Override
	public float getWidth() {
		return this.mWidth;
	}

	/** Unscaled height. */
	@Override
	public float getHeight() {
		return this.mHeight;
	}

	public void setWidth(final float pWidth) {
		this.mWidth = pWidth;
	}

	public void setHeight(final float pHeight) {
		this.mHeight = pHeight;
	}

	public void setSize(final float pWidth, final float pHeight) {
		this.mWidth = pWidth;
		this.mHeight = pHeight;
	}

	public float getScaleX() {
		return this.mScaleX;
	}

	public float getScaleY() {
		return this.mScaleY;
	}

	public void setScale(final float pScale) {
		this.mScaleX = this.mScaleY = pScale;
	}

	public void setScale(final float pScaleX, final float pScaleY) {
		this.mScaleX = pScaleX;
		this.mScaleY = pScaleY;
	}

	public void setScaleX(final float pScaleX) {
		this.mScaleX = pScaleX;
	}

	public void setScaleY(final float pScaleY) {
		this.mScaleY = pScaleY;
	}

	public float getRotation() {
		return this.mRotation;
	}

	public void setRotation(final float pRotation) {
		this.mRotation = pRotation;
	}

	// Look

	@Override
	public boolean isVisible() {
		return this.mVisible;
	}

	public void setVisible(final boolean pVisible) {
		this.mVisible = pVisible;
	}

	@Override
	public float getAlpha() {
		return this.mAlpha;
	}

	public void setAlpha(final float pAlpha) {
		this.mAlpha = pAlpha;
	}

	public Color getColor() {
		// A new Color is built on each call, so changing the returned object leaves the entity
		// untouched, whereas AndEngine returns the entity's own Color instance.
		return new Color(this.mRed, this.mGreen, this.mBlue, this.mAlpha);
	}

	public void setColor(final float pRed, final float pGreen, final float pBlue) {
		this.mRed = pRed;
		this.mGreen = pGreen;
		this.mBlue = pBlue;
	}

	/** Takes all four channels, alpha included. */
	public void setColor(final Color pColor) {
		this.setColor(pColor.getRed(), pColor.getGreen(), pColor.getBlue());
		this.mAlpha = pColor.getAlpha();
	}

	public void setBlue(final float pBlue) {
		this.mBlue = pBlue;
	}

	// Coordinates and touch

	/** From this entity's local space (origin at its lower-left corner) into the space of the top of its tree. */
	@Override
	public float[] convertLocalCoordinatesToSceneCoordinates(final float pX, final float pY) {
		// A new array is returned on each call here, whereas AndEngine fills and returns a shared
		// temporary array that the next conversion overwrites.
		final float x = (pX - this.mWidth / 2) * this.mScaleX;
		final float y = (pY - this.mHeight / 2) * this.mScaleY;
		final double angle = Math.toRadians(-this.mRotation);
		final float cos = (float) Math.cos(angle);
		final float sin = (float) Math.sin(angle);
		final float parentX = this.mX + x * cos - y * sin;
		final float parentY = this.mY + x * sin + y * cos;
		if (this.mParent == null) {
			return new float[] { parentX, parentY };
		}
		return this.mParent.convertLocalCoordinatesToSceneCoordinates(parentX, parentY);
	}

	@Override
	public float[] convertSceneCoordinatesToLocalCoordinates(final float pX, final float pY) {
		// This returns a new array per call, unlike AndEngine's shared temporary array.
		final float[] parent = (this.mParent == null) ? new float[] { pX, pY }
				: this.mParent.convertSceneCoordinatesToLocalCoordinates(pX, pY);
		final float x = parent[0] - this.mX;
		final float y = parent[1] - this.mY;
		final double angle = Math.toRadians(this.mRotation);
		final float cos = (float) Math.cos(angle);
		final float sin = (float) Math.sin(angle);
		return new float[] {
				(x * cos - y * sin) / this.mScaleX + this.mWidth / 2,
				(x * sin + y * cos) / this.mScaleY + this.mHeight / 2 };
	}

	@Override
	public boolean contains(final float pX, final float pY) {
		final float[] local = this.convertSceneCoordinatesToLocalCoordinates(pX, pY);
		return local[0] >= 0 && local[0] <= this.mWidth && local[1] >= 0 && local[1] <= this.mHeight;
	}

	@Override
	public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
		return false;
	}
}
