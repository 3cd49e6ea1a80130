/*
 * Checked exception with a message and a cause; DataReader throws it when a sensor's file cannot
 * be opened.
 */
package si.torvenia.senseview.library.exceptions;

public class SeriesException extends Exception {

	public SeriesException(String message, Throwable cause) {
		super(message, cause);
	}

}
