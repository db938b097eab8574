/*
 * Reads CR, LF or CRLF terminated lines from a buffered stream while limiting both how many lines
 * can be read and how long each returned line can be. Each call to readBoundedLine consumes one
 * line and its terminator, so RequestThread can read a request line and headers and then hand the
 * same stream on with its position just past them.
 */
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
    /**
     * At most 1024 calls succeed, because lineCount starts at 1 and the check is lineCount >
     * maxLines, so call 1025 throws.
     */
    private int maxLines = 1024;
    private int lineCount;

    /**
     * A longer line is cut at this many chars, and the rest comes back on the next call.
     */
    private int bufSize = 1024;

    public BoundedReader(InputStream in) {
        // Buffered, since a socket stream has no mark and reset for the look-ahead below.
        super(new BufferedInputStream(in));
        lineCount = 1;
    }

    public final String readBoundedLine() throws IOException {
        String line;
        if (lineCount > maxLines) {
            throw new IOException("BoundedBufferedReader - Line read limit has been reached.");
        }
        lineCount++;
        char lineChars[] = new char[bufSize];
        int count = 0;
        int nextChar;
        for (nextChar = super.read(); nextChar != '\r' && nextChar != '\n' && nextChar >= 0;
             nextChar = super.read()) {
            lineChars[count++] = (char) nextChar;
            if (count >= bufSize) {
                break;
            }
        }

        // At end of stream the result is null, and any chars read before it are discarded.
        if (nextChar < 0) {
            line = null;
        } else {
            // A CR followed by LF counts as one terminator, and a lone CR is kept as a terminator
            // by resetting the peeked byte.
            if (nextChar == '\r') {
                super.mark(1);
                if (super.read() != '\n') {
                    super.reset();
                }
            } else if (nextChar != '\n') {
                // The loop stopped at the buffer limit, so the line's terminator, if it comes
                // next, is consumed too. This keeps a line of exactly 1024 chars from also
                // producing an empty line.
                super.mark(1);
                int peekChar = super.read();
                if (peekChar == '\r') {
                    super.mark(1);
                    if (super.read() != '\n') {
                        super.reset();
                    }
                } else if (peekChar != '\n') {
                    super.reset();
                }
            }
            line = new String(lineChars, 0, count);
        }
        return line;
    }
}
