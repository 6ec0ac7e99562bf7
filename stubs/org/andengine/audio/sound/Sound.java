// Stand-in for AndEngine's Sound: a sound effect with volume and released state (BaseAudioEntity); nothing is heard.
package org.andengine.audio.sound;

import org.andengine.audio.BaseAudioEntity;

public class Sound extends BaseAudioEntity {
	private int mPlayCount;

	@Override
	public void play() {
		super.play();
		this.mPlayCount++;
	}

	/** How often play() ran; lets a check see that a sound effect was triggered. */
	public int getPlayCount() {
		return this.mPlayCount;
	}
}
