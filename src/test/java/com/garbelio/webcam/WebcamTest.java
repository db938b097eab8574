/*
 * Runs the app end to end under Robolectric: the launcher activity, commands typed into its
 * dialog, the serving activity, and real socket requests to the HTTP server on the configured
 * port. serve builds the usual setup, and the @After method back tears down any serving activity
 * left, so each test starts with no server running. Camera and audio effects are checked through
 * Robolectric shadows.
 */
package com.garbelio.webcam;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.os.Environment;

import com.garbelio.webcam.utils.Base64;
import com.garbelio.webcam.utils.CamPreview;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The app as its user runs it: the launcher, its commands, "Start server", and HTTP on the port.
 */
@RunWith(RobolectricTestRunner.class)
public class WebcamTest {
    private Activity launcher;
    private ActivityController<? extends Activity> serving;

    /**
     * Commands run before the server starts, so settings such as LOGIN or FFC are in effect when
     * MainHandler.start reads them.
     */
    private Camera serve(String... commands) throws Exception {
        Phone.addCameras();
        launcher = Phone.launch().get();
        for (String command : commands) {
            Phone.type(launcher, command);
        }
        serving = Phone.startServer(launcher);
        return MainHandler.handler.camera;
    }

    @After
    public void back() {
        if (serving != null) {
            serving.get().onBackPressed();
            // Drives the serving activity through pause, stop and destroy, so Rolling.onDestroy
            // stops the camera and the server.
            serving.pause().stop().destroy();
        }
    }

    /** Sends a request, ends the sending side, and returns all of the answer. */
    private static String ask(int port, String request) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(10000);
            socket.getOutputStream().write(request.getBytes(ISO_8859_1));
            // Ending the sending side gives the server end of stream after the request, which
            // /audio needs to finish reading its body; readAllBytes then waits until the server
            // closes.
            socket.shutdownOutput();
            return new String(socket.getInputStream().readAllBytes(), ISO_8859_1);
        }
    }

    private static String get(String uri, String headers) throws IOException {
        // The extra CRLF is the blank line that ends the headers; each header passed in ends with
        // its own CRLF.
        return ask(8080, "GET " + uri + " HTTP/1.1\r\n" + headers + "\r\n");
    }

    @Test
    public void launcherStartsServerAndBackStopsIt() throws Exception {
        Camera camera = serve();
        assertTrue(launcher instanceof Preferences);
        assertTrue(serving.get() instanceof Rolling);
        String answer = get("/nothing", "");
        assertTrue(answer, answer.startsWith("HTTP/1.1 404 Not Found\r\n"));
        assertTrue(answer.contains("\r\nServer: Android Webcam Server v0.1\r\n"));

        back();
        // Cleared so @After skips a second teardown.
        serving = null;
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(Rolling.active);
        // A connection that races the shutdown is closed unanswered; later ones are refused.
        String after;
        // Either an empty answer or a refused connection counts as nothing answered.
        try {
            after = get("/nothing", "");
        } catch (IOException refused) {
            after = "";
        }
        assertEquals("", after);
    }

    @Test
    public void requestRules() throws Exception {
        serve();
        assertTrue(ask(8080, "BREW / HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 501 Not Implemented\r\n"));
        // The request line and 199 headers are served; one more header drops the connection.
        String headers = "X: y\r\n".repeat(199);
        assertTrue(get("/nothing", headers).startsWith("HTTP/1.1 404"));
        assertEquals("", get("/nothing", headers + "X: y\r\n"));
    }

    @Test
    public void videoStreamsEachNewFrameAsJpeg() throws Exception {
        Camera camera = serve();
        try (Socket socket = new Socket("127.0.0.1", 8080)) {
            socket.setSoTimeout(10000);
            socket.getOutputStream().write("GET /video HTTP/1.1\r\n\r\n".getBytes(ISO_8859_1));
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // Reading the response line first shows that streamVideo is running before any frame
            // is delivered.
            assertEquals("HTTP/1.1 200 Ok", line(in));
            List<byte[]> parts = new ArrayList<>();
            for (int n = 0; n < 2; n++) {
                // Each call runs onPreviewFrame with the picture for n, so the two parts come from
                // different frames.
                shadowOf(camera).invokePreviewCallback(Phone.picture(640, 480, n));
                String header;
                // Skips the part's boundary and Content-Type lines, and for the first part the
                // response headers as well.
                while (!(header = line(in)).startsWith("Content-Length: ")) {
                    // the response and part headers
                }
                // 16 is the length of "Content-Length: ".
                byte[] jpeg = new byte[Integer.parseInt(header.substring(16))];
                // Consumes the blank line between the part headers and the JPEG bytes.
                line(in);
                in.readFully(jpeg);
                parts.add(jpeg);
                java.awt.image.BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
                assertEquals(640, image.getWidth());
                assertEquals(480, image.getHeight());
            }
            // The buffer count checked next is 3: the one added by start plus one returned by each
            // of the two frames.
            assertFalse(Arrays.equals(parts.get(0), parts.get(1)));
            // each frame's buffer is handed back to the camera
            assertEquals(3, shadowOf(camera).getAddedCallbackBuffers().size());
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        // Reads one byte at a time up to LF; trim drops the CR before it.
        for (int c; (c = in.read()) != '\n'; ) {
            line.append((char) c);
        }
        return line.toString().trim();
    }

    @Test
    public void surfaceMessagesReachCamera() throws Exception {
        Camera camera = serve();
        CamPreview preview = CamPreview.instance;
        // Checked by effect on the camera: a preview display set, the preview restarted, then the
        // display cleared.
        preview.surfaceCreated(preview.holder);
        assertSame(preview.holder, shadowOf(camera).getPreviewDisplay());
        // Stopping first means isPreviewing can be true only if surfaceChanged restarted the
        // preview.
        camera.stopPreview();
        preview.surfaceChanged(preview.holder, 0, 640, 480);
        assertTrue(shadowOf(camera).isPreviewing());
        preview.surfaceDestroyed(preview.holder);
        assertNull(shadowOf(camera).getPreviewDisplay());
    }

    @Test
    public void commandsChangeSettings() throws Exception {
        Phone.addCameras();
        launcher = Phone.launch().get();
        // An accepted command answers null; an unknown one answers with this text.
        assertEquals("Unknown command", Phone.type(launcher, "set(NOPE,1)"));
        assertNull(Phone.type(launcher, "set(PORT,8091)"));
        assertNull(Phone.type(launcher, "set(VIDEO,320,240)"));
        serving = Phone.startServer(launcher);
        assertTrue(ask(8091, "GET / HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404"));
        // 320 shows the saved size was matched and applied as the preview size.
        assertEquals(320, MainHandler.handler.frameWidth);
        back();

        // Resetting removes the saved values, so the next start is back on port 8080 and 640 wide.
        assertNull(Phone.type(launcher, "reset(PORT)"));
        assertNull(Phone.type(launcher, "reset(VIDEO)"));
        serving = Phone.startServer(launcher);
        assertTrue(get("/", "").startsWith("HTTP/1.1 404"));
        assertEquals(640, MainHandler.handler.frameWidth);
    }

    @Test
    public void debugLogsToFile() throws Exception {
        Phone.addCameras();
        launcher = Phone.launch().get();
        assertEquals("Logging debug data to sdcard/ipwebcam.log", Phone.type(launcher, "+debug"));
        serving = Phone.startServer(launcher);
        // Turning logging off closes the file, so its contents are complete before they are read.
        Phone.type(launcher, "-debug");
        File log = new File(Environment.getExternalStorageDirectory(), "ipwebcam.log");
        // MainHandler.start writes this line when the server begins.
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("serving on port 8080"));
    }

    @Test
    public void licenceIsRefusedOrUnreachable() throws Exception {
        // No serving activity starts here; only the command's answers are checked.
        launcher = Phone.launch().get();
        String server = RuntimeEnvironment.getApplication().getString(R.string.license_server);
        com.sun.net.httpserver.HttpServer license = LicenseServer.start(server);
        try {
            // While the local licence server runs, rmads(ABC) answers with this text; after it
            // stops, the answer is the connection failure's exception text.
            assertEquals("License cannot be checked", Phone.type(launcher, "rmads(ABC)"));
        } finally {
            license.stop(0);
        }
        assertTrue(Phone.type(launcher, "rmads(ABC)").startsWith("java.net.ConnectException"));
    }

    @Test
    public void loginAndPassword() throws Exception {
        serve("set(LOGIN,me)", "set(PASSWORD,pw)");
        String none = get("/nothing", "");
        // A missing Authorization header gets 401 with a Basic challenge, a wrong password gets
        // 401 too, and the right pair passes on to a 404 for the unknown URI.
        assertTrue(none, none.startsWith("HTTP/1.1 401 Authorization Required\r\n"));
        assertTrue(none.contains("\r\nWWW-Authenticate: Basic realm="));
        assertTrue(get("/nothing", basic("me:nope")).startsWith("HTTP/1.1 401"));
        assertTrue(get("/nothing", basic("me:pw")).startsWith("HTTP/1.1 404"));
        // This Authorization value gets no answer at all, not a 401.
        assertEquals("", get("/nothing", "Authorization: Basic bWU6c!==\r\n"));
    }

    private static String basic(String credentials) {
        // Builds a Basic header from login:password, encoded with the app's own Base64.
        return "Authorization: Basic " + new String(Base64.encode(credentials.getBytes(ISO_8859_1))) + "\r\n";
    }

    @Test
    public void torchAndFocus() throws Exception {
        Camera camera = serve();
        assertTrue(get("/enabletorch", "").startsWith("HTTP/1.1 200"));
        // The torch state is read back from the camera's parameters after each request.
        assertEquals("torch", camera.getParameters().getFlashMode());
        get("/disabletorch", "");
        assertEquals("off", camera.getParameters().getFlashMode());
        assertTrue(get("/focus", "").startsWith("HTTP/1.1 200"));
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        get("/nofocus", "");
        // /nofocus clears the autofocus request that /focus made.
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
    }

    @Test
    public void frontCamera() throws Exception {
        serve("set(FFC,true)");
        // With FFC true, the camera opened has id 1.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void audioPlaysWavBody() throws Exception {
        serve();
        List<AudioFormat> formats = new ArrayList<>();
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            formats.add(format);
            played.write(data, 0, data.length);
        });
        // The nonzero last byte makes a lost final byte show up in the comparison.
        byte[] mono = new byte[1001];
        mono[1000] = 9;
        assertTrue(post(wav(1, 8, 8000, mono)).startsWith("HTTP/1.1 200"));
        assertEquals(AudioFormat.CHANNEL_OUT_MONO, formats.get(0).getChannelMask());
        assertEquals(AudioFormat.ENCODING_PCM_8BIT, formats.get(0).getEncoding());
        assertEquals(8000, formats.get(0).getSampleRate());
        assertArrayEquals(mono, played.toByteArray());

        formats.clear();
        played.reset();
        // 4000 bytes make 1000 stereo 16-bit frames of 4 bytes each.
        byte[] stereo = new byte[4000];
        Arrays.fill(stereo, (byte) 3);
        assertTrue(post(wav(2, 16, 44100, stereo)).startsWith("HTTP/1.1 200"));
        assertEquals(AudioFormat.CHANNEL_OUT_STEREO, formats.get(0).getChannelMask());
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, formats.get(0).getEncoding());
        assertEquals(44100, formats.get(0).getSampleRate());
        assertArrayEquals(stereo, played.toByteArray());

        // A body without a WAV header is refused with 400.
        assertTrue(post("hello, not a wave".getBytes(ISO_8859_1)).startsWith("HTTP/1.1 400 Bad Request\r\n"));
    }

    private static String post(byte[] body) throws IOException {
        // No Content-Length is sent; the body ends where ask shuts down its output.
        return ask(8080, "POST /audio HTTP/1.1\r\n\r\n" + new String(body, ISO_8859_1));
    }

    /** A PCM WAV file. */
    static byte[] wav(int channels, int bits, int rate, byte[] samples) {
        // For wav(2, 16, 44100, ...) the byte rate is 44100 * 2 * 16 / 8 = 176400 and the block
        // align is 4; the RIFF size 36 + n counts everything after that field.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + samples.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(ISO_8859_1)).putInt(36 + samples.length).put("WAVEfmt ".getBytes(ISO_8859_1));
        b.putInt(16).putShort((short) 1).putShort((short) channels).putInt(rate);
        b.putInt(rate * channels * bits / 8).putShort((short) (channels * bits / 8)).putShort((short) bits);
        b.put("data".getBytes(ISO_8859_1)).putInt(samples.length).put(samples);
        return b.array();
    }
}
