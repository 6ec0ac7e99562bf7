// Stand-in for AndEngine's Text: keeps its string; its size is that of the text in its font (widest line by
// lines times line height). Nothing is drawn.
package org.andengine.entity.text;

import org.andengine.entity.shape.Shape;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Text extends Shape {
	private final CharSequence mText;
	private final float mLineWidthMaximum;

	public Text(final float pX, final float pY, final IFont pFont, final CharSequence pText, final VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, 0, 0);
		this.mText = pText;
		final String[] lines = pText.toString().split("\n", -1);
		float lineWidthMaximum = 0;
		for (final String line : lines) {
			lineWidthMaximum = Math.max(lineWidthMaximum, pFont.measureText(line));
		}
		this.mLineWidthMaximum = lineWidthMaximum;
		this.setSize(lineWidthMaximum, lines.length * pFont.getLineHeight());
	}

	public CharSequence getText() {
		return this.mText;
	}

	public float getLineWidthMaximum() {
		return this.mLineWidthMaximum;
	}
}
