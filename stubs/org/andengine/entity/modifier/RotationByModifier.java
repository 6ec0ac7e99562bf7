// Stand-in for AndEngine's RotationByModifier: turns the entity by the given degrees, relative to its rotation, over its duration.
package org.andengine.entity.modifier;

import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;

public class RotationByModifier extends DurationEntityModifier {
	private final float mRotation;

	public RotationByModifier(final float pDuration, final float pRotation) {
		super(pDuration, null);
		this.mRotation = pRotation;
	}

	@Override
	protected void onSetValue(final IEntity pItem, final float pPercentageFrom, final float pPercentageTo) {
		final Entity entity = (Entity) pItem;
		entity.setRotation(entity.getRotation() + this.mRotation * (pPercentageTo - pPercentageFrom));
	}
}
