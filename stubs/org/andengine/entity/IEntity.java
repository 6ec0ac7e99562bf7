// Stand-in for AndEngine's IEntity (GLES2-AnchorCenter): a node of the entity tree; every entity can be a touch area.
package org.andengine.entity;

import org.andengine.entity.scene.ITouchArea;

public interface IEntity extends ITouchArea {
	int TAG_INVALID = Integer.MIN_VALUE;

	void onUpdate(float pSecondsElapsed);

	IEntity getParent();

	void setParent(IEntity pEntity);

	void attachChild(IEntity pEntity);

	boolean detachChild(IEntity pEntity);

	IEntity detachChild(int pTag);

	boolean detachSelf();

	void detachChildren();

	int getChildCount();

	IEntity getChildByIndex(int pIndex);

	IEntity getChildByTag(int pTag);

	IEntity getFirstChild();

	int getTag();

	int getZIndex();

	boolean isVisible();

	float getX();

	float getY();

	float getWidth();

	float getHeight();

	float getAlpha();

	float[] convertLocalCoordinatesToSceneCoordinates(float pX, float pY);
}
