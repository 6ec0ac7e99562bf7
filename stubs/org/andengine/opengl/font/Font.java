// Stand-in for AndEngine's Font: measures text with an android.graphics.Paint of its typeface and size (nothing is drawn).
package org.andengine.opengl.font;

import android.graphics.Paint;
import android.graphics.Typeface;

import org.andengine.opengl.texture.ITexture;
import org.andengine.util.adt.color.Color;

public class Font implements IFont {
	private final FontManager mFontManager;
	private final Paint mPaint = new Paint();
	private final float mLineHeight;

	public Font(final FontManager pFontManager, final ITexture pTexture, final Typeface pTypeface, final float pSize, final boolean pAntiAlias, final Color pColor) {
		this.mFontManager = pFontManager;
		this.mPaint.setTypeface(pTypeface);
		this.mPaint.setTextSize(pSize);
		this.mPaint.setAntiAlias(pAntiAlias);
		final Paint.FontMetrics fontMetrics = this.mPaint.getFontMetrics();
		final float lineHeight = (float) Math.ceil(fontMetrics.descent - fontMetrics.ascent);
		// A host without font metrics reports 0; the text size is the closest stand-in then.
		this.mLineHeight = (lineHeight > 0) ? lineHeight : pSize;
	}

	@Override
	public float getLineHeight() {
		return this.mLineHeight;
	}

	@Override
	public float measureText(final CharSequence pText) {
		return this.mPaint.measureText(pText, 0, pText.length());
	}

	public void unload() {
		this.mFontManager.unloadFont(this);
	}
}
