/*
 * Checks that WavHeaderReader accepts a minimal PCM header and rejects it after one change.
 */
package com.garbelio.webcam.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

public class WavHeaderReaderTest {
    // A mono 8-bit 8000 Hz header: RIFF, WAVEfmt , fmt size 16, PCM, 1 channel, rate, byte rate,
    // block align, 8 bits, data.
    private static final byte[] HEADER = {
            'R', 'I', 'F', 'F', 0, 0, 0, 0, 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ',
            16, 0, 0, 0, 1, 0, 1, 0, 0x40, 0x1f, 0, 0, 0x40, 0x1f, 0, 0, 1, 0, 8, 0,
            'd', 'a', 't', 'a', 0, 0, 0, 0 };

    /**
     * Wraps the bytes so readHeader sees a stream that ends right after them.
     */
    private static boolean read(byte[] header) {
        return new WavHeaderReader().readHeader(new DataInputStream(new ByteArrayInputStream(header)));
    }

    private static byte[] with(int index, int value) {
        // Cloning leaves HEADER unchanged for the other cases.
        byte[] header = HEADER.clone();
        header[index] = (byte) value;
        return header;
    }

    @Test
    public void rejections() {
        // The unchanged header passes first, so each later false comes from the one byte changed
        // or the bytes cut off.
        assertTrue(read(HEADER));
        assertFalse("wrong magic", read(with(0, 'X')));
        assertFalse("not PCM", read(with(20, 3)));
        assertFalse("fmt size over 255", read(with(17, 1)));
        // Cut to 30 bytes, the stream ends inside the header, and readHeader returns false rather
        // than throwing.
        assertFalse("short stream", read(Arrays.copyOf(HEADER, 30)));
    }
}
