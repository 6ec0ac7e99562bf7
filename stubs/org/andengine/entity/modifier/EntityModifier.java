// Stand-in for AndEngine's EntityModifier: started/finished state and the listener calls shared by all entity modifiers.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

public abstract class EntityModifier implements IEntityModifier {
	private final IEntityModifierListener mEntityModifierListener;
	private boolean mStarted;
	private boolean mFinished;

	protected EntityModifier(final IEntityModifierListener pEntityModifierListener) {
		this.mEntityModifierListener = pEntityModifierListener;
	}

	/** Calls onModifierStarted the first time; returns false once finished. */
	protected boolean start(final IEntity pItem) {
		if (this.mFinished) {
			return false;
		}
		if (!this.mStarted) {
			this.mStarted = true;
			this.onStarted(pItem);
			if (this.mEntityModifierListener != null) {
				this.mEntityModifierListener.onModifierStarted(this, pItem);
			}
		}
		return true;
	}

	protected void onStarted(final IEntity pItem) {
	}

	protected void finish(final IEntity pItem) {
		this.mFinished = true;
		if (this.mEntityModifierListener != null) {
			this.mEntityModifierListener.onModifierFinished(this, pItem);
		}
	}

	@Override
	public boolean isFinished() {
		return this.mFinished;
	}

	@Override
	public void reset() {
		this.mStarted = false;
		this.mFinished = false;
	}
}
