/*
 * Runs the tool's commands through Fixtures.run on packages built in a temporary folder, then
 * checks the results through exported OBJ text or raw file bytes. The tests cover OBJ grouping,
 * full and positions-only 2KM import, the float and byte vertex and uv layouts, model copying,
 * rejection of mismatched inputs, the OBJ-to-2KM round trip, and the line number in a number
 * error. Fixtures' models place vertex i at (base + i, i + 0.5, -i) with uv shorts 0 and 16384.
 */
package calvevex.filedesc;

import static calvevex.filedesc.Fixtures.model;
import static calvevex.filedesc.Fixtures.modelPackage;
import static calvevex.filedesc.Fixtures.run;
import static calvevex.filedesc.Fixtures.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.j3d.loaders.ParsingErrorException;

public class ModelJobsTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private String exportObj(File pkg) throws IOException {
		// Every export writes the same out.obj, so each call overwrites the last.
		File obj = new File(dir.getRoot(), "out.obj");
		run("export-obj", pkg.getPath(), obj.getPath());
		return Files.readString(obj.toPath());
	}

	private static String uvLines(String obj) {
		return obj.lines().filter(line -> line.startsWith("vt")).collect(Collectors.joining("\n"));
	}

	/** An export-2km of a one-child model whose first point is moved to (9.5, -3, 7.25), uv (0.75, 0.25). */
	private File edited2km(File pkg) throws IOException {
		File km = new File(dir.getRoot(), "a.2km");
		run("export-2km", pkg.getPath(), km.getPath());
		ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(km.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// In the layout ObjModelReader writes, 24 is past the 4-byte magic, the count, the
		// constant, the 8-byte name and the point count, which puts it on the first point's x, y,
		// z, u, v.
		data.position(24);
		data.putFloat(9.5F).putFloat(-3.0F).putFloat(7.25F).putFloat(0.75F).putFloat(0.25F);
		return write(dir.getRoot(), "edited.2km", data.array());
	}

	@Test
	public void exportsEachChildAsObjGroup() throws IOException {
		String obj = exportObj(modelPackage(dir.getRoot(), "a.iff", model(2, 0.0F), model(1, 100.0F)));
		// Vertex 2 of the first model is (2.0, 2.5, -2.0), and every uv exports as u 0 and v 1 -
		// 16384/32767.
		assertTrue(obj, obj.contains("v 2.0 2.5 -2.0\nvt 0.0 0.49998474\nvt 0.0 0.49998474\nvt 0.0 0.49998474\n"
				+ "g m0_0_m\nf 1/1 2/2 3/3\ng default\nv 3.0 3.5 -3.0\n"));
		assertTrue(obj, obj.contains("g m0_1_m\nf 4/4 5/5 6/6\n"));
		// the second model's faces follow the first model's six points
		assertTrue(obj, obj.endsWith("g m1_0_m\nf 7/7 8/8 9/9\n"));
	}

	@Test
	public void importsEdited2km() throws IOException {
		File pkg = modelPackage(dir.getRoot(), "a.iff", model(1, 0.0F));
		File km = edited2km(pkg);
		run("import-2km", pkg.getPath(), km.getPath());
		String obj = exportObj(pkg);
		// Only the first point moves; the second keeps its fixture value (1.0, 1.5, -1.0).
		assertTrue(obj, obj.contains("v 9.5 -3.0 7.25\nv 1.0 1.5 -1.0\n"));
		// The edited uv comes back quantized: 0.75 as 24575/32767 ≈ 0.7499924, and v 0.25 as 1 -
		// 24575/32767 ≈ 0.25000763.
		assertTrue(obj, obj.contains("vt 0.7499924 0.25000763\nvt 0.0 0.49998474\n"));
	}

	@Test
	public void importsPositionsOnly() throws IOException {
		File pkg = modelPackage(dir.getRoot(), "a.iff", model(1, 0.0F));
		String before = exportObj(pkg);
		run("import-2km", pkg.getPath(), edited2km(pkg).getPath(), "positions");
		String obj = exportObj(pkg);
		assertTrue(obj, obj.contains("v 9.5 -3.0 7.25\n"));
		// In positions mode the uv lines must match the export taken before the import.
		assertEquals(uvLines(before), uvLines(obj));
	}

	@Test
	public void importsIntoByteAndFloatUvLayouts() throws IOException {
		// a 40-byte uv record holds v as a float, flipped on export: an unchanged 2KM keeps it
		File pkg = modelPackage(dir.getRoot(), "a.iff", model(1, 0.0F, 40));
		String before = exportObj(pkg);
		File km = new File(dir.getRoot(), "a.2km");
		run("export-2km", pkg.getPath(), km.getPath());
		run("import-2km", pkg.getPath(), km.getPath());
		// A float uv layout survives an unchanged export-2km and import-2km with no drift.
		assertEquals(before, exportObj(pkg));

		// a 4-byte vertex record takes three bytes scaled by 127 and keeps its fourth
		byte[] model = model(1, 0.0F);
		// Byte 20 of the model record is vertexStride, so this model has 4-byte vertex records.
		model[20] = 4;
		File bytes = modelPackage(dir.getRoot(), "b.iff", model);
		byte[] expected = Files.readAllBytes(bytes.toPath());
		File obj = write(dir.getRoot(), "b.obj",
				"v 0.5 0.25 -0.5\nv -1 1 0\nv 0.5 0.5 0.5\nvt 0 0\nvt 0 0\nvt 0 0\ng m0_0_m\n".getBytes());
		run("obj-to-2km", obj.getPath(), km.getPath());
		run("import-2km", bytes.getPath(), km.getPath(), "positions");
		// expected[4] is the low byte of the package header size (100 here, for one block and two
		// data files), and the model's vertex data starts 80 bytes into the block, after the
		// 52-byte record and one 28-byte child.
		int vertices = expected[4] + 80;
		// Values are scaled by 127 and truncated toward zero: 0.5 becomes 63, 0.25 becomes 31 and
		// -0.5 becomes -63. The fourth bytes keep the old float bytes, 0 and 0x3F, and the third
		// record's fourth byte is left as it was.
		System.arraycopy(new byte[] { 63, 31, -63, 0, -127, 127, 0, 0x3F, 63, 63, 63 }, 0, expected, vertices, 11);
		assertArrayEquals(expected, Files.readAllBytes(bytes.toPath()));
	}

	@Test
	public void copiesModelAndClearsSpareChildren() throws IOException {
		File target = modelPackage(dir.getRoot(), "a.iff", model(2, 0.0F));
		File source = modelPackage(dir.getRoot(), "b.iff", model(1, 100.0F));
		run("copy-model", target.getPath(), "0", source.getPath(), "0");
		String obj = exportObj(target);
		// The target's first child now holds the source's points at x = 100, 101, 102.
		assertTrue(obj, obj.contains("g default\nv 100.0 0.5 0.0\nv 101.0 1.5 -1.0\nv 102.0 2.5 -2.0\nvt"));
		// The target's spare second child keeps its group but has no faces left.
		assertTrue(obj, obj.endsWith("g m0_0_m\nf 1/1 2/2 3/3\ng default\ng m0_1_m\n"));
	}

	@Test
	public void rejectsMismatchedModels() throws IOException {
		File big = modelPackage(dir.getRoot(), "a.iff", model(2, 0.0F));
		File small = modelPackage(dir.getRoot(), "b.iff", model(1, 0.0F));
		File notKm = write(dir.getRoot(), "x.2km", "XYZ\0".getBytes());
		IOException e = assertThrows(IOException.class, () -> run("import-2km", big.getPath(), notKm.getPath()));
		assertEquals("This is not a Valid N2KM File", e.getMessage());

		File km = new File(dir.getRoot(), "a.2km");
		// Even a 2KM exported from this same two-child package is refused, and the message carries
		// both counts.
		run("export-2km", big.getPath(), km.getPath());
		e = assertThrows(IOException.class, () -> run("import-2km", big.getPath(), km.getPath()));
		assertEquals("Model Part is Not Matching\nResource: 3\nImport: 6", e.getMessage());

		// Copying a two-child model into a one-child package is refused.
		e = assertThrows(IOException.class, () -> run("copy-model", small.getPath(), "0", big.getPath(), "0"));
		assertTrue(e.getMessage(), e.getMessage().startsWith("Model Not Match:"));
	}

	/**
	 * The timeout makes a read that never reaches the end of a file without a final line end fail
	 * instead of hanging.
	 */
	@Test(timeout = 20000)
	public void objEditMovesPointsThrough2km() throws IOException {
		File pkg = modelPackage(dir.getRoot(), "a.iff", model(2, 0.0F));
		// "v 4.0 4.5 -4.0" is point 4, the second point of the second child.
		String edited = exportObj(pkg).replace("v 4.0 4.5 -4.0", "v 7.5 8.5 9.5");
		// This guards against the replace finding nothing, which would make the round trip
		// trivially equal.
		assertNotEquals(exportObj(pkg), edited);
		// the last line has no line end
		File obj = write(dir.getRoot(), "edited.obj", edited.strip().getBytes());
		File km = new File(dir.getRoot(), "edited.2km");
		run("obj-to-2km", obj.getPath(), km.getPath());
		byte[] kmData = Files.readAllBytes(km.toPath());
		// the second child's faces count from its own first point
		assertArrayEquals(new byte[] { 0, 0, 1, 0, 2, 0 }, Arrays.copyOfRange(kmData, kmData.length - 6, kmData.length));
		run("import-2km", pkg.getPath(), km.getPath());
		// The round trip through obj-to-2km and import-2km must reproduce the edited text exactly,
		// including its final line end.
		assertEquals(edited, exportObj(pkg));
	}

	@Test
	public void objNumberErrorNamesItsLine() throws IOException {
		File obj = write(dir.getRoot(), "bad.obj", "v 1 2 3\nv 1 2.3.4 5\n".getBytes());
		ParsingErrorException e = assertThrows(ParsingErrorException.class,
				() -> run("obj-to-2km", obj.getPath(), new File(dir.getRoot(), "bad.2km").getPath()));
		assertTrue(e.getMessage(), e.getMessage().startsWith("Bad number on line 2"));
	}
}
