/*
 * Answers each request by its exact URI: /video streams preview frames as multipart JPEG, the
 * torch and focus URIs act on MainHandler's camera and reply with a short HTML line, /audio plays
 * a WAV body, and anything else gets 404. Exceptions are logged, not passed on, and handle always
 * closes the writer at the end. Video streams read MainHandler's frame and frameCount under
 * MainHandler's monitor, and MainHandler.stop sets stopped there and wakes them.
 */
package com.garbelio.webcam;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.garbelio.webcam.http.BoundedReader;
import com.garbelio.webcam.http.HttpHandler;
import com.garbelio.webcam.utils.CameraHelper;
import com.garbelio.webcam.utils.DebugLog;
import com.garbelio.webcam.utils.IntSetting;
import com.garbelio.webcam.utils.Settings;
import com.garbelio.webcam.utils.WavHeaderReader;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

/**
 * The app's URIs: /video, /enabletorch, /disabletorch, /focus, /nofocus and /audio.
 */
final class CameraHttpHandler extends HttpHandler {
    private static final String BOUNDARY = "frame";

    private final MainHandler main;
    /**
     * Written by MainHandler.stop inside MainHandler's monitor, which is where streamVideo reads
     * it; volatile lets isStopped see it too.
     */
    volatile boolean stopped;

    CameraHttpHandler(MainHandler main) {
        this.main = main;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void handle(String uri, BoundedReader reader, DataOutputStream writer) {
        try {
            if (uri.equals("/video")) {
                streamVideo(writer);
            } else if (uri.equals("/enabletorch") || uri.equals("/disabletorch")) {
                CameraHelper.setTorch(main.camera, uri.equals("/enabletorch"));
                reply(writer, HttpURLConnection.HTTP_OK, uri.equals("/enabletorch") ? "Torch on" : "Torch off");
            } else if (uri.equals("/focus")) {
                main.camera.autoFocus(null);
                reply(writer, HttpURLConnection.HTTP_OK, "Focusing");
            } else if (uri.equals("/nofocus")) {
                CameraHelper.cancelFocus(main.camera);
                reply(writer, HttpURLConnection.HTTP_OK, "Focus resumed");
            } else if (uri.equals("/audio")) {
                playAudio(reader, writer);
            } else {
                reply(writer, HttpURLConnection.HTTP_NOT_FOUND, "404 Not Found");
            }
        } catch (Exception e) {
            DebugLog.log("HTTP handler", e);
        } finally {
            try {
                writer.close();
            } catch (IOException e) {
                DebugLog.log("HTTP handler", e);
            }
        }
    }

    private static void reply(DataOutputStream writer, int status, String text) throws IOException {
        writer.writeBytes(CameraHelper.buildHttpResponse(status, "text/html"));
        writer.writeBytes("<h1>" + text + "</h1>");
    }

    /**
     * One JPEG part per new preview frame, until the client goes or the server stops.
     */
    private void streamVideo(DataOutputStream writer) throws IOException, InterruptedException {
        writer.writeBytes(CameraHelper.buildHttpResponse(HttpURLConnection.HTTP_OK, "multipart/x-mixed-replace;boundary=" + BOUNDARY));
        // Quality and frame size are read once per connection, so a changed QUALITY reaches only
        // later streams.
        int quality = Settings.getInt(IntSetting.QUALITY);
        Rect rect = new Rect(0, 0, main.frameWidth, main.frameHeight);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Starting at 0 sends an already captured frame at once; with no frame yet, the stream
        // waits for one.
        long seen = 0;
        while (true) {
            byte[] frame;
            synchronized (main) {
                // wait sits in a loop so every wake-up rechecks the condition. Only the newest
                // frame is taken: if frameCount went from 3 to 5 during the last write, frame 4 is
                // skipped and seen becomes 5.
                while (main.frameCount == seen && !stopped) {
                    main.wait();
                }
                if (stopped) {
                    return;
                }
                seen = main.frameCount;
                frame = main.frame;
            }
            // Compression can run outside the lock because onPreviewFrame stores a new clone each
            // time rather than writing into this array.
            jpeg.reset();
            new YuvImage(frame, ImageFormat.NV21, rect.width(), rect.height(), null)
                    .compressToJpeg(rect, quality, jpeg);
            writer.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: "
                    + jpeg.size() + "\r\n\r\n").getBytes("US-ASCII"));
            jpeg.writeTo(writer);
            writer.writeBytes("\r\n");
            // Each part goes out at once; a closed connection throws here and ends the stream
            // through handle's catch.
            writer.flush();
        }
    }

    /**
     * Plays a POSTed PCM WAV stream until the client ends it or the read times out.
     */
    private void playAudio(BoundedReader reader, DataOutputStream writer) throws IOException {
        WavHeaderReader wav = new WavHeaderReader();
        if (!wav.readHeader(reader)) {
            reply(writer, HttpURLConnection.HTTP_BAD_REQUEST, "400 Bad Request");
            return;
        }
        int bufferSize = AudioTrack.getMinBufferSize(wav.sampleRate, wav.channelMask, wav.encoding);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, wav.sampleRate, wav.channelMask,
                wav.encoding, bufferSize, AudioTrack.MODE_STREAM);
        track.play();
        byte[] buffer = new byte[bufferSize];
        int filled = 0;
        try {
            int n;
            // Ends when read returns no bytes, as at the end of the body; a timeout leaves through
            // the catch below and still gets the 200 reply.
            while ((n = reader.read(buffer, filled, buffer.length - filled)) > 0) {
                filled += n;
                // A partly read sample is kept for the next write.
                int written = Math.max(track.write(buffer, 0, filled), 0);
                System.arraycopy(buffer, written, buffer, 0, filled - written);
                filled -= written;
            }
        } catch (SocketTimeoutException e) {
            DebugLog.log("audio: the client sent no more");
        } finally {
            // Runs on every exit; any IOException other than a timeout skips the reply and reaches
            // handle's catch.
            track.stop();
            track.release();
        }
        reply(writer, HttpURLConnection.HTTP_OK, "Played");
    }
}
