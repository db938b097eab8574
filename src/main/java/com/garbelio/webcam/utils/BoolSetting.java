/*
 * Boolean settings; Settings returns the default here until one is set.
 */
package com.garbelio.webcam.utils;

public enum BoolSetting {
    FFC(false);

    final boolean defaultValue;

    BoolSetting(boolean defaultValue) {
        this.defaultValue = defaultValue;
    }
}
