/*
 * Stand-in for the game's own H7 codec, which can't be had and which no served package
 * implements: it inflates the payload as raw DEFLATE into unpackedSize bytes.
 */
package calvevex.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public final class H7CompressUtils {
	private H7CompressUtils() {
	}

	public static byte[] decompress(byte[] data, int unpackedSize, int size) throws IOException {
		return new InflaterInputStream(new ByteArrayInputStream(data, 0, size), new Inflater(true))
				.readNBytes(unpackedSize);
	}
}
