// Stand-in for AndEngine's SimpleLayoutGameActivity: a LayoutGameActivity whose resources and scene are made synchronously.
package org.andengine.ui.activity;

/**
 * Empty here, unlike AndEngine, which adds synchronous resource and scene creation.
 */
public abstract class SimpleLayoutGameActivity extends LayoutGameActivity {
}
