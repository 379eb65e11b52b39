/*
 * Opens a package or index file by its 4-byte magic and passes the open reader and this object to
 * a header parser for packages or an index reader for index files. The reader is closed even when
 * parsing fails. The three model readers take an N2k3DModelPart whose offsets are already
 * absolute, along with a reader the caller keeps open, and pull little-endian data from those
 * offsets. getChildModelVertets returns a position buffer and a uv buffer for each child,
 * resolve3DModelFaceData returns one index buffer per child, and resolveIg3DModelFaceData returns
 * the whole part's index range as boxed integers.
 */
package calvevex.filedesc;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import calvevex.filedesc.util3d.DX3Dmath;
import calvevex.util.ByteFileReader;

/** An opened package or index file: its header, blocks and data files, and its model readers. */
class BaseIffFile {
	static final String PACKAGE_MAGIC = "IFFP";
	static final String INDEX_MAGIC = "IFFI";

	File file;
	boolean isIndex;
	int headerSize;
	long fileSize;
	int fileBlockNum;
	int fileNum;
	File cdfFile;
	IffDataFile[] dataFiles;
	IffBlock[] blocks;
	boolean isCompressed;
	int indexedBlock = -1;

	BaseIffFile(File file) throws IOException {
		this.file = file;
		ByteFileReader in = new ByteFileReader(file, "r");
		try {
			String magic = in.readBytesAsString(4);
			if (PACKAGE_MAGIC.equals(magic)) {
				new IffHeaderParser(this).parseHeader(in);
			} else if (INDEX_MAGIC.equals(magic)) {
				new IndexReader(this).parseIndex(in);
			} else {
				// Any other magic is rejected here; a file shorter than four bytes has already
				// failed in readFully with an EOFException.
				throw new IOException("UnSupport IFF File: " + file.getPath());
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Reads exactly size bytes at offset into a fresh array, so the absolute getters below index
	 * from the start of this region; it throws EOFException if the file ends first.
	 */
	private static ByteBuffer readData(ByteFileReader reader, long offset, int size) throws IOException {
		byte[] data = new byte[size];
		reader.seek(offset);
		reader.readFully(data);
		return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static int[] readIndices(ByteFileReader reader, long offset, int count) throws IOException {
		// Each index is two bytes, so count indices take count << 1 bytes, and getChar reads them
		// unsigned: 0xFFFF gives 65535, not -1.
		ByteBuffer data = readData(reader, offset, count << 1);
		int[] indices = new int[count];
		for (int i = 0; i < count; i++) {
			indices[i] = data.getChar(i << 1);
		}
		return indices;
	}

	private static void putShortUv(FloatBuffer uvs, ByteBuffer data, int offset) {
		// u is the unsigned short over 32767, and v is flipped; a stored v of 16384 gives 1 -
		// 16384/32767 ≈ 0.49998474.
		uvs.put(data.getChar(offset) / 32767.0F).put(1.0F - data.getChar(offset + 2) / 32767.0F);
	}

	/** Two FloatBuffers a child: its positions (x, y, z), then their uv. */
	final List getChildModelVertets(N2k3DModelPart part, ByteFileReader reader) throws IOException {
		List buffers = new ArrayList();
		int stride = part.vertexStride;
		for (N2k3DChildModelPart child : part.childParts) {
			int n = child.vertexCount;
			// A child's vertices start vertexStart records into the vertex data; the long cast
			// keeps vertexStart * stride from overflowing int.
			ByteBuffer vertices = readData(reader, part.vertexDataOffset + (long) child.vertexStart * stride, n * stride);
			// Type 1 models keep uv inside the vertex record, so the same buffer serves both;
			// other types read a parallel uv stream with its own stride.
			ByteBuffer uvData = part.modelType == 1 ? vertices
					: readData(reader, part.uvDataOffset + (long) child.vertexStart * part.uvStride, n * part.uvStride);
			FloatBuffer positions = FloatBuffer.allocate(n * 3);
			FloatBuffer uvs = FloatBuffer.allocate(n << 1);
			for (int i = 0; i < n; i++) {
				int p = i * stride;
				// Non-type-1 8-byte records hold three signed shorts scaled by 1/467.67, and y is
				// made non-negative: a stored y of -935 becomes about 1.999.
				if (part.modelType != 1 && stride == 8) {
					positions.put(vertices.getShort(p) / 467.67F);
					positions.put(Math.abs((float) vertices.getShort(p + 2)) / 467.67F);
					positions.put(vertices.getShort(p + 4) / 467.67F);
				} else {
					positions.put(vertices.getFloat(p)).put(vertices.getFloat(p + 4)).put(vertices.getFloat(p + 8));
				}
				if (part.modelType == 1) {
					// Type 1 uv sits at +36: two half-precision values in a 52-byte record, or two
					// unsigned shorts in a 48-byte record.
					if (stride == 52) {
						float[] uv = DX3Dmath.D3DXFloat16To32Array(new short[] { vertices.getShort(p + 36), vertices.getShort(p + 38) });
						uvs.put(uv[0]).put(1.0F - uv[1]);
					} else if (stride == 48) {
						putShortUv(uvs, vertices, p + 36);
					}
				} else {
					int q = i * part.uvStride;
					// The uv stride picks the layout: 40 holds floats at +24 with v flipped, 36
					// holds shorts at +24, 24 holds shorts at +0, and any other stride throws and
					// ends the whole read.
					if (part.uvStride == 40) {
						uvs.put(uvData.getFloat(q + 24)).put(1.0F - uvData.getFloat(q + 28));
					} else if (part.uvStride == 36) {
						putShortUv(uvs, uvData, q + 24);
					} else if (part.uvStride == 24) {
						putShortUv(uvs, uvData, q);
					} else {
						throw new IOException("UnSupport 3D Model Type");
					}
				}
			}
			// Rewinding puts each buffer's position back at 0 so callers read from the first
			// value.
			positions.rewind();
			uvs.rewind();
			// The list alternates positions and uvs, so child k's buffers sit at 2k and 2k + 1.
			buffers.add(positions);
			buffers.add(uvs);
		}
		return buffers;
	}

	/** One IntBuffer a child: its indices as stored. */
	final List resolve3DModelFaceData(N2k3DModelPart part, ByteFileReader reader, boolean flag) throws IOException {
		List faces = new ArrayList();
		for (N2k3DChildModelPart child : part.childParts) {
			// faceStart counts indices, so shifting it by 1 turns it into a byte offset within the
			// face data.
			faces.add(IntBuffer.wrap(readIndices(reader, part.faceDataOffset + ((long) child.faceStart << 1), child.faceCount)));
		}
		return faces;
	}

	/** The part's indices. */
	final List resolveIg3DModelFaceData(N2k3DModelPart part, ByteFileReader reader) throws IOException {
		List faces = new ArrayList();
		// This reads faceCount indices from the part's start and ignores the children's ranges.
		for (int index : readIndices(reader, part.faceDataOffset, part.faceCount)) {
			faces.add(Integer.valueOf(index));
		}
		return faces;
	}
}
