/*
 * Tests the command-line tool reached through run, which lists the files in a package or index
 * image and decompresses its blocks. Each test builds byte images with the shared fixtures, writes
 * them into a fresh temporary folder, and checks either the printed listing, the bytes of the
 * rewritten files or the exact exception message. The index tests name their data file data.cdf,
 * which the tool finds beside the index, so cdfIndex has to write both files into the same folder.
 */
package calvevex.filedesc;

import static calvevex.filedesc.Fixtures.MODEL;
import static calvevex.filedesc.Fixtures.compressed;
import static calvevex.filedesc.Fixtures.index;
import static calvevex.filedesc.Fixtures.model;
import static calvevex.filedesc.Fixtures.pkg;
import static calvevex.filedesc.Fixtures.run;
import static calvevex.filedesc.Fixtures.storedBlock;
import static calvevex.filedesc.Fixtures.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PackageFileTest {
	/**
	 * Gives each test an empty directory, so the fixed names data.cdf, a.idx and out.iff never
	 * clash between tests.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * listsIndexedPackage expects this model to report 6 vertices, 6 indices and 2 children.
	 */
	private static final byte[] MODEL_DATA = model(2, 0.0F);
	private static final byte[] TEXTURE = "TEXTURE DATA".getBytes();

	/**
	 * decompressesZlibAndH7Blocks expects the result of decompression to equal twoBlocks(null,
	 * null), so null stands for a block that is left uncompressed.
	 */
	private static byte[] twoBlocks(byte[] stored0, byte[] stored1) {
		return pkg(new byte[][] { MODEL_DATA, TEXTURE }, new byte[][] { stored0, stored1 }, null,
				new int[] { MODEL, 0, 0 });
	}

	private static byte[] read(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	@Test
	public void listsIndexedPackage() throws IOException {
		// stored offset 64 is a key of the block's index, whose entry starts at the block's offset
		byte[] data = pkg(new byte[][] { MODEL_DATA }, new byte[1][], new int[] { 0, 0, 0, 0, 1, 64 },
				new int[] { MODEL, 64 }, new int[] { 7, MODEL_DATA.length - 8 });
		// Expected offsets are computed from the header size held in byte 4 of the image.
		int headerSize = data[4];
		String out = run("list", write(dir.getRoot(), "a.iff", data).getPath());
		// File 1 follows file 0 directly: with a header of 32 and a model of 100 bytes, file 0 is
		// at 32 with size 92 and file 1 is at 124 with size 8.
		assertEquals(String.format("file 0: id 00000001, type 4c444f4d, part 0 at %d size %d%n", headerSize,
				MODEL_DATA.length - 8)
				+ String.format("file 1: id 00000002, type 00000007, part 0 at %d size 8%n",
						headerSize + MODEL_DATA.length - 8)
				+ String.format("model 0: 6 vertices, 6 indices, 2 children%n"), out);
	}

	/** data.cdf: a ZLIB model block and four stored blocks, for data files of two and three parts. */
	private File cdfIndex(byte[] zlib, byte[] stored) throws IOException {
		write(dir.getRoot(), "data.cdf", zlib, stored, stored, stored, stored);
		int z = zlib.length;
		int s = stored.length;
		// With z = 10 and s = 5, file 0 has parts at 0 (size 10) and at 10 (size 5), and file 1
		// has parts at 15, 20 and 25, each of size 5.
		return write(dir.getRoot(), "a.idx", index("data.cdf", new int[] { 0, z, z, s },
				new int[] { z + s, s, z + 2 * s, s, z + 3 * s, s }));
	}

	private static String threeParts(int offset, int size) {
		return String.format("file 1: id 00000002, type 4c444f4d, part 0 at %d size %d, part 1 at %d size %d, "
				+ "part 2 at %d size %d%n", offset, size, offset + size, size, offset + 2 * size, size);
	}

	@Test
	public void listsIndexFile() throws IOException {
		byte[] zlib = compressed(MODEL_DATA, false);
		byte[] stored = storedBlock(TEXTURE);
		File idx = cdfIndex(zlib, stored);
		String out = run("list", idx.getPath());
		// An index over a compressed data file is still listed after the notice, whereas a
		// compressed package prints only the notice.
		assertTrue(out, out.startsWith(idx.getPath() + " is compressed"));
		// The first part of file 0 is listed with the size of the unpacked model, but the next
		// part starts at zlib.length, the packed size.
		assertTrue(out, out.contains(String.format("file 0: id 00000001, type 4c444f4d, part 0 at 0 size %d, "
				+ "part 1 at %d size %d%n", MODEL_DATA.length, zlib.length, stored.length)
				+ threeParts(zlib.length + stored.length, stored.length)));
	}

	@Test
	public void decompressesZlibAndH7Blocks() throws IOException {
		File packed = write(dir.getRoot(), "a.iff", twoBlocks(compressed(MODEL_DATA, false), compressed(TEXTURE, true)));
		assertEquals(packed.getPath() + " is compressed: run decompress first" + System.lineSeparator(),
				run("list", packed.getPath()));
		File out = new File(dir.getRoot(), "out.iff");
		run("decompress", packed.getPath(), out.getPath());
		assertArrayEquals(twoBlocks(null, null), read(out));
	}

	@Test
	public void rebuildsCdfWithZlibThenStoredBlock() throws IOException {
		byte[] zlib = compressed(MODEL_DATA, false);
		byte[] stored = storedBlock(TEXTURE);
		File idx = cdfIndex(zlib, stored);
		File out = new File(dir.getRoot(), "out.idx");
		run("decompress", idx.getPath(), out.getPath());

		// Decompression rewrites data.cdf in place with the ZLIB block inflated and keeps the old
		// bytes as data.cdf.bak.
		byte[] rebuilt = read(new File(dir.getRoot(), "data.cdf"));
		assertArrayEquals(Fixtures.concat(MODEL_DATA, stored, stored, stored, stored), rebuilt);
		assertEquals(zlib.length + 4 * stored.length, new File(dir.getRoot(), "data.cdf.bak").length());
		String list = run("list", out.getPath());
		// Inflating the first block moves every later part, so file 1 now starts at
		// MODEL_DATA.length + s.
		assertTrue(list, list.contains(threeParts(MODEL_DATA.length + stored.length, stored.length)));
	}

	@Test
	public void reportsBadBlocksAndCdfNames() throws IOException {
		byte[] unknownTag = twoBlocks(compressed(MODEL_DATA, false), null);
		int block0 = unknownTag[4];
		// Block 0 starts where the header ends, and its first four bytes name the compression
		// type.
		System.arraycopy("XXXX".getBytes(), 0, unknownTag, block0, 4);
		File in = write(dir.getRoot(), "tag.iff", unknownTag);
		File out = new File(dir.getRoot(), "out.iff");
		IOException e = assertThrows(IOException.class, () -> run("decompress", in.getPath(), out.getPath()));
		assertEquals("Unknow compress type:XXXX", e.getMessage());

		byte[] badSize = twoBlocks(compressed(MODEL_DATA, false), null);
		// Changing this byte of block 0 leads decompression to reject the whole file as
		// unsupported.
		badSize[block0 + 11]++;
		File in2 = write(dir.getRoot(), "size.iff", badSize);
		e = assertThrows(IOException.class, () -> run("decompress", in2.getPath(), out.getPath()));
		assertEquals("UnSupport IFF File: " + in2.getPath(), e.getMessage());

		// A data-file name that climbs into the parent directory is refused even by list.
		File idx = write(dir.getRoot(), "a.idx", index("../data.cdf", new int[] { 0, 16 }));
		e = assertThrows(IOException.class, () -> run("list", idx.getPath()));
		assertEquals("UnSupport CDF File", e.getMessage());
	}
}
