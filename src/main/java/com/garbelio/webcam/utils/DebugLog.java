/*
 * Appends log lines to a file while logging is on and drops them otherwise. All methods lock the
 * class, so an entry and its stack trace are never split by another thread's line.
 */
package com.garbelio.webcam.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * While logging is on, each line is appended to ipwebcam.log in external storage.
 */
public final class DebugLog {
    private static PrintWriter out;

    public static synchronized void setLogging(boolean on) throws IOException {
        if (out != null) {
            out.close();
            out = null;
        }
        if (on) {
            File file = new File(Environment.getExternalStorageDirectory(), "ipwebcam.log");
            // Append mode keeps earlier runs, and autoflush makes each println reach the file at
            // once.
            out = new PrintWriter(new FileWriter(file, true), true);
        }
    }

    public static synchronized void log(String text) {
        if (out != null) {
            out.println(text);
        }
    }

    public static synchronized void log(String text, Exception e) {
        if (out != null) {
            out.println(text);
            e.printStackTrace(out);
        }
    }
}
