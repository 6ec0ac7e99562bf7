// Stand-in for AndEngine's IBitmapTextureAtlasSource: type only.
package org.andengine.opengl.texture.atlas.bitmap.source;

public interface IBitmapTextureAtlasSource {
}
