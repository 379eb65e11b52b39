/*
 * Inflates a complete zlib stream in memory; raw DEFLATE without the zlib header fails with a
 * ZipException.
 */
package calvevex.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.InflaterInputStream;

public final class ZlibUtils {
	private ZlibUtils() {
	}

	public static byte[] decompress(byte[] data) throws IOException {
		return new InflaterInputStream(new ByteArrayInputStream(data)).readAllBytes();
	}
}
