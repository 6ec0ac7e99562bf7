// Stand-in for AndEngine's Background: a plain colour behind the scene (kept, not drawn).
package org.andengine.entity.scene.background;

import org.andengine.util.adt.color.Color;

public class Background implements IBackground {
	private final Color mColor;

	public Background(final Color pColor) {
		this.mColor = pColor;
	}
}
