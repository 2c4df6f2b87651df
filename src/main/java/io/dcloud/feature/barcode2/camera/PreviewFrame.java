package io.dcloud.feature.barcode2.camera;

/**
 * One preview frame's data with the crop (in camera coordinates) to decode.
 */
public final class PreviewFrame {

	/**
	 * data holds a dataWidth x dataHeight frame, and the crop given by left, top, width and height
	 * lies inside it.
	 */
	public final byte[] data;
	public final int dataWidth;
	public final int dataHeight;
	public final int left;
	public final int top;
	public final int width;
	public final int height;

	public PreviewFrame(byte[] data, int dataWidth, int dataHeight, int left, int top, int width, int height) {
		this.data = data;
		this.dataWidth = dataWidth;
		this.dataHeight = dataHeight;
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

}
