// Stand-in for AndEngine's DelayModifier: changes nothing, only takes its time.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

public class DelayModifier extends DurationEntityModifier {
	public DelayModifier(final float pDuration) {
		super(pDuration, null);
	}

	@Override
	protected void onSetValue(final IEntity pItem, final float pPercentageFrom, final float pPercentageTo) {
	}
}
