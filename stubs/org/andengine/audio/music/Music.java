// Stand-in for AndEngine's Music: keeps its playing state on top of BaseAudioEntity; nothing is heard.
package org.andengine.audio.music;

import org.andengine.audio.BaseAudioEntity;

public class Music extends BaseAudioEntity {
	private boolean mPlaying;

	@Override
	public void play() {
		super.play();
		this.mPlaying = true;
	}

	public void pause() {
		this.mPlaying = false;
	}

	public boolean isPlaying() {
		return this.mPlaying;
	}

	@Override
	public void release() {
		super.release();
		this.mPlaying = false;
	}
}
