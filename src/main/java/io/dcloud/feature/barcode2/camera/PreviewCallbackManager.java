package io.dcloud.feature.barcode2.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;

import io.dcloud.feature.barcode2.decoding.CameraConfiguration;

/**
 * Keeps the last preview frame and sends it to the handler set by setParams, as the message's
 * obj with the camera resolution in arg1 and arg2. One-shot: one frame per setParams.
 */
final class PreviewCallbackManager implements Camera.PreviewCallback {

	private final CameraConfigManager configManager;
	private final boolean oneShot;
	private Handler handler;
	private int message;
	private byte[] buffer;

	PreviewCallbackManager(CameraConfigManager configManager, boolean oneShot) {
		this.configManager = configManager;
		this.oneShot = oneShot;
	}

	/**
	 * cameraConfiguration is not kept; only the target handler and the message's what are stored.
	 */
	void setParams(CameraConfiguration cameraConfiguration, Handler handler, int message) {
		this.handler = handler;
		this.message = message;
	}

	void setBuffer(byte[] buffer) {
		this.buffer = buffer;
	}

	byte[] getBuffer() {
		return buffer;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Every frame becomes the last kept one, whether or not a handler is waiting.
		buffer = data;
		if (handler != null) {
			Point cameraResolution = configManager.getCameraResolution();
			// arg1 and arg2 are the preview width and height, e.g. 1920 and 1080.
			handler.obtainMessage(message, cameraResolution.x, cameraResolution.y, data).sendToTarget();
			if (oneShot) {
				// Clearing the handler stops further sends until setParams sets one again.
				handler = null;
			}
		}
	}

}
