package io.dcloud.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import io.dcloud.feature.barcode2.camera.CameraManager;
import io.dcloud.feature.barcode2.camera.PreviewFrame;
import io.dcloud.feature.barcode2.decoding.CameraConfiguration;
import io.dcloud.feature.barcode2.view.DetectorViewConfig;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Stands for the barcode scanner, which is not in this project: it drives CameraManager as the
 * scanner's view and decoder would, on Robolectric's camera, and prints what came of it.
 * Run: mvn -o test -Dtest=BarcodeCameraExample
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeCameraExample {

	@Test
	public void scan() throws Exception {
		CameraManager.init(RuntimeEnvironment.getApplication());
		CameraManager cm = CameraManager.getInstance();
		// the scanner's view: a 480x640 surface with a 240x240 detector square
		DetectorViewConfig.getInstance().surfaceViewRect = new Rect(0, 0, 480, 640);
		DetectorViewConfig.getInstance().detectorRect = new Rect(120, 200, 360, 440);
		DetectorViewConfig.detectorRectOffestTop = 0;
		cm.openDriver(new SurfaceTexture(0));
		cm.startPreview();
		Handler decoder = new Handler(Looper.getMainLooper(), m -> {
			if (m.what == 1) {
				PreviewFrame f = cm.buildLuminanceSource((byte[]) m.obj, m.arg1, m.arg2);
				System.out.println("frame " + f.dataWidth + "x" + f.dataHeight + ", decode area " + f.left + ","
						+ f.top + " " + f.width + "x" + f.height);
			} else {
				System.out.println("auto-focus " + m.obj);
			}
			return true;
		});
		cm.requestPreviewFrame(new CameraConfiguration(), decoder, 1);
		cm.requestAutoFocus(decoder, 2);
		Camera camera = cm.getCamera();
		// the camera's part: one preview frame (NV21) and the focus result
		shadowOf(camera).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		cm.setTorch(true);
		System.out.println("torch: flash mode " + camera.getParameters().getFlashMode());
		cm.stopPreview();
		cm.closeDriver();
		System.out.println("closed: flash mode " + camera.getParameters().getFlashMode() + ", released "
				+ shadowOf(camera).isReleased());
	}

}
