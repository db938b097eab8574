/*
 * Creates and starts MainHandler when the activity is created and stops it when the activity is
 * destroyed, publishing it in MainHandler.handler first.
 */
package com.garbelio.webcam;

import android.app.Activity;
import android.os.Bundle;

import com.garbelio.webcam.utils.CameraHelper;

import java.io.IOException;

/**
 * The serving screen: the camera preview, with the camera and the HTTP server running while it
 * lives.
 */
public class Rolling extends Activity {
    // Surface events reach MainHandler only while this is true.
    public static boolean active;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rolling);
        MainHandler.handler = new MainHandler(this);
        active = true;
        try {
            MainHandler.handler.start();
        } catch (IOException e) {
            CameraHelper.showToast(this, e.toString());
            // A busy port, for one, reaches here as the ServerSocket's IOException.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared before stop so surface events no longer reach the handler while its camera is
        // being released.
        active = false;
        MainHandler.handler.stop();
        super.onDestroy();
    }
}
