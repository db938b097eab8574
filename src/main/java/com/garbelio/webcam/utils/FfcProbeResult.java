/*
 * Results of the front-camera probe, each naming how to open it.
 */
package com.garbelio.webcam.utils;

public enum FfcProbeResult {
	NotProbed,
	None,
	Android23,
	HTC,
	Samsung,
	Motorola
}
