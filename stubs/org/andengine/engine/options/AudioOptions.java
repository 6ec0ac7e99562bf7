// Stand-in for AndEngine's AudioOptions: nothing is heard, so the flag is only accepted.
package org.andengine.engine.options;

public class AudioOptions {
	public AudioOptions setNeedsSound(final boolean pNeedsSound) {
		return this;
	}
}
