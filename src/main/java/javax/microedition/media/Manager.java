package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Makes players; Android tells the media type from the data, so the type is not needed.
 */
public class Manager {

	private Manager() {
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Holds the whole sound in memory. The stream is read to its end and left open for the
		// caller to close.
		for (int n; (n = stream.read(buf)) > 0; )
			bytes.write(buf, 0, n);
		return new Player(bytes.toByteArray());
	}
}
