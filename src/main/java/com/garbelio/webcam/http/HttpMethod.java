/*
 * Request methods matched from the request line, with NONE for anything else.
 */
package com.garbelio.webcam.http;

enum HttpMethod {
    NONE,
    GET,
    POST,
    HEAD
}
