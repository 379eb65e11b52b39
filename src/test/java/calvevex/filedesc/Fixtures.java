package calvevex.filedesc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.Deflater;

/** Writes the packages, index files and .cdf blocks that the tests run on. */
final class Fixtures {
	static final int MODEL = (int) N2kPackageFile.MODEL_TYPE;

	private Fixtures() {
	}

	private static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	static byte[] model(int children, float base) {
		return model(children, base, 24);
	}

	/**
	 * A modelType 0 model (vertexStride 16), one triangle a child; x is base + vertex. uvStride 24
	 * holds u, v as shorts at 0, uvStride 40 as floats at 24.
	 */
	static byte[] model(int children, float base, int uvStride) {
		int n = children * 3;
		int vertexOffset = 52 + 28 * children;
		int uvOffset = vertexOffset + 16 * n;
		int faceOffset = uvOffset + uvStride * n;
		ByteBuffer b = le(faceOffset + 2 * n);
		b.putInt(0).putInt(children).putInt(52).putInt(28).putInt(n).putInt(16).putInt(vertexOffset);
		b.putInt(uvStride).putInt(uvStride * n).putInt(uvOffset).putInt(n).putInt(2).putInt(faceOffset);
		for (int c = 0; c < children; c++) {
			b.putInt(0).putInt(3 * c).putInt(3).putInt(7).putInt(0).putInt(3 * c).putInt(3);
		}
		for (int i = 0; i < n; i++) {
			b.putFloat(base + i).putFloat(i + 0.5F).putFloat(-i).putInt(0);
		}
		for (int i = 0; i < n; i++) {
			if (uvStride == 40) {
				b.put(new byte[24]).putFloat(0.25F).putFloat(0.75F).put(new byte[8]);
			} else {
				b.putShort((short) 0).putShort((short) 16384).put(new byte[20]);
			}
		}
		for (int i = 0; i < n; i++) {
			b.putShort((short) i);
		}
		return b.array();
	}

	/**
	 * A package: blocks stored as given (or raw where stored is null), block 0 indexed when index
	 * holds (compressType, offset, key) triples, and data files {type, part offset...}.
	 */
	static byte[] pkg(byte[][] raw, byte[][] stored, int[] index, int[]... files) {
		int tableSize = 4;
		for (int[] f : files) {
			tableSize += 8 + 4 * f.length;
		}
		int indexSize = index == null ? 0 : 4 + index.length / 3 * 8;
		int headerSize = 32 + 32 * raw.length + indexSize + tableSize;
		int size = headerSize;
		for (int i = 0; i < raw.length; i++) {
			size += (stored[i] != null ? stored[i] : raw[i]).length;
		}
		ByteBuffer b = le(size);
		b.put("IFFP".getBytes()).putInt(headerSize).order(ByteOrder.BIG_ENDIAN).putLong(size);
		b.order(ByteOrder.LITTLE_ENDIAN).putInt(raw.length).putInt(0).putInt(files.length).putInt(0);
		int offset = headerSize;
		for (int i = 0; i < raw.length; i++) {
			int storedSize = (stored[i] != null ? stored[i] : raw[i]).length;
			b.putInt(0).putInt(0).putInt(0).putInt(raw[i].length).putInt(0).putInt(offset).putInt(storedSize);
			b.putInt(i == 0 && index != null ? 1 : 0);
			offset += storedSize;
		}
		if (index != null) {
			b.putInt(index.length / 3);
			for (int i = 0; i < index.length; i += 3) {
				b.putShort((short) index[i]).putShort((short) index[i + 1]).putInt(index[i + 2]);
			}
		}
		b.putInt(5);
		for (int i = 0; i < files.length; i++) {
			b.putInt(i + 1).putInt(files[i][0]).putInt(files[i].length - 1);
			for (int k = 1; k < files[i].length; k++) {
				b.putInt(files[i][k]);
			}
		}
		for (int i = 0; i < raw.length; i++) {
			b.put(stored[i] != null ? stored[i] : raw[i]);
		}
		return b.array();
	}

	/** A package of one stored block: the models' data files, then a texture's. */
	static File modelPackage(File dir, String name, byte[]... models) throws IOException {
		int[][] files = new int[models.length + 1][];
		int offset = 0;
		for (int i = 0; i < models.length; i++) {
			files[i] = new int[] { MODEL, offset };
			offset += models[i].length;
		}
		files[models.length] = new int[] { 7, offset };
		byte[] block = concat(concat(models), "TEXTURE!".getBytes());
		return write(dir, name, pkg(new byte[][] { block }, new byte[1][], null, files));
	}

	/** A compressed block: "ZLIB" with a zlib stream, or the H7 tag with raw DEFLATE. */
	static byte[] compressed(byte[] raw, boolean h7) {
		Deflater deflater = new Deflater(9, h7);
		deflater.setInput(raw);
		deflater.finish();
		byte[] data = new byte[raw.length + 64];
		int n = deflater.deflate(data);
		int headerSize = h7 ? 20 : 16;
		ByteBuffer b = ByteBuffer.allocate(headerSize + n);
		b.put(h7 ? new byte[] { 14, 'H', '7', (byte) 0xC3 } : "ZLIB".getBytes());
		b.putInt(raw.length).putInt(headerSize + n).putInt(0);
		if (h7) {
			b.putInt(n);
		}
		return b.put(data, 0, n).array();
	}

	/** A stored .cdf block: its header, both sizes its whole size, then the data. */
	static byte[] storedBlock(byte[] raw) {
		return ByteBuffer.allocate(16 + raw.length).put("NONE".getBytes()).putInt(16 + raw.length)
				.putInt(16 + raw.length).putInt(0).put(raw).array();
	}

	/** An index file of model data files, each {offset, size, ...} of its parts in the named .cdf. */
	static byte[] index(String cdfName, int[]... files) {
		int n = files.length;
		int parts = 0;
		for (int[] f : files) {
			parts += f.length / 2;
		}
		int p1 = 40;
		int p2 = p1 + 4 * n + 12 * n + 4 * parts;
		int p3 = p2 + 4 * n + 8 * parts;
		int size = p3 + 2 * cdfName.length() + 2;
		ByteBuffer b = le(size);
		b.put("IFFI".getBytes()).putInt(40).order(ByteOrder.BIG_ENDIAN).putLong(size);
		b.order(ByteOrder.LITTLE_ENDIAN).putInt(n).putInt(0).putInt(n);
		b.putInt(p1 - 27).putInt(p2 - 31).putInt(p3 - 35).position(p1 + 4 * n);
		for (int i = 0; i < n; i++) {
			b.putInt(i + 1).putInt(MODEL).putInt(files[i].length / 2).position(b.position() + 2 * files[i].length);
		}
		b.position(p2 + 4 * n);
		for (int[] f : files) {
			for (int value : f) {
				b.putInt(value);
			}
		}
		return b.put(cdfName.getBytes(StandardCharsets.UTF_16LE)).array();
	}

	static byte[] concat(byte[]... data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] d : data) {
			out.write(d, 0, d.length);
		}
		return out.toByteArray();
	}

	static File write(File dir, String name, byte[]... data) throws IOException {
		File file = new File(dir, name);
		Files.write(file.toPath(), concat(data));
		return file;
	}

	/** Runs the start's command and returns what it printed. */
	static String run(String... args) throws IOException {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			if (!Main.run(args)) {
				throw new IllegalArgumentException("usage");
			}
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}
}
