/*
 * Copies all of in over out from offset 0, holding the data in one array, and truncates out to
 * in's length.
 */
package calvevex.util;

import java.io.IOException;

public final class FileOperation {
	private FileOperation() {
	}

	public static void copyFileData(ByteFileReader in, ByteFileReader out) throws IOException {
		byte[] data = new byte[(int) in.length()];
		in.seek(0L);
		in.readFully(data);
		out.seek(0L);
		out.write(data);
		out.setLength(data.length);
	}
}
