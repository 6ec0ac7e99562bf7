// Stand-in for AndEngine's LoopEntityModifier: runs its modifier again and again, the given number of times or forever.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

public class LoopEntityModifier extends EntityModifier {
	public static final int LOOP_CONTINUOUS = -1;

	private final IEntityModifier mEntityModifier;
	private final int mLoopCount;
	private int mLoop;

	public LoopEntityModifier(final IEntityModifier pEntityModifier) {
		this(pEntityModifier, LOOP_CONTINUOUS);
	}

	public LoopEntityModifier(final IEntityModifier pEntityModifier, final int pLoopCount) {
		super(null);
		this.mEntityModifier = pEntityModifier;
		this.mLoopCount = pLoopCount;
	}

	@Override
	public float onUpdate(final float pSecondsElapsed, final IEntity pItem) {
		if (!this.start(pItem)) {
			return 0;
		}
		float secondsLeft = pSecondsElapsed;
		while (true) {
			final float used = this.mEntityModifier.onUpdate(secondsLeft, pItem);
			secondsLeft -= used;
			if (!this.mEntityModifier.isFinished()) {
				break;
			}
			this.mLoop++;
			if (this.mLoopCount != LOOP_CONTINUOUS && this.mLoop >= this.mLoopCount) {
				this.finish(pItem);
				break;
			}
			this.mEntityModifier.reset();
			if (used <= 0 || secondsLeft <= 0) {
				break;
			}
		}
		return pSecondsElapsed - secondsLeft;
	}

	@Override
	public void reset() {
		super.reset();
		this.mLoop = 0;
		this.mEntityModifier.reset();
	}
}
