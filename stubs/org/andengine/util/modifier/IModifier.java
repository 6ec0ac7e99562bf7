// Stand-in for AndEngine's IModifier: something that changes an item over time and tells its listeners when it starts and finishes.
package org.andengine.util.modifier;

/**
 * Lacks AndEngine's listener-registration and copy methods.
 */
public interface IModifier<T> {
	/** Advances by at most pSecondsElapsed and returns the seconds used. */
	float onUpdate(float pSecondsElapsed, T pItem);

	boolean isFinished();

	void reset();

	interface IModifierListener<T> {
		void onModifierStarted(IModifier<T> pModifier, T pItem);

		void onModifierFinished(IModifier<T> pModifier, T pItem);
	}
}
