/*
 * Reads little-endian values of up to four bytes from a buffer's current position, advancing it.
 */
package calvevex.util;

import java.nio.ByteBuffer;

/** Little-endian reads from a ByteBuffer's position, advancing it. */
public final class BufferUtil {
	private BufferUtil() {
	}

	public static int readBytesAsInt(ByteBuffer buffer, int n) {
		int value = 0;
		for (int i = 0; i < n; i++) {
			// Byte i lands at bits 8i and the result is not sign-extended, so FF FF read as two
			// bytes gives 65535, and readBytesAsShort casts that to -1.
			value |= (buffer.get() & 0xFF) << (i << 3);
		}
		return value;
	}

	public static short readBytesAsShort(ByteBuffer buffer, int n) {
		return (short) readBytesAsInt(buffer, n);
	}

	public static float readBytesAsFloat(ByteBuffer buffer, int n) {
		return Float.intBitsToFloat(readBytesAsInt(buffer, n));
	}

	public static float readFloat(ByteBuffer buffer) {
		return readBytesAsFloat(buffer, 4);
	}
}
