package javax.microedition.rms;

/**
 * A record store failure: a missing store, a bad record id or an I/O error.
 */
public class RecordStoreException extends Exception {

	/**
	 * Takes only a message, so no underlying cause is chained to it.
	 */
	public RecordStoreException(String message) {
		super(message);
	}
}
