package com.garbelio.webcam.http;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * DataInputStream compatible reader which will throw an IOException after the readBoundedLine method has been called
 * too many times
 */
public final class BoundedReader extends DataInputStream {
    private int maxLines = 1024;
    private int lineCount;

    private int bufSize = 1024;

    public BoundedReader(InputStream inputstream) {
        // Buffered, since a socket stream has no mark and reset for the look-ahead below.
        super(new BufferedInputStream(inputstream));
        lineCount = 1;
    }

    /**
     * Returns one line ended by CR, LF or CRLF, or null at end of stream, which drops any partial
     * line. lineCount starts at 1, so 1024 calls succeed and the next one throws.
     */
    public final String readBoundedLine() throws IOException {
        String line;
        if (lineCount > maxLines) {
            throw new IOException("BoundedBufferedReader - Line read limit has been reached.");
        }
        lineCount++;
        char lineChars[] = new char[bufSize];
        int count = 0;
        int nextChar;
        for (nextChar = super.read(); nextChar != 13 && nextChar != 10 && nextChar >= 0;
             nextChar = super.read()) {
            lineChars[count++] = (char) nextChar;
            // A line longer than bufSize (1024) is split, and the rest comes back on the next
            // call.
            if (count >= bufSize) {
                break;
            }
        }

        if (nextChar < 0) {
            line = null;
        } else {
            if (nextChar == 13) {
                super.mark(1);
                if (super.read() != 10) {
                    super.reset();
                }
            } else if (nextChar != 10) {
                super.mark(1);
                int peekChar = super.read();
                if (peekChar == 13) {
                    super.mark(1);
                    if (super.read() != 10) {
                        super.reset();
                    }
                } else if (peekChar != 10) {
                    super.reset();
                }
            }
            line = new String(lineChars, 0, count);
        }
        return line;
    }
}
