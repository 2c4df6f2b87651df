package io.dcloud.feature.barcode2.camera;

import android.hardware.Camera;

/**
 * Torch on and off through the parameters of the camera CameraManager has open.
 */
final class FlashController {

	static void on() {
		setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
	}

	static void off() {
		setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
	}

	/**
	 * Reads, changes and writes back the whole parameter set, so other settings stay as they are.
	 */
	private static void setFlashMode(String mode) {
		Camera camera = CameraManager.getInstance().getCamera();
		// Does nothing while no camera is open.
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setFlashMode(mode);
			camera.setParameters(parameters);
		}
	}

}
