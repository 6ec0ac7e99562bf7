// Stand-in for AndEngine's BitmapTextureAtlas: a texture of a given size holding the regions made in it (nothing reaches a GPU).
package org.andengine.opengl.texture.atlas.bitmap;

import java.util.ArrayList;

import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.region.ITextureRegion;

public class BitmapTextureAtlas implements ITexture {
	private final TextureManager mTextureManager;
	private final int mWidth;
	private final int mHeight;
	/**
	 * Regions stand where AndEngine keeps atlas sources; the region factory fills this list and
	 * clearTextureAtlasSources empties it.
	 */
	final ArrayList<ITextureRegion> mTextureRegions = new ArrayList<ITextureRegion>();

	public BitmapTextureAtlas(final TextureManager pTextureManager, final int pWidth, final int pHeight, final TextureOptions pTextureOptions) {
		this.mTextureManager = pTextureManager;
		this.mWidth = pWidth;
		this.mHeight = pHeight;
	}

	@Override
	public int getWidth() {
		return this.mWidth;
	}

	@Override
	public int getHeight() {
		return this.mHeight;
	}

	public void load() {
		this.mTextureManager.loadTexture(this);
	}

	public void unload() {
		this.mTextureManager.unloadTexture(this);
	}

	public void clearTextureAtlasSources() {
		this.mTextureRegions.clear();
	}
}
