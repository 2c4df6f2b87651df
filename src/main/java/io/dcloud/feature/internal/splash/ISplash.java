/*
 * Lets a splash view take the app's name and its logo bitmap.
 */
package io.dcloud.feature.internal.splash;

import android.graphics.Bitmap;

public interface ISplash {
	void setNameText(String nameText);

	void setImageBitmap(Bitmap bitmap);
}
