/*
 * Opens and configures the camera from the settings, starts a preview that delivers frames into a
 * reused callback buffer, and starts the HTTP server on the configured port. Each frame arrives in
 * onPreviewFrame and is copied into frame under this object's monitor, where CameraHttpHandler's
 * video streams wait for it. The Handler runs on the main looper, so surface messages reach the
 * camera there. start must run before any message, frame or stop.
 */
package com.garbelio.webcam;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;

import com.garbelio.webcam.http.HttpServer;
import com.garbelio.webcam.utils.CameraHelper;
import com.garbelio.webcam.utils.DebugLog;
import com.garbelio.webcam.utils.IntSetting;
import com.garbelio.webcam.utils.MediaType;
import com.garbelio.webcam.utils.PreviewCallbackHolder;
import com.garbelio.webcam.utils.Settings;
import com.garbelio.webcam.utils.StringSetting;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;

/**
 * Owns the camera and the HTTP server. Message 7 sets the preview display to msg.obj (null
 * detaches it), 12 restarts the preview.
 */
public final class MainHandler extends Handler implements Camera.PreviewCallback {
    /**
     * Set by Rolling.onCreate to the serving instance; the tests reach its camera through it.
     */
    public static MainHandler handler;

    private final Context context;
    private final CameraHttpHandler httpHandler = new CameraHttpHandler(this);
    private PreviewCallbackHolder callbackHolder;
    private ServerSocket serverSocket;
    private HttpServer server;
    Camera camera;
    int frameWidth;
    int frameHeight;
    // The newest preview frame, copied out of the camera's buffer, and how many came so far.
    byte[] frame;
    long frameCount;

    MainHandler(Context context) {
        super(Looper.getMainLooper());
        this.context = context;
    }

    void start() throws IOException {
        camera = CameraHelper.openCamera(context);
        Camera.Parameters params = camera.getParameters();
        int[] size = Settings.getSize(MediaType.VIDEO);
        for (Object o : CameraHelper.getPreviewSizes(params)) {
            Camera.Size s = (Camera.Size) o;
            // Only an exact match of the saved size is applied; otherwise the camera keeps its own
            // preview size.
            if (s.width == size[0] && s.height == size[1]) {
                params.setPreviewSize(s.width, s.height);
            }
        }
        CameraHelper.setPreviewFps(params, CameraHelper.getPreviewFps(params));
        String focusMode = Settings.getString(StringSetting.FOCUS_MODE);
        List focusModes = CameraHelper.getFocusModes(params);
        if (focusModes != null && focusModes.contains(focusMode)) {
            CameraHelper.setFocusMode(params, focusMode);
        }
        camera.setParameters(params);
        // Read back after setParameters so the size is the one actually in effect; streamVideo
        // builds each YuvImage from these.
        Camera.Size previewSize = camera.getParameters().getPreviewSize();
        frameWidth = previewSize.width;
        frameHeight = previewSize.height;
        callbackHolder = CameraHelper.setupPreviewCallback(camera, this, true);
        // One buffer sized for an NV21 frame: 640x480 at 12 bits per pixel gives 460800 bytes.
        CameraHelper.addCallbackBuffer(callbackHolder,
                new byte[frameWidth * frameHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8]);
        camera.startPreview();

        int port = Settings.getInt(IntSetting.PORT);
        DebugLog.log("camera open, preview " + frameWidth + "x" + frameHeight + ", serving on port " + port);
        serverSocket = new ServerSocket(port);
        server = new HttpServer(serverSocket, httpHandler, new SettingsAuthenticator());
        server.setName("Http Server");
        server.start();
    }

    void stop() {
        // Setting stopped and notifying under this monitor wakes every stream waiting in
        // streamVideo, so each one returns.
        synchronized (this) {
            httpHandler.stopped = true;
            notifyAll();
        }
        if (server != null) {
            server.interrupt();
            try {
                // Closing the socket makes any accept blocked on it throw, and frees the port.
                serverSocket.close();
            } catch (IOException e) {
                DebugLog.log("closing server socket", e);
            }
        }
        camera.stopPreview();
        camera.release();
    }

    public void onPreviewFrame(byte[] data, Camera cam) {
        synchronized (this) {
            // The clone is needed because data goes back to the camera just below and is refilled
            // by later frames.
            frame = data.clone();
            frameCount++;
            notifyAll();
        }
        CameraHelper.addCallbackBuffer(callbackHolder, data);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 7:
                try {
                    camera.setPreviewDisplay((SurfaceHolder) msg.obj);
                } catch (IOException e) {
                    DebugLog.log("setPreviewDisplay", e);
                }
                break;
            case 12:
                camera.stopPreview();
                camera.startPreview();
                break;
        }
    }
}
