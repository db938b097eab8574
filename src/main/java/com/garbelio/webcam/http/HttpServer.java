/*
 * Runs an accept loop on a given server socket and starts one RequestThread per connection. Each
 * RequestThread reads the authenticator field from this server. Interrupting the thread ends the
 * loop, and the server socket is closed on exit.
 */
package com.garbelio.webcam.http;

import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public final class HttpServer extends Thread {

    HttpHandler handler;

    public HttpServer(ServerSocket serverSocket, HttpHandler handler, Authenticator authenticator) {
        this.serverSocket = serverSocket;
        this.handler = handler;
        this.authenticator = authenticator;
    }

    @SuppressWarnings("CatchMayIgnoreException")
    public final void run() {
        while (!isInterrupted()) {
            try {
                Socket socket = serverSocket.accept();
                // accept blocks without reacting to an interrupt, so the flag is checked again
                // once it returns, and a connection that arrives after the interrupt is closed
                // unanswered.
                if (!isInterrupted()) {
                    RequestThread requestThread = new RequestThread(this, socket, handler);
                    requestThread.setName("Http Request");
                    requestThread.start();
                } else {
                    socket.close();
                    break;
                }
            } catch (Exception e) {
            }
        }

        try {
            Log.v("network", "server stopping");
            serverSocket.close();
            Log.v("network", "server stopped");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private ServerSocket serverSocket;
    /**
     * Package-private so RequestThread can call checkAuth once the headers end.
     */
    Authenticator authenticator;

}
