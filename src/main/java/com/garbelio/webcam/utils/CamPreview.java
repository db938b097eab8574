/*
 * A surface view that registers itself as its own holder callback and as the static instance.
 * While Rolling.active is set, it forwards surface events to MainHandler.handler: creation sends
 * code 7 with the holder, a change sends 12, and destruction sends 7 with null and then 12.
 */
package com.garbelio.webcam.utils;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.garbelio.webcam.MainHandler;
import com.garbelio.webcam.Rolling;

public class CamPreview extends SurfaceView implements SurfaceHolder.Callback {

    public static CamPreview instance;

    public CamPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        holder = getHolder();
        holder.addCallback(this);
        //noinspection deprecation
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // The most recently constructed view replaces any earlier one here.
        instance = this;
    }


    private static void sendMessage(int what, Object obj) {
        Message message = new Message();
        message.what = what;
        message.obj = obj;
        // handleMessage is called directly rather than queued, so the message is handled at once
        // on the thread that runs the surface callback.
        MainHandler.handler.handleMessage(message);
    }

    public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
        if (Rolling.active) {
            sendMessage(12, null);
        }
    }

    public void surfaceCreated(SurfaceHolder surfaceholder) {
        if (Rolling.active) {
            sendMessage(7, surfaceholder);
        }
    }

    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        if (Rolling.active) {
            sendMessage(7, null);
            sendMessage(12, null);
        }
    }

    public SurfaceHolder holder;
}
