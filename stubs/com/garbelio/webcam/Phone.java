package com.garbelio.webcam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioTrack;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.garbelio.webcam.utils.IntSetting;
import com.garbelio.webcam.utils.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the phone and its user, run by `mvn -q test -Dtest=Phone`: a back and a front
 * camera, the licence-server stand-in, the launcher started as Android would, each command of
 * -Dphone.commands typed into the Commands dialog, "Start server" pressed; then, until
 * -Dphone.seconds pass, a moving test picture fed to the open camera about 15 times a second and
 * the bytes each AudioTrack plays printed; at the end, Back.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    @Test
    public void use() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        com.sun.net.httpserver.HttpServer license = LicenseServer.start(app.getString(R.string.license_server));
        final Map<AudioTrack, Integer> played = new ConcurrentHashMap<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.merge(track, data.length, Integer::sum));
        try {
            addCameras();
            Activity launcher = launch().get();
            for (String command : System.getProperty("phone.commands", "").split(" ")) {
                String toast = command.isEmpty() ? null : type(launcher, command);
                if (toast != null) {
                    System.out.println(command + ": toast \"" + toast + "\"");
                }
            }
            ShadowToast.reset();
            ActivityController<? extends Activity> serving = startServer(launcher);
            if (serving.get().isFinishing()) {
                System.out.println("Not serving: " + ShadowToast.getTextOfLatestToast());
                return;
            }
            Camera camera = MainHandler.handler.camera;
            Camera.Size size = camera.getParameters().getPreviewSize();
            System.out.println("Serving http://127.0.0.1:" + Settings.getInt(IntSetting.PORT) + "/ from camera "
                    + ShadowCamera.getLastOpenedCameraId() + " at " + size.width + "x" + size.height);
            long end = System.currentTimeMillis() + 1000 * Long.getLong("phone.seconds", 600);
            for (int n = 0; System.currentTimeMillis() < end; n++) {
                shadowOf(camera).invokePreviewCallback(picture(size.width, size.height, n));
                shadowOf(Looper.getMainLooper()).idle();
                for (AudioTrack track : played.keySet()) {
                    if (track.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
                        System.out.println("Speaker: an AudioTrack played " + played.remove(track) + " bytes");
                    }
                }
                Thread.sleep(66);
            }
            serving.get().onBackPressed();
            serving.pause().stop().destroy();
        } finally {
            license.stop(0);
        }
    }

    /** A back camera (0) and a front one (1). */
    static void addCameras() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
    }

    /** Starts the launcher activity that the manifest names. */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    private static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Presses the launcher's item with this key. */
    static void press(Activity launcher, String key) {
        ListView list = launcher.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            android.preference.Preference item = (android.preference.Preference) list.getItemAtPosition(i);
            if (key.equals(item.getKey())) {
                list.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types a command into the Commands dialog and presses OK; returns the toast that follows, or null. */
    static String type(Activity launcher, String command) {
        ShadowToast.reset();
        press(launcher, "commands");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(command);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Presses "Start server" and starts the activity that this asks for. */
    static ActivityController<? extends Activity> startServer(Activity launcher) throws ClassNotFoundException {
        press(launcher, "start");
        return start(shadowOf(launcher).getNextStartedActivity());
    }

    /** An NV21 picture of diagonal stripes that move with n. */
    static byte[] picture(int width, int height, int n) {
        byte[] yuv = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                yuv[y * width + x] = (byte) (x + y + 8 * n);
            }
        }
        for (int i = width * height; i < yuv.length; i += 2) {
            yuv[i] = (byte) (i / width);
            yuv[i + 1] = (byte) (i % width);
        }
        return yuv;
    }
}
