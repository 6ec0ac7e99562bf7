// Stand-in for AndEngine's TextureManager: the set of loaded textures (nothing reaches a GPU).
package org.andengine.opengl.texture;

import java.util.HashSet;

public class TextureManager {
	private final HashSet<ITexture> mTexturesLoaded = new HashSet<ITexture>();

	/** Returns false if it was already loaded. */
	public boolean loadTexture(final ITexture pTexture) {
		return this.mTexturesLoaded.add(pTexture);
	}

	public boolean unloadTexture(final ITexture pTexture) {
		return this.mTexturesLoaded.remove(pTexture);
	}
}
