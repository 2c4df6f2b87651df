/*
 * Relays the camera's auto-focus result, as a Boolean message object, to a Handler set through
 * configure, and delivers it 200 ms later.
 */
package io.dcloud.feature.barcode2.camera;

import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

final class AutoFocusHandler implements AutoFocusCallback {

	private static final String TAG = "a";

	private Handler handler;
	private int messageId;

	void configure(Handler handler, int message) {
		this.handler = handler;
		this.messageId = message;
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		if (handler != null) {
			Message message = handler.obtainMessage(messageId, success);
			handler.sendMessageDelayed(message, 200L);
			// Dropping the handler means each configure call serves one callback; any later
			// callback only logs.
			handler = null;
		} else {
			Log.d(TAG, "Got auto-focus callback, but no handler for it");
		}
	}

}
