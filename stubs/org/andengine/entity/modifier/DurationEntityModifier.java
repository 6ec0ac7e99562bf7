// Stand-in for AndEngine's DurationEntityModifier: runs for a fixed number of seconds, handing out the progress (0..1).
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

public abstract class DurationEntityModifier extends EntityModifier {
	private final float mDuration;
	private float mSecondsElapsed;

	protected DurationEntityModifier(final float pDuration, final IEntityModifierListener pEntityModifierListener) {
		super(pEntityModifierListener);
		this.mDuration = pDuration;
	}

	@Override
	public float onUpdate(final float pSecondsElapsed, final IEntity pItem) {
		if (!this.start(pItem)) {
			return 0;
		}
		final float used = Math.max(0, Math.min(pSecondsElapsed, this.mDuration - this.mSecondsElapsed));
		final float from = this.getPercentage();
		this.mSecondsElapsed += used;
		final boolean done = this.mSecondsElapsed >= this.mDuration;
		this.onSetValue(pItem, from, done ? 1 : this.getPercentage());
		if (done) {
			this.finish(pItem);
		}
		return used;
	}

	private float getPercentage() {
		return (this.mDuration <= 0) ? 1 : this.mSecondsElapsed / this.mDuration;
	}

	/** Called each update with the progress before and after it (1 exactly at the end). */
	protected abstract void onSetValue(IEntity pItem, float pPercentageFrom, float pPercentageTo);

	@Override
	public void reset() {
		super.reset();
		this.mSecondsElapsed = 0;
	}
}
