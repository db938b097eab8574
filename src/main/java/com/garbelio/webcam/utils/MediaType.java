/*
 * Media kinds with default sizes; Settings saves a size under VIDEO_WIDTH and VIDEO_HEIGHT.
 */
package com.garbelio.webcam.utils;

public enum MediaType {
    VIDEO(640, 480);

    final int defaultWidth;
    final int defaultHeight;

    MediaType(int defaultWidth, int defaultHeight) {
        this.defaultWidth = defaultWidth;
        this.defaultHeight = defaultHeight;
    }
}
