// Stand-in for AndEngine's RatioResolutionPolicy: the render view is not sized by it (nothing is drawn).
package org.andengine.engine.options.resolutionpolicy;

public class RatioResolutionPolicy implements IResolutionPolicy {
	public RatioResolutionPolicy(final float pWidthRatio, final float pHeightRatio) {
	}
}
