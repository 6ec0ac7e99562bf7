// Stand-in for AndEngine's SoundManager: type only.
package org.andengine.audio.sound;

public class SoundManager {
}
