/*
 * String settings; FOCUS_MODE is applied only if the camera lists it among its focus modes.
 */
package com.garbelio.webcam.utils;

public enum StringSetting {
    LOGIN(""),
    PASSWORD(""),
    FOCUS_MODE("continuous-video");

    final String defaultValue;

    StringSetting(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
