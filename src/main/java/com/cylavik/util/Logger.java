package com.cylavik.util;

import android.util.Log;

/**
 * A simple wrapper for performing logging operations, but only when that
 * specific level of logging is enabled.
 */
public final class Logger {
	/**
	 * info, warn and error follow traceEnabled, so switching that one flag toggles all three.
	 * Debug has its own flag.
	 */
	protected final static Boolean traceEnabled = false;
	protected final static Boolean infoEnabled = traceEnabled;
	protected final static Boolean warnEnabled = traceEnabled;
	protected final static Boolean errorEnabled = traceEnabled;
	protected final static Boolean debugEnabled = false;
	
	protected static String callerTag() {
		// Index 4 skips describeCaller, callerTag, the withCaller helper and the public log
		// method, which lands on the code that called Logger. Adding another wrapper layer shifts
		// this.
		return describeCaller(4);
	}
	
	protected static String describeCaller(int stackIndex) {
		StackTraceElement[] elements = new Throwable().getStackTrace();
		String methodName = elements[stackIndex].getMethodName();
		String className = elements[stackIndex].getClassName();
		int lineNumber = elements[stackIndex].getLineNumber();
		
		String[] classNamePieces = className.split("\\.");
		String classNameSimple = classNamePieces[classNamePieces.length-1];	// Only use last piece
		
		// Example: "NetworkService/onHandleIntent()[+42]". A nested class keeps its "$" part,
		// since the split is only on dots.
		return classNameSimple + "/" + methodName + "()" + "[+" + lineNumber + "]";
	}
	
	protected static String callerLocation() {
		return callerTag();
	}

	protected static String withCaller(String message) {
		return callerTag() + ": " + message;
	}
	
	protected static String withCallerAndDetail(String message, String detail) {
		return message + ": " + callerTag() + ": " + detail;
	}

	
	// Info
	
	public static void logInfoLocation() {
		printInfo("TDriver", callerLocation());
	}	
	
	/**
	 * Logs an info message prefixed with the caller.
	 */
	public static void logInfo(String message) {
		// The caller tag walks the stack before the enabled check, so it costs the same even when
		// logging is off.
		printInfo("TDriver", withCaller(message));
	}
	
	/**
	 * Prints an info message if info logging is enabled.
	 */
	protected static void printInfo(String tag, String message) {
		if (infoEnabled) {
			Log.i(tag, message);
		}
	}
	
	
	// Warning
	
	/**
	 * Logs a warning message prefixed with the caller.
	 */
	public static void logWarn(String message) {
		printWarn("TDriver", withCaller(message));
	}
	
	/**
	 * Prints a warning message if warning logging is enabled.
	 */
	protected static void printWarn(String tag, String message) {
		if (warnEnabled) {
			Log.w(tag, message);
		}
	}	
	
	
	// Error
	
	/**
	 * Logs an error message prefixed with the caller.
	 */
	public static void logError(String message) {
		printError("TDriver", withCaller(message));
	}

	public static void logErrorDetail(String message, String detail) {
		printError("TDriver", withCallerAndDetail(message, detail));
	}	

	public static void logException(String message, Throwable e) {
		// A throwable with no message appends "null".
		printError("TDriver", withCaller(message + " " + e.getMessage()));
	}	
	
	/**
	 * Prints an error message if error logging is enabled.
	 */
	protected static void printError(String tag, String message) {
		if (errorEnabled) {
			Log.e(tag, message);
		}
	}
	
	
	// Debug
	public static void logDebugLocation() {
		printDebug("TDriver", callerLocation());
	}	
	
	/**
	 * Logs a debug message prefixed with the caller.
	 */
	public static void logDebug(String message) {
		printDebug("TDriver", withCaller(message));
	}
	
	/**
	 * Prints a debug message if debug logging is enabled.
	 */
	protected static void printDebug(String tag, String message) {
		if (debugEnabled) {
			Log.d(tag, message);
		}
	}	
}
