/*
 * Runs in two phases. First, one pass over the tokens gathers v and vt values into pending lists,
 * turns them into a part's interleaved points at each matching group line, and adds f indices to
 * the current group's list. Then it writes the 2KM file little-endian through the *BigEndin
 * writers: a header, then each part's name, point count, point floats, triangle count and 16-bit
 * indices.
 */
package calvevex.filedesc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import calvevex.util.ByteFileReader;

/**
 * Reads OBJ text as ObjModelWriter writes it and writes it as a 2KM file: each group mP_C_m
 * becomes the part "P-C", with the v and vt lines read since the named group before it and the
 * f lines under it.
 */
final class ObjModelReader {
	private static final Pattern GROUP_NAME = Pattern.compile("m(\\d+)_(\\d+)_m");

	final void readObjModel(File objFile, File outputFile) throws IOException {
		List<String> names = new ArrayList<String>();
		List<List<Float>> points = new ArrayList<List<Float>>();
		List<List<Integer>> faces = new ArrayList<List<Integer>>();
		List<Float> positions = new ArrayList<Float>();
		List<Float> uvs = new ArrayList<Float>();
		List<Integer> groupFaces = new ArrayList<Integer>();
		// f lines count the v lines of the whole file; a 2KM part's faces count its own points
		int pointsRead = 0;
		// groupBase is the number of points in all parts before the current one, which turns
		// whole-file f numbers into per-part indices.
		int groupBase = 0;
		BufferedReader text = new BufferedReader(new FileReader(objFile));
		try {
			ObjStreamTokenizer st = new ObjStreamTokenizer(text);
			for (st.skipToken(); st.ttype != StreamTokenizer.TT_EOF; st.skipToken()) {
				String word = st.ttype == StreamTokenizer.TT_WORD ? st.sval : "";
				if (word.equals("v") || word.equals("vt")) {
					List<Float> values = word.equals("v") ? positions : uvs;
					for (int i = values == positions ? 3 : 2; i > 0; i--) {
						st.readNumber();
						values.add(Float.valueOf((float) st.nval));
					}
				} else if (word.equals("g")) {
					st.skipToken();
					// String.valueOf keeps a null sval from throwing. A group that does not match,
					// such as "g default", changes nothing, so its pending points carry into the
					// next named group.
					Matcher m = GROUP_NAME.matcher(String.valueOf(st.sval));
					if (m.matches()) {
						List<Float> partPoints = new ArrayList<Float>();
						// Each point is x, y, z, u, v, with the i-th vt paired to the i-th v by
						// position. If there are fewer vt than v, subList throws
						// IndexOutOfBoundsException.
						for (int i = 0; i < positions.size() / 3; i++) {
							partPoints.addAll(positions.subList(i * 3, i * 3 + 3));
							partPoints.addAll(uvs.subList(i << 1, (i << 1) + 2));
						}
						// groupBase is taken before pointsRead advances because these points
						// belong to the group just named.
						groupBase = pointsRead;
						pointsRead += positions.size() / 3;
						names.add(m.group(1) + "-" + m.group(2));
						points.add(partPoints);
						// Faces read before the first matching group go into the initial list,
						// which is never added to faces, so they are dropped.
						groupFaces = new ArrayList<Integer>();
						faces.add(groupFaces);
						positions.clear();
						uvs.clear();
					}
				} else if (word.equals("f")) {
					for (int i = 0; i < 3; i++) {
						st.readNumber();
						// Each corner reads the vertex number, skips the slash, and reads and
						// discards the uv number. With a 3-point group before this one, "f 4/4 5/5
						// 6/6" stores 0, 1, 2.
						groupFaces.add(Integer.valueOf((int) st.nval - 1 - groupBase));
						st.skipToken();
						st.readNumber();
					}
				}
				st.skipLine();
			}
		} finally {
			text.close();
		}

		ByteFileReader writer = new ByteFileReader(outputFile, "rw");
		// The header is "2KM" and a zero byte, the part count, then the constant 20.
		writer.write("2KM".getBytes());
		writer.write(0);
		writer.writeIntBigEndin(names.size());
		writer.writeIntBigEndin(20);
		for (int i = 0; i < names.size(); i++) {
			// Names are padded with zero bytes or cut to exactly 8 bytes.
			writer.write(Arrays.copyOf(names.get(i).getBytes(), 8));
			// Five floats make one point, so the point count is the float count over 5.
			writer.writeIntBigEndin(points.get(i).size() / 5);
			for (Float value : points.get(i)) {
				writer.writeFloatBigEndin(value.floatValue());
			}
			writer.writeIntBigEndin(faces.get(i).size() / 3);
			for (Integer index : faces.get(i)) {
				// Indices are written as 16 bits, so values above 65535 keep only their low bits.
				writer.writeShortBigEndin(index.intValue());
			}
		}
		// Truncating to the write position drops any old bytes left when an existing longer file
		// is overwritten.
		writer.setLength(writer.getFilePointer());
		writer.close();
	}
}
