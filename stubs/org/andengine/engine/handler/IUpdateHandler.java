// Stand-in for AndEngine's IUpdateHandler: something run every frame with the seconds elapsed.
package org.andengine.engine.handler;

public interface IUpdateHandler {
	void onUpdate(float pSecondsElapsed);

	void reset();

	interface IUpdateHandlerMatcher {
		boolean matches(IUpdateHandler pObject);
	}
}
