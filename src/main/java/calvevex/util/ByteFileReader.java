package calvevex.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * A RandomAccessFile for the tool's little-endian files. The plain readers read n bytes
 * little-endian and unsigned; the overloads read big-endian when their boolean is true. The
 * *BigEndin writers take a Java (big-endian) value and write its bytes reversed.
 */
public class ByteFileReader extends RandomAccessFile {
	public ByteFileReader(File file, String mode) throws IOException {
		super(file, mode);
	}

	public long readBytesAsLong(int n, boolean bigEndian) throws IOException {
		byte[] data = new byte[n];
		readFully(data);
		long value = 0L;
		for (int i = 0; i < n; i++) {
			long b = data[bigEndian ? i : n - 1 - i] & 0xFFL;
			value = (value << 8) | b;
		}
		return value;
	}

	public long readBytesAsLong(int n) throws IOException {
		return readBytesAsLong(n, false);
	}

	public int readBytesAsInt(int n, boolean bigEndian) throws IOException {
		return (int) readBytesAsLong(n, bigEndian);
	}

	public int readBytesAsInt(int n) throws IOException {
		return (int) readBytesAsLong(n, false);
	}

	public int read4BytesAsInt() throws IOException {
		return readBytesAsInt(4);
	}

	public long read4Bytes() throws IOException {
		return readBytesAsLong(4);
	}

	public String readBytesAsString(int n) throws IOException {
		byte[] data = new byte[n];
		readFully(data);
		return new String(data, StandardCharsets.ISO_8859_1);
	}

	public void writeIntBigEndin(int value) throws IOException {
		writeInt(Integer.reverseBytes(value));
	}

	public void writeShortBigEndin(int value) throws IOException {
		writeShort(Short.reverseBytes((short) value));
	}

	public void writeFloatBigEndin(float value) throws IOException {
		writeIntBigEndin(Float.floatToIntBits(value));
	}
}
