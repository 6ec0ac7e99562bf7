// Stand-in for AndEngine's BitmapFont: checks that its .fnt asset exists and keeps its loaded state. The project
// never draws with one (its loaders are never called), so it measures nothing.
package org.andengine.opengl.font;

import android.content.res.AssetManager;

import java.io.IOException;

import org.andengine.opengl.texture.TextureManager;

public class BitmapFont {
	private boolean mLoaded;

	public BitmapFont(final TextureManager pTextureManager, final AssetManager pAssetManager, final String pAssetPath) {
		try {
			pAssetManager.open(pAssetPath).close();
		} catch (final IOException e) {
			throw new IllegalArgumentException("Could not load font: " + pAssetPath, e);
		}
	}

	public void load() {
		this.mLoaded = true;
	}

	public void unload() {
		this.mLoaded = false;
	}

	public void unloadTextures() {
		this.mLoaded = false;
	}

	public boolean isLoaded() {
		return this.mLoaded;
	}
}
