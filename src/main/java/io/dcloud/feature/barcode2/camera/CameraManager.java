/*
 * Process-wide singleton: call init first, then use getInstance to reach the shared instance. It
 * opens the default camera onto a SurfaceTexture, configures it, and starts and stops the preview.
 * Preview frames go to a caller's Handler through PreviewCallbackManager, and focus results go
 * through AutoFocusHandler. The usual order is openDriver, startPreview, then requestPreviewFrame
 * or requestAutoFocus, then stopPreview and closeDriver. getFramingRect maps the on-screen
 * detector rectangle into preview coordinates, and buildLuminanceSource uses it to crop frames.
 */
package io.dcloud.feature.barcode2.camera;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;

import io.dcloud.feature.barcode2.decoding.CameraConfiguration;
import io.dcloud.feature.barcode2.view.DetectorViewConfig;

import java.io.IOException;

public final class CameraManager {

	private static final String TAG = "c";

	/**
	 * Parsed from the string SDK field; a non-numeric value falls back to CUR_DEVELOPMENT.
	 */
	static final int SDK_VERSION;

	public static int cameraIndex;
	public static int maxPreviewSize;

	private static CameraManager instance;

	private final Context context;
	private final CameraConfigManager configManager;
	private final PreviewCallbackManager previewCallback;
	private final AutoFocusHandler autoFocusCallback;
	private Camera camera;
	private boolean previewing;

	private boolean useOneShotPreview;

	static {
		int sdkInt;
		try {
			sdkInt = Integer.parseInt(Build.VERSION.SDK);
		} catch (NumberFormatException nfe) {
			sdkInt = Build.VERSION_CODES.CUR_DEVELOPMENT;
		}
		SDK_VERSION = sdkInt;
	}

	/**
	 * Only the first call's context is kept; later calls are ignored, and getInstance returns null
	 * before any call.
	 */
	public static void init(Context context) {
		if (instance == null) {
			instance = new CameraManager(context);
		}
	}

	public static CameraManager getInstance() {
		return instance;
	}

	private CameraManager(Context context) {
		this.context = context;
		this.configManager = new CameraConfigManager(context);

		// The preview callback receives this SDK check (true above API 3).
		useOneShotPreview = Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.CUPCAKE;
		this.previewCallback = new PreviewCallbackManager(configManager, useOneShotPreview);

		// The manager's own flag is then forced to false, so requestPreviewFrame always registers
		// a continuous callback and stopPreview always clears it.
		useOneShotPreview = false;
		autoFocusCallback = new AutoFocusHandler();
	}

	public byte[] getPreviewBuffer() {
		if( previewCallback == null ){
			return null;
		}
		return previewCallback.getBuffer();
	}

	public void clearPreviewCallback(){
		if( previewCallback != null ){
			previewCallback.setBuffer(null);
		}
	}

	/**
	 * Opens the camera briefly just to read its parameters; if opening fails, the exception is
	 * printed and null is returned.
	 */
	public static Point getCameraResolution(int width, int height) {
		Point cameraSize = null;
		Camera tc;
		
		try {
			tc = Camera.open();
			cameraSize = CameraConfigManager.findBestPreviewSize(tc.getParameters(), new Point(width, height));
			tc.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cameraSize;
	}

	/**
	 * Does nothing if a camera is already open, so repeated calls keep the first surface. The
	 * parameters are read by initFromCameraParameters before setDesiredParameters applies them.
	 */
	public void openDriver(SurfaceTexture surface) throws IOException {
		Camera theCamera = camera;
		if (theCamera == null) {
			theCamera = Camera.open();
			if (theCamera == null) {
				throw new IOException();
			}
			camera = theCamera;
			theCamera.setPreviewTexture(surface); 
			// The preview is rotated for portrait, which is why getFramingRect swaps the axes.
			theCamera.setDisplayOrientation(90);
			configManager.initFromCameraParameters(theCamera);
			configManager.setDesiredParameters(theCamera);
		}
	}

	public void setTorch(boolean newSetting) {
		if (newSetting) {
			FlashController.on();
		} else {
			FlashController.off();
		}
	}

	public Camera getCamera(){
		return camera;
	}

	public void closeDriver() {
		if (camera != null) {
			FlashController.off();
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
	}

	public void startPreview() {
		Camera theCamera = camera;
		if (theCamera != null && !previewing) {
			theCamera.startPreview();
			previewing = true;
		}
	}

	public void stopPreview() {
		if (camera != null && previewing) {
			if (!useOneShotPreview) {
				camera.setPreviewCallback(null);
			}
			camera.stopPreview();
			// Clearing both callbacks' targets keeps late frames or focus results from reaching a
			// handler that is no longer used.
			previewCallback.setParams(null, null, 0);
			autoFocusCallback.configure(null, 0);
			previewing = false;
		}
	}

	/**
	 * Ignored unless a camera is open and previewing.
	 */
	public void requestPreviewFrame(CameraConfiguration cameraConfiguration, Handler handler, int message) {
		Camera theCamera = camera;
		if (theCamera != null && previewing) {
			previewCallback.setParams(cameraConfiguration, handler, message);
			if (useOneShotPreview) {
				theCamera.setOneShotPreviewCallback(previewCallback);
			} else {
				theCamera.setPreviewCallback(previewCallback);
			}
		}
	}

	public void requestAutoFocus(Handler handler, int message) {
		Camera theCamera = camera;
		if (theCamera != null && previewing) {
			autoFocusCallback.configure(handler, message);
			// Failures from autoFocus are printed and swallowed.
			try {
				theCamera.autoFocus(autoFocusCallback);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void cancelAutoFocus() {
		if (camera != null) {
			camera.cancelAutoFocus();
		}
	}

	/**
	 * Example with camera resolution 1920x1080, a 1080x1920 surface, detector top 600, right 800,
	 * size 500x500 and zero offset. top is 600*1920/1920=600, bottom is 1100, left is
	 * (1080-800)*1080/1080=280, and right is 780. The Rect receives (600,280,1100,780): the view's
	 * vertical axis becomes the preview's x axis. The integer products are formed before dividing.
	 */
	public Rect getFramingRect() {
		Point screenResolution = configManager.getCameraResolution();
		Rect boundsRect = DetectorViewConfig.getInstance().getDetectorRect();
		Rect surfaceViewRect=DetectorViewConfig.getInstance().surfaceViewRect;
		int wScale=surfaceViewRect.width()/screenResolution.y;
		int top=(boundsRect.top-DetectorViewConfig.detectorRectOffestTop)*screenResolution.x/surfaceViewRect.height();		
		int bottom = top+ boundsRect.height()*screenResolution.x/surfaceViewRect.height();

		int left=(surfaceViewRect.right-boundsRect.right)*screenResolution.y/surfaceViewRect.width();
		 int right = left+boundsRect.width()*screenResolution.y/surfaceViewRect.width();
		 return new Rect(top, left, bottom, right);
	}

	public PreviewFrame buildLuminanceSource(byte[] data, int width, int height) {
		Rect rect = getFramingRect();
		int previewFormat = configManager.getPreviewFormat();
		String previewFormatString = configManager.getPreviewFormatString();

		// Only semi-planar YCbCr 420/422 formats, or a format string of yuv420p, are accepted; any
		// other format throws.
		switch (previewFormat) {
			case PixelFormat.YCbCr_420_SP:
			case PixelFormat.YCbCr_422_SP:
				return new PreviewFrame( data, width, height, rect.left, rect.top,
										 rect.width(), rect.height());
			default:
				if ("yuv420p".equals(previewFormatString)) {
					return new PreviewFrame( data, width, height, rect.left, rect.top,
											 rect.width(), rect.height());
				}
		}
		throw new IllegalArgumentException("Unsupported picture format: " +
										   previewFormat + '/' + previewFormatString);
	}

	public AutoFocusHandler getAutoFocusCallback() {
		return autoFocusCallback;
	}

}
