/*
 * Serves one connection: it parses the request line, scans up to 200 header lines for Basic
 * credentials, asks the server's Authenticator, and then passes the URI and both streams to the
 * handler. handler.isStopped is checked before and after every blocking read, and if it is true
 * the connection is closed without a reply. Any exception during parsing ends up in the outer
 * catch, which closes both streams.
 */
package com.garbelio.webcam.http;

import android.util.Log;

import com.garbelio.webcam.utils.Base64;
import com.garbelio.webcam.utils.CameraHelper;
import com.garbelio.webcam.utils.DebugLog;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;

public final class RequestThread extends Thread {
    Socket socket;
    HttpHandler handler;
    final HttpServer server;


    public RequestThread(HttpServer server, Socket socket, HttpHandler handler) {
        this.server = server;
        this.socket = socket;
        this.handler = handler;
    }

    public final void run() {
        if (handler.isStopped()) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;
        }
        BoundedReader reader;
        DataOutputStream writer;
        try {
            reader = new BoundedReader(socket.getInputStream());
            writer = new DataOutputStream(socket.getOutputStream());
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        HttpMethod method = HttpMethod.NONE;
        try {
            if (handler.isStopped()) {
                writer.close();
                return;
            }
            // Each header read blocks for at most 4000 ms, and a timeout throws into the outer
            // catch.
            socket.setSoTimeout(4000);
            // At end of stream this is null, and the startsWith call below then throws into the
            // outer catch.
            String line = reader.readBoundedLine();
            if (handler.isStopped()) {
                writer.close();
                return;
            }
            if (line.startsWith("GET ")) {
                method = HttpMethod.GET;
            } else if (line.startsWith("HEAD ")) {
                method = HttpMethod.HEAD;
            } else if (line.startsWith("POST ")) {
                method = HttpMethod.POST;
            }
            // Unknown methods get a 501 reply and the connection is closed.
            if (method == HttpMethod.NONE) {
                try {
                    writer.writeBytes(CameraHelper.buildHttpResponse(HttpURLConnection.HTTP_NOT_IMPLEMENTED, "text/html"));
                    writer.close();
                    return;
                } catch (Exception e) {
                    // if the error reply fails, the request is still processed below
                }
            }
            // The URI lies between the first and last space, so "GET /live HTTP/1.1" gives
            // "/live". A line with a single space, such as "GET /", gives substring(4, 3), which
            // throws and closes the connection.
            String uri = line.substring(line.indexOf(' ', 0) + 1, line.lastIndexOf(' '));
            if (handler.isStopped()) {
                writer.close();
                return;
            }
            // The first pass sees the request line, which is not empty, so it only counts it and
            // reads the first header. The loop ends when the blank line after the headers arrives.
            int headersLeft = 200;
            String auth = null;
            do {
                if (line.equals("")) {
                    if (!server.authenticator.checkAuth(uri, auth)) {
                        writer.writeBytes(CameraHelper.buildHttpResponse(HttpURLConnection.HTTP_UNAUTHORIZED, "text/html"));
                        writer.writeBytes("<h1>401 Authorization Required</h1>");
                        writer.close();
                        return;
                    }
                    // The reader now sits at the start of any body, and the streams are left open
                    // here, so closing them is up to the handler.
                    handler.handle(uri, reader, writer);
                    return;
                }
                headersLeft--;
                if (headersLeft < 0) {
                    writer.close();
                    return;
                }
                line = reader.readBoundedLine();
                if (handler.isStopped()) {
                    writer.close();
                    return;
                }
                // Only Basic credentials are captured, and a later such header replaces an earlier
                // one. Base64 input whose length is not a multiple of 4 throws and closes the
                // connection.
                if (line.startsWith("Authorization: Basic ")) {
                    String encoded = line.substring("Authorization: Basic ".length());
                    DebugLog.log("Auth");
                    auth = new String(Base64.decode(encoded));
                }
            } while (true);
        } catch (Exception e) {
            Log.e("HTTP Thread", e.toString());
            try {
                reader.close();
            } catch (Exception ignored) {
            }
            try {
                writer.close();
            } catch (Exception ignored) {
            }
            return;
        }
    }

}
