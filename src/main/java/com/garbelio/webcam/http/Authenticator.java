/*
 * Abstract check that decides whether a request URI may proceed, given the decoded Basic
 * credentials or null.
 */
package com.garbelio.webcam.http;

public abstract class Authenticator {
    public abstract boolean checkAuth(String uri, String auth);
}
