/*
 * Checked exception raised by WavHeaderReader, holding the reader that failed.
 */
package com.garbelio.webcam.utils;

final class WavHeaderException extends Exception {
    final WavHeaderReader parser;

    WavHeaderException(WavHeaderReader parser) {
        this.parser = parser;
    }
}
