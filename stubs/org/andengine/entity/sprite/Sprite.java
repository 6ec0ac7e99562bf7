// Stand-in for AndEngine's Sprite: a Shape the size of its texture region.
package org.andengine.entity.sprite;

import org.andengine.entity.shape.Shape;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Sprite extends Shape {
	protected ITextureRegion mTextureRegion;

	public Sprite(final float pX, final float pY, final ITextureRegion pTextureRegion, final VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, pTextureRegion.getWidth(), pTextureRegion.getHeight());
		this.mTextureRegion = pTextureRegion;
	}

	/** The region shown now (for a ButtonSprite, the pressed one while held). */
	public ITextureRegion getTextureRegion() {
		return this.mTextureRegion;
	}
}
