/*
 * Reads a PCM WAV header from a DataInputStream by checking fixed byte tags in header order and
 * decoding little-endian sizes. readHeader drives the sequence, matchTag verifies each tag or
 * picks one of several, and the chosen index maps channels and bit depth to AudioFormat constants
 * in the public fields. Any failure makes readHeader return false, and fields already set keep
 * their values.
 */
package com.garbelio.webcam.utils;

import android.media.AudioFormat;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

/*
 * Parses the header of a PCM WAV stream and leaves the stream positioned at the sample data.
 */
public final class WavHeaderReader {
    final byte[] riffMagic = { 'R', 'I', 'F', 'F' };
    /**
     * Joins the "WAVE" form type and the "fmt " chunk ID, so one 8-byte read checks both.
     */
    final byte[] waveMagic = { 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ' };
    final byte[] pcmFormatTag = { 1, 0 };
    final byte[] monoTag = { 1, 0 };
    final byte[] stereoTag = { 2, 0 };
    final byte[] eightBitTag = { 8, 0 };
    final byte[] sixteenBitTag = { 16, 0 };
    final byte[] dataMagic = { 'd', 'a', 't', 'a' };

    public int channelMask;
    public int sampleRate;
    public int encoding;

    /**
     * Reads as many bytes as the first known tag and returns the index of the equal tag, e.g. 1
     * for stereoTag; all tags must share that length.
     */
    private int matchTag(DataInputStream inputStream, byte[][] knownTags) throws WavHeaderException {
        int tagSize = knownTags[0].length;
        byte[] tag = new byte[tagSize];
        try {
            inputStream.readFully(tag);
        }
        catch (IOException e) {
            throw new WavHeaderException(this);
        }
        for (int i=0; i<knownTags.length; i++) {
            if (Arrays.equals(knownTags[i], tag))
                return i;
        }
        throw new WavHeaderException(this);
    }

    private static int readLittleEndianInt(byte[] v) {
        int r = 0;
        for (int i=0; i<v.length; i++)
            r |= (v[i] & 0xFF) << (i<<3);
        return r;
    }

    public final boolean readHeader(DataInputStream in) {
        try {
            matchTag(in, new byte[][] { riffMagic });

            // Skips the RIFF chunk size.
            in.skipBytes(4);

            matchTag(in, new byte[][] { waveMagic });

            byte[] b = new byte[4];
            in.readFully(b);
            int fmtSize = readLittleEndianInt(b);

            // size of the fmt chunk; reject implausibly large values
            if (fmtSize > 255)
                throw new WavHeaderException(this);

            matchTag(in, new byte[][] { pcmFormatTag });
            channelMask = new int[] { AudioFormat.CHANNEL_OUT_MONO, AudioFormat.CHANNEL_OUT_STEREO }[matchTag(in, new byte[][] { monoTag, stereoTag })];
            in.readFully(b);
            sampleRate = readLittleEndianInt(b);
            // Skips byte rate (4) and block align (2).
            in.skipBytes(6);
            encoding = new int[] { AudioFormat.ENCODING_PCM_8BIT, AudioFormat.ENCODING_PCM_16BIT }[matchTag(in, new byte[][] { eightBitTag, sixteenBitTag })];
            // Skips fmt bytes beyond the 16 parsed, e.g. 2 when fmtSize is 18.
            in.skipBytes(fmtSize - 16);
            matchTag(in, new byte[][] { dataMagic });
            // Skips the data size, leaving the stream at the first sample.
            in.skipBytes(4);
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }
}
