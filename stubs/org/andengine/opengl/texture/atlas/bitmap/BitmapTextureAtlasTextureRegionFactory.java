// Stand-in for AndEngine's BitmapTextureAtlasTextureRegionFactory: makes regions the size of the asset image
// (decoded from basePath + name); a missing or unreadable asset is logged and gives an empty region, as the real one does.
package org.andengine.opengl.texture.atlas.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.util.debug.Debug;

public class BitmapTextureAtlasTextureRegionFactory {
	private static String sAssetBasePath = "";

	/**
	 * Any string is taken here, while AndEngine throws IllegalArgumentException unless it is empty
	 * or ends with '/'.
	 */
	public static void setAssetBasePath(final String pAssetBasePath) {
		sAssetBasePath = pAssetBasePath;
	}

	public static TextureRegion createFromAsset(final BitmapTextureAtlas pBitmapTextureAtlas, final Context pContext, final String pAssetPath, final int pTextureX, final int pTextureY) {
		final int[] size = getAssetSize(pContext, pAssetPath);
		final TextureRegion textureRegion = new TextureRegion(pBitmapTextureAtlas, pTextureX, pTextureY, size[0], size[1]);
		pBitmapTextureAtlas.mTextureRegions.add(textureRegion);
		return textureRegion;
	}

	/**
	 * Every region made here keeps position 0,0; AndEngine sets it where build() places the
	 * region.
	 */
	public static TextureRegion createFromAsset(final BuildableBitmapTextureAtlas pBuildableBitmapTextureAtlas, final Context pContext, final String pAssetPath) {
		return createFromAsset(pBuildableBitmapTextureAtlas, pContext, pAssetPath, 0, 0);
	}

	public static TiledTextureRegion createTiledFromAsset(final BitmapTextureAtlas pBitmapTextureAtlas, final Context pContext, final String pAssetPath, final int pTextureX, final int pTextureY, final int pTileColumns, final int pTileRows) {
		final int[] size = getAssetSize(pContext, pAssetPath);
		final TiledTextureRegion tiledTextureRegion = new TiledTextureRegion(pBitmapTextureAtlas, pTextureX, pTextureY, size[0], size[1], pTileColumns, pTileRows);
		pBitmapTextureAtlas.mTextureRegions.add(tiledTextureRegion);
		return tiledTextureRegion;
	}

	private static int[] getAssetSize(final Context pContext, final String pAssetPath) {
		final int[] size = new int[2];
		try {
			final InputStream in = pContext.getAssets().open(sAssetBasePath + pAssetPath);
			try {
				final Bitmap bitmap = BitmapFactory.decodeStream(in);
				if (bitmap == null) {
					throw new IOException("Not an image: " + sAssetBasePath + pAssetPath);
				}
				size[0] = bitmap.getWidth();
				size[1] = bitmap.getHeight();
				bitmap.recycle();
			} finally {
				in.close();
			}
		} catch (final IOException e) {
			Debug.e(e);
		}
		return size;
	}
}
