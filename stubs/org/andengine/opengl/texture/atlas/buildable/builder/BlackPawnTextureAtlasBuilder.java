// Stand-in for AndEngine's BlackPawnTextureAtlasBuilder: checks that the regions fit the atlas, packed in rows
// (simpler than the real tree packing) with the given border, spacing and padding.
package org.andengine.opengl.texture.atlas.buildable.builder;

import java.util.List;

import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.region.ITextureRegion;

public class BlackPawnTextureAtlasBuilder<T, S extends ITexture> implements ITextureAtlasBuilder<T, S> {
	private final int mBorderSpacing;
	private final int mSourceSpacing;
	private final int mSourcePadding;

	public BlackPawnTextureAtlasBuilder(final int pBorderSpacing, final int pSourceSpacing, final int pSourcePadding) {
		this.mBorderSpacing = pBorderSpacing;
		this.mSourceSpacing = pSourceSpacing;
		this.mSourcePadding = pSourcePadding;
	}

	@Override
	public void build(final S pTextureAtlas, final List<ITextureRegion> pTextureRegions) throws TextureAtlasBuilderException {
		final int right = pTextureAtlas.getWidth() - this.mBorderSpacing;
		final int top = pTextureAtlas.getHeight() - this.mBorderSpacing;
		int x = this.mBorderSpacing;
		int y = this.mBorderSpacing;
		int rowHeight = 0;
		// Regions are taken in list order, while AndEngine sorts them largest first before
		// packing, so whether they fit can differ.
		for (final ITextureRegion textureRegion : pTextureRegions) {
			final int width = (int) Math.ceil(textureRegion.getWidth()) + 2 * this.mSourcePadding;
			final int height = (int) Math.ceil(textureRegion.getHeight()) + 2 * this.mSourcePadding;
			if (x + width > right) {
				x = this.mBorderSpacing;
				y += rowHeight + this.mSourceSpacing;
				rowHeight = 0;
			}
			if (x + width > right || y + height > top) {
				throw new TextureAtlasBuilderException("Could not build the atlas: a " + width + "x" + height + " source does not fit.");
			}
			x += width + this.mSourceSpacing;
			rowHeight = Math.max(rowHeight, height);
		}
	}
}
