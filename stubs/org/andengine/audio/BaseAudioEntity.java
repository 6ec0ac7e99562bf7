// Stand-in for AndEngine's BaseAudioEntity: keeps volume, looping and released state; nothing is heard.
package org.andengine.audio;

/**
 * Release here only sets the flag; no platform audio resource is freed.
 */
public abstract class BaseAudioEntity {
	private float mVolume = 1f;
	private boolean mLooping;
	private boolean mReleased;

	public void setVolume(final float pVolume) {
		this.mVolume = pVolume;
	}

	public float getVolume() {
		return this.mVolume;
	}

	public void setLooping(final boolean pLooping) {
		this.mLooping = pLooping;
	}

	public boolean isLooping() {
		return this.mLooping;
	}

	public void play() {
		if (this.mReleased) {
			throw new IllegalStateException("Audio already released.");
		}
	}

	public void release() {
		this.mReleased = true;
	}

	public boolean isReleased() {
		return this.mReleased;
	}
}
