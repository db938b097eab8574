/*
 * Pairs a camera with the buffer-queueing method used for buffered preview.
 */
package com.garbelio.webcam.utils;

import android.hardware.Camera;

import java.lang.reflect.Method;

public final class PreviewCallbackHolder 
{
	public Camera camera;
	Method addCallbackBufferMethod;

}
