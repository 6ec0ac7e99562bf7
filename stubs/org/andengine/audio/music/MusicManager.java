// Stand-in for AndEngine's MusicManager: type only.
package org.andengine.audio.music;

public class MusicManager {
}
