// Stand-in for AndEngine's ITextureRegion: an image in a texture, with its size in pixels.
package org.andengine.opengl.texture.region;

public interface ITextureRegion {
	float getWidth();

	float getHeight();
}
