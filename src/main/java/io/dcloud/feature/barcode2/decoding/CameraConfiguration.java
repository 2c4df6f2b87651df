package io.dcloud.feature.barcode2.decoding;

/**
 * The scanner's decoding settings for a frame request; the camera side only passes it along.
 */
public class CameraConfiguration {
}
