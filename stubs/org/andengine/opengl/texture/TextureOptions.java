// Stand-in for AndEngine's TextureOptions: a named option, accepted only.
package org.andengine.opengl.texture;

public class TextureOptions {
	public static final TextureOptions BILINEAR_PREMULTIPLYALPHA = new TextureOptions();

	private TextureOptions() {
	}
}
