// Stand-in for AndEngine's HorizontalAlign.
package org.andengine.util.adt.align;

/**
 * No RIGHT here, unlike AndEngine.
 */
public enum HorizontalAlign {
	LEFT,
	CENTER
}
