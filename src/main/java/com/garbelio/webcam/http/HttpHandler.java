/*
 * Receives each authorized request's URI and socket streams, and reports through isStopped whether
 * new work should be refused.
 */
package com.garbelio.webcam.http;

import java.io.DataOutputStream;

public abstract class HttpHandler {
    public abstract void handle(String sURI, BoundedReader reader, DataOutputStream writer);
    public abstract boolean isStopped();
}
