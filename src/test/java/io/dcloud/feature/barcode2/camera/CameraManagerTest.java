/*
 * Exercises the barcode camera singleton against the Robolectric camera shadow. setUp opens the
 * driver. tearDown stops the preview, closes the driver and resets the shared detector view
 * settings that some tests change. Frames and focus results arrive as messages to a main-looper
 * handler, which copies each one into a list. The looper is advanced by hand so delayed messages
 * come through. setView places the detector square at known coordinates on a 480x640 surface, and
 * the framing and luminance tests rely on that.
 */
package io.dcloud.feature.barcode2.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import io.dcloud.feature.barcode2.decoding.CameraConfiguration;
import io.dcloud.feature.barcode2.view.DetectorViewConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Default screen 320x470, so the shadow camera's preview size is 320x240.
@RunWith(RobolectricTestRunner.class)
public class CameraManagerTest {

	private final List<Message> messages = new ArrayList<>();
	/**
	 * Message.obtain(m) copies the message, because the looper recycles the original after
	 * dispatch.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper(), m -> messages.add(Message.obtain(m)));
	private CameraManager cm;

	@Before
	public void open() throws Exception {
		CameraManager.init(RuntimeEnvironment.getApplication());
		cm = CameraManager.getInstance();
		cm.openDriver(null);
	}

	@After
	public void close() {
		cm.stopPreview();
		cm.closeDriver();
		DetectorViewConfig.getInstance().surfaceViewRect = null;
		DetectorViewConfig.getInstance().detectorRect = null;
		DetectorViewConfig.detectorRectOffestTop = 0;
	}

	private void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void openDriverOpensOnceAndConfigures() throws Exception {
		Camera camera = cm.getCamera();
		// A second openDriver keeps the same camera instead of opening another one.
		cm.openDriver(null);
		assertSame(camera, cm.getCamera());
		assertEquals(90, shadowOf(camera).getDisplayOrientation());
		Camera.Size size = camera.getParameters().getPreviewSize();
		assertEquals(320, size.width);
		assertEquals(240, size.height);
		assertEquals("auto", camera.getParameters().getFocusMode());
		// A portrait screen is compared as landscape.
		assertEquals(new Point(640, 480), CameraManager.getCameraResolution(300, 650));
	}

	@Test
	public void requestPreviewFrameDeliversOneFrame() {
		cm.startPreview();
		assertTrue(shadowOf(cm.getCamera()).isPreviewing());
		// Asks for one frame: the message has what 5, the frame bytes as obj and the preview size
		// in arg1 and arg2.
		cm.requestPreviewFrame(new CameraConfiguration(), handler, 5);
		byte[] first = new byte[8];
		byte[] second = new byte[8];
		shadowOf(cm.getCamera()).invokePreviewCallback(first);
		// The second frame produces no message and is only kept as the preview buffer, so each
		// request delivers one frame.
		shadowOf(cm.getCamera()).invokePreviewCallback(second);
		idle(0);
		assertEquals(1, messages.size());
		Message m = messages.get(0);
		assertEquals(5, m.what);
		assertSame(first, m.obj);
		assertEquals(320, m.arg1);
		assertEquals(240, m.arg2);
		assertSame(second, cm.getPreviewBuffer());
		// clearPreviewCallback also drops the kept buffer.
		cm.clearPreviewCallback();
		assertNull(cm.getPreviewBuffer());
	}

	@Test
	public void autoFocusResultArrivesOnce200msLater() {
		cm.startPreview();
		Camera camera = cm.getCamera();
		// The focus result is posted after a 200 ms delay: nothing at 199 ms, then one message
		// carrying the success flag at 200 ms.
		cm.requestAutoFocus(handler, 9);
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		idle(199);
		assertTrue(messages.isEmpty());
		idle(1);
		assertEquals(1, messages.size());
		assertEquals(9, messages.get(0).what);
		assertEquals(Boolean.TRUE, messages.get(0).obj);
		// A callback with no new request sends nothing, even after another second.
		cm.getAutoFocusCallback().onAutoFocus(false, camera);
		idle(1000);
		assertEquals(1, messages.size());
	}

	@Test
	public void torchSwitchesAndCloseDriverTurnsItOffAndReleases() {
		Camera camera = cm.getCamera();
		// setTorch switches the flash mode between torch and off; closeDriver turns it off before
		// it releases and forgets the camera.
		cm.setTorch(true);
		assertEquals("torch", camera.getParameters().getFlashMode());
		cm.setTorch(false);
		assertEquals("off", camera.getParameters().getFlashMode());
		cm.setTorch(true);
		cm.closeDriver();
		assertEquals("off", camera.getParameters().getFlashMode());
		assertTrue(shadowOf(camera).isReleased());
		assertNull(cm.getCamera());
	}

	private void setView() {
		// The surface is 480x640, and the detector is a 240 square with its top at 200, shifted up
		// by an offset of 40.
		DetectorViewConfig.getInstance().surfaceViewRect = new Rect(0, 0, 480, 640);
		DetectorViewConfig.getInstance().detectorRect = new Rect(120, 200, 360, 440);
		DetectorViewConfig.detectorRectOffestTop = 40;
	}

	@Test
	public void framingRectMapsDetectorToRotatedCamera() {
		setView();
		// top (200-40)*320/640 = 80, bottom 80+240*320/640 = 200; left (480-360)*240/480 = 60,
		// right 60+240*320/640 = 180; passed as (top, left, bottom, right).
		assertEquals(new Rect(80, 60, 200, 180), cm.getFramingRect());
	}

	/**
	 * Closes the driver and changes the preview format on a separately opened camera, so the
	 * driver sees the new format when it opens again.
	 */
	private void reopenWithFormat(int format) throws Exception {
		cm.closeDriver();
		Camera c = Camera.open();
		Camera.Parameters p = c.getParameters();
		p.setPreviewFormat(format);
		c.setParameters(p);
		c.release();
		cm.openDriver(null);
	}

	@Test
	public void luminanceSourceForSemiPlanarFormatsOnly() throws Exception {
		setView();
		// NV21 size: 320*240 luma bytes plus half as many chroma bytes, 115200 in all.
		byte[] data = new byte[320 * 240 * 3 / 2];
		PreviewFrame frame = cm.buildLuminanceSource(data, 320, 240);
		assertSame(data, frame.data);
		// The crop follows the framing rect: left 80, top 60, and a size of 200-80 by 180-60,
		// which is 120 by 120.
		assertEquals(80, frame.left);
		assertEquals(60, frame.top);
		assertEquals(120, frame.width);
		assertEquals(120, frame.height);
		try {
			reopenWithFormat(ImageFormat.YV12); // "yuv420p"
			// YV12 is accepted as well, while RGB_565 must throw IllegalArgumentException.
			assertNotNull(cm.buildLuminanceSource(data, 320, 240));
			reopenWithFormat(ImageFormat.RGB_565);
			try {
				cm.buildLuminanceSource(data, 320, 240);
				fail();
			} catch (IllegalArgumentException expected) {
			}
		} finally {
			// Restores NV21 so later tests see the default format even if an assertion failed.
			reopenWithFormat(ImageFormat.NV21);
		}
	}

	@Test
	public void stopPreviewStopsDeliveries() {
		cm.startPreview();
		Camera camera = cm.getCamera();
		cm.requestPreviewFrame(new CameraConfiguration(), handler, 5);
		cm.requestAutoFocus(handler, 9);
		// After stopPreview, the pending frame request and focus callback deliver nothing, and a
		// frame request made while stopped yields nothing either.
		cm.stopPreview();
		assertFalse(shadowOf(camera).isPreviewing());
		shadowOf(camera).invokePreviewCallback(new byte[8]);
		cm.getAutoFocusCallback().onAutoFocus(true, camera);
		cm.requestPreviewFrame(new CameraConfiguration(), handler, 5);
		shadowOf(camera).invokePreviewCallback(new byte[8]);
		idle(1000);
		assertTrue(messages.isEmpty());
	}
}
