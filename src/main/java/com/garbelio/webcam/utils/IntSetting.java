/*
 * Integer settings, saved by Settings under each constant's name, with their defaults.
 */
package com.garbelio.webcam.utils;

public enum IntSetting {
    PORT(8080),
    // JPEG quality of the video frames
    QUALITY(50);

    final int defaultValue;

    IntSetting(int defaultValue) {
        this.defaultValue = defaultValue;
    }
}
