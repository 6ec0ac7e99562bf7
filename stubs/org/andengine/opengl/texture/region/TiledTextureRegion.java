// Stand-in for AndEngine's TiledTextureRegion: a region cut into columns by rows of equal tiles.
package org.andengine.opengl.texture.region;

import org.andengine.opengl.texture.ITexture;

public class TiledTextureRegion extends TextureRegion implements ITiledTextureRegion {
	public TiledTextureRegion(final ITexture pTexture, final float pTextureX, final float pTextureY, final float pWidth, final float pHeight, final int pTileColumns, final int pTileRows) {
		super(pTexture, pTextureX, pTextureY, pWidth / pTileColumns, pHeight / pTileRows);
	}
}
