/*
 * Wraps camera access in reflection so that calls missing on the running Android release fail
 * quietly instead of crashing, and also builds the HTTP header block and runs text commands for
 * the streaming server. openCamera picks a camera using the front-camera result that
 * probeFrontCamera stores in the shared static field. setupPreviewCallback returns a holder that
 * addCallbackBuffer reuses later. setPreviewFps and getPreviewFps prefer fps ranges and fall back
 * to single frame rates scaled by 1000. Loading the class runs the static block that loads the
 * native libraries, so those must be present before any method here is used.
 */
package com.garbelio.webcam.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.PreviewCallback;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.garbelio.webcam.R;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class CameraHelper {
	/**
	 * Cached result of probeFrontCamera, shared across calls; openCamera runs the probe only while
	 * this is still NotProbed, so later calls reuse the first answer.
	 */
	public static FfcProbeResult ffcProbeResult = FfcProbeResult.NotProbed;
	
	/**
	 * Looks up PackageManager.hasSystemFeature through reflection; a null context or any lookup or
	 * invoke failure reads as false, so callers treat an unknown feature as absent.
	 */
	private static boolean hasSystemFeature(Context context, String name) {
		if (context == null)
			return false;
		PackageManager pm = context.getPackageManager();
		try {
			Method hasSystemFeature = PackageManager.class.getMethod(
					"hasSystemFeature",
					new Class[] { String.class });
	
			return (Boolean) hasSystemFeature.invoke(pm, name);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Opens the front camera when the FFC setting is on, using the path the probe found, and
	 * otherwise the default camera with index fallbacks. It may return null on the default path;
	 * on the FFC path a failure of the plain Camera.open calls is not caught.
	 */
	public static Camera openCamera(Context context) 
	{
		Camera camera;
		Method open = null;
		
		if (Settings.getBool(BoolSetting.FFC))
		{
			// The probe gets no camera here, so on a Samsung device it opens and releases one
			// itself before this method opens its own.
			if (ffcProbeResult == FfcProbeResult.NotProbed)
				probeFrontCamera(null);
			
			switch (ffcProbeResult)
			{
			case Android23:
				try {
					// Camera.open(int) exists from Android 2.3; index 1 is used because the probe
					// chose this case only when more than one camera was counted.
					Method getFrontCameraMethod = Camera.class.getMethod(
							"open", new Class[] { int.class });
					
					return (Camera) getFrontCameraMethod.invoke(null, 1);
				}
				catch (Exception e) {}
				// Each vendor case breaks on any reflection or open failure, so control then
				// reaches the plain Camera.open below.
				break;
									
			case HTC:
				try {
					Class<?> cls = Class.forName("android.hardware.HtcFrontFacingCamera");
					Method m = cls.getDeclaredMethod("getCamera");
				    return (Camera) m.invoke(null);
				}
				catch (Exception e) {}
				break;
			    
			case Motorola:
				try {
					Class<?> cls2 = Class.forName("com.motorola.hardware.frontcamera.FrontCamera");
					Method m2 = cls2.getDeclaredMethod("getFrontCamera", (Class[])null);
					return (Camera) m2.invoke(null, (Object[])null);
				}
				catch (Exception e) {}
				break;
				
			case Samsung:
				camera = Camera.open();
				Camera.Parameters params = camera.getParameters();
				
				params.set("camera-id", 2);
				return camera;

			default:
				break;
			}
			
			// Reached when the probe found nothing or the chosen path failed; this opens the
			// default camera instead of a front one.
			return Camera.open();
		}
		else
		{		
			try {
				// Camera.open() returns null on devices without a back-facing camera, which starts
				// the index-based fallback below.
				camera = Camera.open();
			} catch (Exception e) {
				Log.e("WebCam", "Cannot open camera", e);
				camera = null;
			}
			
	// if there's no camera, try looking for other methods of opening a camera.
			if (camera == null 
					&& hasSystemFeature(context, "android.hardware.camera.front")) {
				// Tries index 0 first and index 1 only if 0 gave nothing; if the open(int) lookup
				// itself failed, the second invoke throws on the null method and is logged, so
				// null is returned.
				try {
					open = Camera.class.getMethod("open", new Class[] { int.class });
	
					camera = (Camera) open.invoke(null, 0);
				} catch (Exception e) {
					Log.e("WebCam", "Error opening camera 0", e);
				}
	
				if (camera == null) {
					try {
						return (Camera) open.invoke(null, 1);
					} catch (Exception e) {
						Log.e("WebCam", "Error opening camera 1", e);
					}
				}
			}
	
			return camera;
		}
	}
	
	/**
	 * Registers the preview callback, preferring buffered delivery when it is asked for and
	 * available. The holder keeps the addCallbackBuffer method only when buffered mode was really
	 * set up, so a null method later tells addCallbackBuffer that the camera uses plain callbacks.
	 */
	public static PreviewCallbackHolder setupPreviewCallback(Camera camera, PreviewCallback callback, boolean withBuffer) {
		PreviewCallbackHolder holder = new PreviewCallbackHolder();
		holder.camera = camera;
		
		if (withBuffer) {
			try {
	            Method setPreviewCallbackWithBuffer = Camera.class.getMethod( 
	                    "setPreviewCallbackWithBuffer", new Class[] { PreviewCallback.class });
	            
	            holder.addCallbackBufferMethod = Camera.class.getMethod( 
	                    "addCallbackBuffer", new Class[] { byte[].class });
	        
	            // Both lookups run before this invoke, so a missing addCallbackBuffer stops the
	            // setup before buffered mode is switched on.
	            setPreviewCallbackWithBuffer.invoke(camera, callback);
			}
			catch (Exception e) {
				
				DebugLog.log("withBuffer not supported", e);
				// Cleared because the addCallbackBuffer lookup may have succeeded before
				// setPreviewCallbackWithBuffer failed.
				holder.addCallbackBufferMethod = null;
				camera.setPreviewCallback(callback);
			}
		}
		else {
			DebugLog.log("withBuffer not wanted");
			holder.addCallbackBufferMethod = null;
			camera.setPreviewCallback(callback);
		}
		
		return holder;
	}

	/**
	 * Builds the status line and the fixed headers as one string, each line ending in CRLF. Only
	 * the listed status codes get a reason text. The blank line that ends the header block is
	 * added only together with a content type; with null the caller must add any further headers
	 * and that blank line. Example: 200 with "text/html" gives "HTTP/1.1 200 Ok", the fixed
	 * headers, the Content-Type line and an empty line.
	 */
	public static String buildHttpResponse(int statusCode, CharSequence contentType) 
	{
		String response = "HTTP/1.1 ";
		
		switch (statusCode) {
		case HttpURLConnection.HTTP_OK:
			response += "200 Ok";
			break;
		
		case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
			response += "501 Not Implemented";
			break;
			
		case HttpURLConnection.HTTP_BAD_REQUEST:
			response += "400 Bad Request";
			break;
			
		case HttpURLConnection.HTTP_UNAUTHORIZED:
			response += "401 Authorization Required";
			break;
			
		case HttpURLConnection.HTTP_FORBIDDEN:
			response += "403 Forbidden";
			break;
			
		case HttpURLConnection.HTTP_NOT_FOUND:
			response += "404 Not Found";
			break;	
				
		case HttpURLConnection.HTTP_INTERNAL_ERROR:
			response += "500 Internal Server Error";
			break;	
		}
		
		response += "\r\n";

		response += "Connection: close\r\n";
		response += "Server: Android Webcam Server v0.1\r\n";
		
		//add basic auth header in case of 401 (basic authorization required)
		if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED)
			response += "WWW-Authenticate: Basic realm=\"IP Webcam\"\r\n";
		
		// These headers stop browsers and proxies from reusing an old response, and the wildcard
		// origin lets pages from other hosts read it.
		response += "Cache-Control: no-store, no-cache, must-revalidate, pre-check=0, post-check=0, max-age=0\r\n";
		response += "Pragma: no-cache\r\n";
		response += "Expires: -1\r\n";
		response += "Access-Control-Allow-Origin: *\r\n";
		
		if (contentType != null) 
		{
			response += "Content-Type: " + contentType + "\r\n";
			response += "\r\n";
		}
		
		return response;
	}

	
	/**
	 * Returns the supported single preview frame rates times 1000, in the same units as
	 * getSupportedPreviewFpsRange values; for example 15 becomes 15000. Returns null when the
	 * method is missing, fails or gives no list.
	 */
	public static List scaledFrameRates(Camera.Parameters params)
	{
		
		List rates = null;
		
 		try {
 			Method getSupportedPreviewFrameRatesMethod = Camera.Parameters.class.getMethod(
            		"getSupportedPreviewFrameRates");

            rates = (List) getSupportedPreviewFrameRatesMethod.invoke(params);
	        
            if (rates == null)
            	return null;

         	for (int i = 0; i < rates.size(); ++i)
         		rates.set(i, 1000 * (Integer) rates.get(i));
        }
		catch (Exception e) {
			Log.i("WebCam", "getSupportedPreviewFrameRates not supported");
			return null;
		}
		
		return rates;
	}

	/**
	 * Splits "cmd(a,b,c)" into "a", "b" and "c", or returns null unless str starts with cmd plus
	 * "(" and ends with ")". It splits on every comma with no trimming, so "set(X, 1)" gives "X"
	 * and " 1", and "reset()" gives one empty string.
	 */
	private static List parseParenList(String cmd, String str) 
	{
		if (!str.startsWith(cmd + "(") || !str.endsWith(")"))
			return null;
		
		String subStr = str.substring(cmd.length() + 1, str.length()-1);
		List l = new ArrayList();

		int pos;		
		while ((pos = subStr.indexOf(",")) != -1) 
		{
			l.add(subStr.substring(0, pos));			
			subStr = subStr.substring(pos + 1, subStr.length());
		}
		
		l.add(subStr);
		
		return l;	
	}

	// Does nothing itself; calling it runs the static initializer that loads the native libraries.
	public static void ensureLoaded()
	{
	}
	
	
	/**
	 * Ignores a null context or text instead of throwing; it must run on a thread with a Looper,
	 * as Toast requires.
	 */
	public static void showToast(final Context context, final String text) 
	{		
		if (context == null || text == null)
			return;

		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	/**
	 * Chooses a preview rate in params, with wantedMin in fps times 1000. With fps ranges it takes
	 * the range whose maximum is the lowest that still reaches wantedMin, or else the range with
	 * the highest maximum. Without ranges it does the same over scaledFrameRates and divides by
	 * 1000 before setting. Only params changes, so the caller must still pass it to
	 * Camera.setParameters; failures are only logged.
	 */
	public static void setPreviewFps(Camera.Parameters params, int wantedMin) 
	{
		try {
			List fpsRanges = CameraHelper.getFpsRanges(params);
	
			if (fpsRanges != null && fpsRanges.size() != 0	) {
				Method setPreviewFpsRange = Camera.Parameters.class.getMethod(
						"setPreviewFpsRange", new Class[] { int.class, int.class });
	
				// Find the range with the maximum fps (sort of) that has at least
				// the wanted minimum
				int maxFps = 0;
				int[] bestRange = null;
	
				Iterator iter = fpsRanges.iterator();
	
				// first try to find the range with the lowest maximum that still
				// reaches the wanted fps.
				while (iter.hasNext()) {
					int[] range = (int[]) iter.next();
	
					// Example: for ranges [15000,15000] and [7000,30000], a wantedMin of 20000
					// picks [7000,30000] and a wantedMin of 10000 picks [15000,15000].
					if (range[MAX_FPS] >= wantedMin) {
						if (bestRange == null || range[MAX_FPS] < bestRange[MAX_FPS])
							bestRange = range;
					}
				}
	
				if (bestRange != null) {
					setPreviewFpsRange.invoke(params, bestRange[MIN_FPS], bestRange[MAX_FPS]);
					return;
				}
	
				// second, just find the range with the highest maximum
				iter = fpsRanges.iterator();
				// No range reached wantedMin. After each update, the equality holds for a new or
				// tied highest maximum, so among ties the last range in the list wins.
				while (iter.hasNext()) {
					int[] range = (int[]) iter.next();
	
					maxFps = Math.max(range[MAX_FPS], maxFps);
					if (maxFps == range[MAX_FPS])
						bestRange = range;
				}
	
				if (bestRange != null) {
					setPreviewFpsRange.invoke(params, bestRange[MIN_FPS], bestRange[MAX_FPS]);
				}
	
				return;
			}
			
			// Reached only when no fps ranges are reported, as on releases without
			// getSupportedPreviewFpsRange.
			List frameRates = scaledFrameRates(params);
			
			if (frameRates != null && frameRates.size() != 0)
			{				
				Method setPreviewFrameRate = Camera.Parameters.class.getMethod(
						"setPreviewFrameRate", new Class[] { int.class });
				
				int maxFps = 0;
				int bestRate = -1;
				Iterator iter;
				
				// find the lowest rate that still reaches the wanted minimum
				iter = frameRates.iterator();
				while (iter.hasNext()) {				
					int rate = (Integer) iter.next();
					
					if (rate >= wantedMin) {
						if (bestRate == -1	|| rate < bestRate)
							bestRate = rate;
					}
				}
	
				if (bestRate != -1) {
					// Converts back from the scaled units; for example 15000 is set as 15.
					setPreviewFrameRate.invoke(params, bestRate / 1000);
					return;
				}
	
				// otherwise take the highest rate
				iter = frameRates.iterator();
				while (iter.hasNext()) {
					int rate = (Integer) iter.next();
					
					maxFps = Math.max(rate, maxFps);
					if (maxFps == rate)
						bestRate = rate;
				}
	
				if (bestRate != -1) {
					setPreviewFrameRate.invoke(params, bestRate / 1000);
				}
	
				return;
			}
		}
		catch (Exception e) {
			Log.e("WebCam", "setFps", e);
		}
	}

	/**
	 * Changes the focus mode in params only, and the caller must pass params to
	 * Camera.setParameters; a missing method or rejected mode is ignored.
	 */
	public static void setFocusMode(Camera.Parameters params, String s) 
	{
		try {
			Method setFocusModeMethod = Camera.Parameters.class.getMethod(
					"setFocusMode", new Class[] { String.class });
			setFocusModeMethod.invoke(params, s);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Unlike the other setters here, it applies the change to the camera itself by reading,
	 * editing and writing back its parameters; any failure, including a device rejecting torch
	 * mode, is only logged.
	 */
	public static void setTorch(Camera camera, boolean on) 
	{ 	
		try 
		{
			Method setFlashModeMethod = Camera.Parameters.class.getMethod(
					"setFlashMode", new Class[] { String.class });
			
			Camera.Parameters params = camera.getParameters();
			
	        setFlashModeMethod.invoke(params, on ? "torch" : "off");
			
	        camera.setParameters(params);
		} 
		catch (Exception e) 
		{
			DebugLog.log("don't have Torch", e);
		}
	}

	/**
	 * Queues a buffer for buffered preview delivery; it does nothing when the holder was set up
	 * for plain callbacks and ignores invoke failures. The holder must come from
	 * setupPreviewCallback.
	 */
	public static void addCallbackBuffer(PreviewCallbackHolder previewCallbackHolder,
			byte[] buffer) 
	{
		if (previewCallbackHolder.addCallbackBufferMethod != null) {
			try {
				previewCallbackHolder.addCallbackBufferMethod.invoke(
						previewCallbackHolder.camera, buffer);
			} catch (Exception e) {
			}
		}
		
	}

	/**
	 * Finds out how a front camera can be opened, stores the answer in ffcProbeResult and returns
	 * true when one was found. Checks run in order: camera count, Motorola class, HTC class, then
	 * a Samsung test on the given camera or on one opened here. A camera passed in stays open; one
	 * opened here is released.
	 */
	public static boolean probeFrontCamera(Camera camera) 
	{
		boolean releaseCamera;
		ffcProbeResult = FfcProbeResult.None;
		
		DebugLog.log("Probing FFC");
		
  		try {
        	Method getNumberOfCamerasMethod = Camera.class.getMethod( "getNumberOfCameras");

        	int numCameras = (Integer) getNumberOfCamerasMethod.invoke(null); 
        	DebugLog.log("It's android 2.3.");
        	
        	// Once getNumberOfCameras exists the answer is final: a single camera returns false
        	// without trying the vendor checks below.
        	if (numCameras > 1)
        	{
        		DebugLog.log("Have android 2.3 ffc");
        		ffcProbeResult = FfcProbeResult.Android23;
	 			return true;
			}
			else
			{
				return false;
			}
		}
  		catch (Exception e) {}
  		
  		try {
  			
  			Class.forName( "com.motorola.hardware.frontcamera.FrontCamera" ).getDeclaredMethod( "getFrontCamera",  (Class[])null );

  			ffcProbeResult = FfcProbeResult.Motorola;
			DebugLog.log("FFC is Motorola");
  			return true;
  		}
  		catch (Exception e) {}
  		
  		try {
  			Class.forName( "android.hardware.HtcFrontFacingCamera" );
  			
  			ffcProbeResult = FfcProbeResult.HTC;
  			DebugLog.log("ffc is HTC");
  			return true;
  		}
  		catch (Exception e) {}
  		
  		if (camera == null)
		{
			// If Camera.open throws, for example because the camera is in use, the exception
			// leaves this method and ffcProbeResult stays None.
			camera = Camera.open();
			releaseCamera = true;
		}
  		else
  		{
  			releaseCamera = false;
  		}

  		if (camera != null) {
  			// Samsung counts as having a front camera when reading parameters, setting camera-id 2
  			// and writing them back do not throw; failures of the preview start and stop are
  			// ignored.
  			if (Build.MANUFACTURER.toLowerCase().equals("samsung")) {
  				try {
  					Camera.Parameters params = camera.getParameters();
		  			
		  			params.set("camera-id", 2);
		  			camera.setParameters(params);
		  			
		  			try {
		  				camera.startPreview();
		  			}
				  	catch (Exception e) {}
		  			
		  			try {
		  				camera.stopPreview();
		  			}
				  	catch (Exception e) {}
				  	
		  			ffcProbeResult = FfcProbeResult.Samsung;
		  			DebugLog.log("ffc is probably Samsung");
		  			if (releaseCamera)
		  				camera.release();
		  			return true;
				}
			  	catch (Exception e) {}
  			}
  			
  			if (releaseCamera)
  				camera.release();
  		}
	  	
  		ffcProbeResult = FfcProbeResult.None;
  		return false;
	}

	/**
	 * Reports the highest preview rate known for params. It starts from the current frame rate, or
	 * 30 if that call fails, then raises it to the largest fps range maximum or, if there are no
	 * ranges, to the largest scaled single rate. Range and scaled values are in fps times 1000.
	 */
	public static int getPreviewFps(Camera.Parameters params) {
		int fps = 30;

		try {

			fps = params.getPreviewFrameRate();

		} catch (Exception e) {

		}

		// on failure the highest rate found so far is returned
		int maxFps = fps;

		try {
			List fpsRanges = getFpsRanges(params);
	
			if (fpsRanges != null && fpsRanges.size() != 0) {
				for (Iterator iter = fpsRanges.iterator(); iter.hasNext();) {
					int[] range = (int[]) iter.next();
	
					maxFps = Math.max(range[MAX_FPS], maxFps);
				}
	
				return maxFps;
			}
			
			List frameRates = scaledFrameRates(params);
			
			if (frameRates != null && frameRates.size() != 0) {
				for (Iterator iter = frameRates.iterator(); iter.hasNext();) {
					Integer rate = (Integer) iter.next();
	
					maxFps = Math.max(rate.intValue(), maxFps);
				}
	
				return maxFps;
			}
		} catch (Exception e) {

			Log.e("WebCam", "getFps", e);
		}

		return maxFps;
	}

	/**
	 * Runs a text command: +debug and -debug switch the debug log, rmads(key) fetches a license
	 * unless one already verifies, set(NAME,value) or set(NAME,a,b) stores a setting, and
	 * reset(NAME) restores one. Names must match enum constants exactly. Any other input, or a set
	 * or reset with no matching name or a wrong argument count, shows the bad-command toast, so
	 * context must not be null then.
	 */
	public static void handleCommand(Context context, String cmd) {
	       // "+debug" starts, "-debug" stops logging
        if (cmd.equals("+debug")) {
        	try {
				DebugLog.setLogging(true);
				showToast(context, "Logging debug data to sdcard/ipwebcam.log");
			} catch (IOException e) {
				showToast(context, "Cannot start logging! Is your sdcard mounted? Error was: " + e);
			}
        	return;
        }
        
        if (cmd.equals("-debug")) {
			try {
				DebugLog.setLogging(false);
			} catch (IOException e) {
				e.printStackTrace();
			}
        	return;
        }
        
        List params;

        if ((params = parseParenList("rmads", cmd)) != null)
        {
            if(Settings.verifyLicense(context)) {
                return;
            }

            try { 

                if(Settings.fetchLicense((String)params.get(0), context)) 
                    showToast(context, "Successfully recieved license");
                else
                    showToast(context, "License cannot be checked");

            } catch(Exception e) {

                String err = e.getClass().getName() + " " + e.getMessage();
                showToast(context, err);
            }
            return;
        }else
		if ((params = parseParenList("set", cmd)) != null)
		{
			// Example: set(FFC,true) stores true for BoolSetting.FFC unless an IntSetting has the
			// same name, because int settings are checked first.
			if (params.size() == 2) {
				for (IntSetting setting : IntSetting.values()) {
					if (setting.name().equals(params.get(0))) {
						Settings.setInt(setting, Integer.valueOf((String) params
								.get(1)));
						return;
					}
				}
	
				for (BoolSetting setting : BoolSetting.values()) {
					if (setting.name().equals(params.get(0))) {
						Settings.setBool(setting, Boolean.valueOf((String) params
								.get(1)));
						return;
					}
				}
				
				for (StringSetting setting : StringSetting.values()) {
					if (setting.name().equals(params.get(0))) {
						Settings.setString(setting, (String) params
								.get(1));
						return;
					}
				}
			}
	
			// Three arguments apply only to media sizes; the two numbers go to Settings.setSize in
			// the given order.
			if (params.size() == 3) {
				for (MediaType setting : MediaType.values()) {
					if (setting.name().equals(params.get(0))) {
						Settings.setSize(setting, Integer.valueOf((String) params
								.get(1)), Integer.valueOf((String) params.get(2)));
						return;
					}
				}
			}
		}
		else if ((params = parseParenList("reset", cmd)) != null)
		{
			if (params.size() == 1) 
			{
				for (IntSetting setting : IntSetting.values()) {
					if (setting.name().equals(params.get(0))) {
						Settings.resetInt(setting);
						return;
					}
				}
	
				for (BoolSetting setting : BoolSetting.values()) {
					if (setting.name().equals(params.get(0))) {
						Settings.resetBool(setting);
						return;
					}
				}
				
				for (StringSetting setting : StringSetting.values()) {
					if (setting.name().equals(params.get(0))) {
						Settings.resetString(setting);
						return;
					}
				}
				
				for (MediaType setting : MediaType.values()) {
					if (setting.name().equals(params.get(0))) {
						Settings.resetSize(setting);
						return;
					}
				}
			}
	
		}

        showToast(context, context.getString(R.string.bad_command));
	}

	/**
	 * Stops a running autofocus; a missing method or a failure is ignored.
	 */
	public static void cancelFocus(Camera camera) 
	{
		try {
			Method cancelAutoFocusMethod = Camera.class.getMethod( "cancelAutoFocus");
			cancelAutoFocusMethod.invoke(camera);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the supported focus modes, or null when the call is missing or fails, so callers
	 * must check for null.
	 */
	public static List getFocusModes(Camera.Parameters params) 
	{
		List retval = null;
		
		try {
			Method getSupportedFocusModesMethod = Camera.Parameters.class.getMethod(
					"getSupportedFocusModes");

			retval = (List) getSupportedFocusModesMethod.invoke(params);
		} catch (Exception e) {
		}
		
		return retval;
	}

	/**
	 * Lists preview sizes, or only the current preview size when the list is missing or any step
	 * throws. Before Ice Cream Sandwich, or when os.version contains cyanogenmod, sizes over 1000
	 * pixels on either side are dropped; for example 1280x720 is removed and 960x720 stays.
	 */
	public static List getPreviewSizes(Camera.Parameters params) 
	{
		List retval = null;
		List tooLarge = null;
		boolean needShave = false;
		
		try {
			Method getSupportedPreviewSizesMethod = Camera.Parameters.class
					.getMethod("getSupportedPreviewSizes");
	
			retval = (List) getSupportedPreviewSizesMethod.invoke(params);
	
			if (retval == null) {
				retval = new ArrayList();
				retval.add(params.getPreviewSize());
				return retval;
			}
	
			// shave off supported resolutions that are larger than
			// 1000 pixels in any direction		
		
			tooLarge = new ArrayList();
			
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				needShave = true;
			}
			// A null os.version property makes contains throw, and the catch then falls back to
			// the single current size.
			if (System.getProperty("os.version").contains("cyanogenmod"))
			{
				needShave = true;
			}

			if (needShave) {
				for (Iterator iter = retval.iterator(); iter.hasNext();) {
	
					Camera.Size size = (Camera.Size) iter.next();
	
					if (Math.max(size.width, size.height) > 1000)
					{
						tooLarge.add(size);
					}
				}
				
				// Removal happens from a second list because removing inside the first loop would
				// break its iterator.
				for (Iterator iter = tooLarge.iterator(); iter.hasNext();) {

					Camera.Size size = (Camera.Size) iter.next();
					
					retval.remove(size);
				}
			}
		} catch (Exception e) {
			// fall back to the current preview size
			retval = new ArrayList();
			retval.add(params.getPreviewSize());			
		}
		
		return retval;
	}

	/**
	 * Returns the supported fps ranges as int arrays indexed by MIN_FPS and MAX_FPS, or null when
	 * the method is missing or fails.
	 */
	private static List getFpsRanges(Camera.Parameters params) 
	{
		List retval = null;
		
		try {
			Method getSupportedPreviewFpsRangeMethod = Camera.Parameters.class.getMethod(
					"getSupportedPreviewFpsRange");

	        retval = (List) getSupportedPreviewFpsRangeMethod.invoke(params);
		}
		catch (Exception e) {
			Log.i("WebCam", "getSupportedPreviewFpsRange not supported");
		}
		
		return retval;
	}

	/**
	 * Index positions inside each fps range array returned by getSupportedPreviewFpsRange.
	 */
	private static final int MIN_FPS = 0;
	private static final int MAX_FPS = 1;

	
	/**
	 * Runs once when the class is first initialized; a missing library throws UnsatisfiedLinkError
	 * here, and class initialization fails for every method.
	 */
	static 
	{
        System.loadLibrary("ogg");
        System.loadLibrary("vorbis");
        System.loadLibrary("yuvenc");
	}

}
