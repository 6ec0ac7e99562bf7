// Stand-in for AndEngine's CameraScene: a Scene laid out in camera coordinates (the camera starts at 0,0, so the same as scene ones).
package org.andengine.entity.scene;

import org.andengine.engine.camera.Camera;

public class CameraScene extends Scene {
	private final Camera mCamera;

	public CameraScene(final Camera pCamera) {
		this.mCamera = pCamera;
	}
}
