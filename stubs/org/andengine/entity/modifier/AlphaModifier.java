// Stand-in for AndEngine's AlphaModifier: sets alpha to the start value when it starts, then moves it linearly to the end value.
package org.andengine.entity.modifier;

import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;

public class AlphaModifier extends DurationEntityModifier {
	private final float mFromAlpha;
	private final float mToAlpha;

	public AlphaModifier(final float pDuration, final float pFromAlpha, final float pToAlpha) {
		this(pDuration, pFromAlpha, pToAlpha, null);
	}

	public AlphaModifier(final float pDuration, final float pFromAlpha, final float pToAlpha, final IEntityModifierListener pEntityModifierListener) {
		super(pDuration, pEntityModifierListener);
		this.mFromAlpha = pFromAlpha;
		this.mToAlpha = pToAlpha;
	}

	@Override
	protected void onStarted(final IEntity pItem) {
		((Entity) pItem).setAlpha(this.mFromAlpha);
	}

	@Override
	protected void onSetValue(final IEntity pItem, final float pPercentageFrom, final float pPercentageTo) {
		((Entity) pItem).setAlpha(pPercentageTo >= 1 ? this.mToAlpha
				: this.mFromAlpha + (this.mToAlpha - this.mFromAlpha) * pPercentageTo);
	}
}
