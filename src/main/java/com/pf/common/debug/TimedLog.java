package com.pf.common.debug;

import com.pf.common.utility.Log;

/**
 * <p> Logging util which logs timestamps each time {@link TimedLog#log(Object...)} is called:
 * the time since the previous call, the current time and the time since class load.</p>
 * <p> Disabled by default.</p>
 */

public class TimedLog {
	private static boolean enabled;
	private static long baseMs;
	private static long lastMs;
	private static long startMs = System.currentTimeMillis();

	public static void log(Object... parts) {
		if ( !enabled )
			return;

		long now = System.currentTimeMillis();
		// On the first call lastMs is still 0, so sinceLast is the whole epoch time in ms.
		long sinceLast = now - lastMs;
		lastMs = now;
		long sinceBase = lastMs - baseMs;
		long sinceStart = lastMs - startMs;

		// Frame 3 is taken as the caller of log(), past the stack-walk frames and log() itself.
		StackTraceElement elem = Thread.currentThread().getStackTrace()[3];
		Log.LogRecord record = new Log.LogRecord(elem, parts);
		String msg = String.format("[%,5d ms/%,5d ms/%,7d ms] : ", sinceLast, sinceBase, sinceStart) +
					 record.message;

		android.util.Log.d("LogTime", msg);
	}
}
