// Stand-in for AndEngine's ITextureAtlasBuilder: places regions in an atlas, or fails if they do not fit.
package org.andengine.opengl.texture.atlas.buildable.builder;

import java.util.List;

import org.andengine.opengl.texture.region.ITextureRegion;

public interface ITextureAtlasBuilder<T, S> {
	void build(S pTextureAtlas, List<ITextureRegion> pTextureRegions) throws TextureAtlasBuilderException;

	class TextureAtlasBuilderException extends Exception {
		private static final long serialVersionUID = 1L;

		public TextureAtlasBuilderException(final String pMessage) {
			super(pMessage);
		}
	}
}
