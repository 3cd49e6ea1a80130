/*
 * Allows a span only if it holds at most 200000 samples; at one-minute samples that is about 139
 * days.
 */
package si.torvenia.senseview.library;

public class TimeUtils {

	// Most samples one chart window may load from a sensor's data file
	private static final double MAX_WINDOW_SAMPLES = 200000.0;

	public static boolean isSpanAllowed(long interval, double span) {
		return span / interval <= MAX_WINDOW_SAMPLES;
	}

}
