/*
 * Carries the text of the Android failure that Player caught.
 */
package javax.microedition.media;

/**
 * A player failure.
 */
public class MediaException extends Exception {

	public MediaException(String message) {
		super(message);
	}
}
