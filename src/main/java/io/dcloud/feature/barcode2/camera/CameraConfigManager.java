package io.dcloud.feature.barcode2.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.DisplayMetrics;

/**
 * Reads the camera's preview format and picks its preview size for the screen; sets that size
 * and auto focus on the camera.
 */
final class CameraConfigManager {

	private final Context context;
	private Point cameraResolution;
	private int previewFormat;
	private String previewFormatString;

	CameraConfigManager(Context context) {
		this.context = context;
	}

	/**
	 * Must run before setDesiredParameters or getCameraResolution, which use the size picked here.
	 */
	void initFromCameraParameters(Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		previewFormat = parameters.getPreviewFormat();
		// The raw "preview-format" value, null when the camera does not report one.
		previewFormatString = parameters.get("preview-format");
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The display's orientation doesn't matter, since findBestPreviewSize sorts the sides
		// itself.
		cameraResolution = findBestPreviewSize(parameters, new Point(metrics.widthPixels, metrics.heightPixels));
	}

	void setDesiredParameters(Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		// cameraResolution is null until initFromCameraParameters has run, and also when the
		// camera lists no sizes.
		parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
		// Auto focus is set only where it is listed as supported.
		if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}
		camera.setParameters(parameters);
	}

	Point getCameraResolution() {
		return cameraResolution;
	}

	int getPreviewFormat() {
		return previewFormat;
	}

	String getPreviewFormatString() {
		return previewFormatString;
	}

	/**
	 * The supported preview size nearest the screen's; frames are landscape, so the screen's long
	 * side is compared with the frame width.
	 */
	static Point findBestPreviewSize(Camera.Parameters parameters, Point screen) {
		int width = Math.max(screen.x, screen.y);
		int height = Math.min(screen.x, screen.y);
		Point best = null;
		int bestDiff = Integer.MAX_VALUE;
		for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
			// The sum of both side differences, e.g. for a 1920x1080 screen, 1920x1088 scores 8
			// and 1280x720 scores 1000.
			int diff = Math.abs(size.width - width) + Math.abs(size.height - height);
			// Strict less-than keeps the first of equal scores.
			if (diff < bestDiff) {
				best = new Point(size.width, size.height);
				bestDiff = diff;
			}
		}
		// Null when the camera lists no preview sizes.
		return best;
	}

}
