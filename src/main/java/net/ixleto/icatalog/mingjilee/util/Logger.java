/*
 * Thin static wrappers that pass a tag and message straight to android.util.Log at info, debug,
 * verbose, warning and error levels.
 */
package net.ixleto.icatalog.mingjilee.util;

import android.util.Log;

public class Logger {
	public static void logInfo(String tag, String message){
		Log.i(tag, message);
	}
	public static void logDebug(String tag,String message){
		Log.d(tag, message);
	}
	public static void logVerbose(String tag,String message){
		Log.v(tag, message);
	}
	public static void logWarning(String tag,String message){
		Log.w(tag, message);
	}
	public static void logError(String tag,String message){
		Log.e(tag, message);
	}	
}
