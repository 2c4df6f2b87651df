package io.dcloud.feature.barcode2.view;

import android.graphics.Rect;

/**
 * The scanner view's geometry, set by that view: the detector rectangle, the surface view's
 * rectangle and the top offset of the detector rectangle within it.
 */
public class DetectorViewConfig {

	public static int detectorRectOffestTop;

	/**
	 * One shared instance. Its rects are public and null until the scanner view sets them.
	 */
	private static final DetectorViewConfig instance = new DetectorViewConfig();

	public Rect detectorRect;
	public Rect surfaceViewRect;

	public static DetectorViewConfig getInstance() {
		return instance;
	}

	public Rect getDetectorRect() {
		return detectorRect;
	}

}
