/*
 * Checks BoundedReader's line splitting and its limit on how many lines one reader returns.
 */
package com.garbelio.webcam.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class BoundedReaderTest {

    private static BoundedReader reader(String text) {
        return new BoundedReader(new ByteArrayInputStream(text.getBytes()));
    }

    @Test
    public void linesEndWithCrLfOrCrLf() throws IOException {
        // CR alone, LF alone and CRLF each end one line; the blank line gives "", and text with no
        // line end after it gives null.
        BoundedReader reader = reader("a\rb\nc\r\n\r\nunended");
        assertEquals("a", reader.readBoundedLine());
        assertEquals("b", reader.readBoundedLine());
        assertEquals("c", reader.readBoundedLine());
        assertEquals("", reader.readBoundedLine());
        assertNull(reader.readBoundedLine());
    }

    @Test(expected = IOException.class)
    public void lineLimit() throws IOException {
        BoundedReader reader = reader("x\n".repeat(1025));
        // 1024 lines are returned; the read of the 1025th throws.
        for (int i = 0; i < 1024; i++) {
            assertEquals("x", reader.readBoundedLine());
        }
        reader.readBoundedLine();
    }
}
