/*
 * After the base constructor parses the header, allocates one model slot per data file. For plain
 * uncompressed packages it reopens the file and reads a model record for each data file of
 * MODEL_TYPE at that file's first part offset. Index and compressed files keep every slot null.
 */
package calvevex.filedesc;

import java.io.File;
import java.io.IOException;

import calvevex.util.ByteFileReader;

/** A package file with its models: one slot a data file, null where the data file is no model. */
class N2kPackageFile extends BaseIffFile {
	/** The data-file type of a model: the bytes "MODL". */
	static final long MODEL_TYPE = 0x4C444F4DL;

	N2k3DModelPart[] modelParts;

	N2kPackageFile(File file) throws IOException {
		super(file);
		this.modelParts = new N2k3DModelPart[this.fileNum];
		if (this.isIndex || this.isCompressed) {
			return;
		}
		ByteFileReader in = new ByteFileReader(file, "r");
		try {
			for (int i = 0; i < this.fileNum; i++) {
				if (this.dataFiles[i].type == MODEL_TYPE) {
					// Only the first part offset is used, narrowed to int.
					this.modelParts[i] = readModel(in, (int) this.dataFiles[i].offsets[0]);
				}
			}
		} finally {
			in.close();
		}
	}

	/**
	 * The record is 13 little-endian ints (52 bytes). The three data offsets and the child offset
	 * are relative to the record and are made absolute by adding base, and the ints at +32 and +44
	 * are skipped.
	 */
	private static N2k3DModelPart readModel(ByteFileReader in, int base) throws IOException {
		in.seek(base);
		N2k3DModelPart part = new N2k3DModelPart();
		part.modelType = in.read4BytesAsInt();
		part.childCount = in.read4BytesAsInt();
		part.childOffset = base + in.read4BytesAsInt();
		part.childStride = in.read4BytesAsInt();
		part.vertexCount = in.read4BytesAsInt();
		part.vertexStride = in.read4BytesAsInt();
		part.vertexDataOffset = base + in.read4BytesAsInt();
		part.uvStride = in.read4BytesAsInt();
		in.skipBytes(4);
		part.uvDataOffset = base + in.read4BytesAsInt();
		part.faceCount = in.read4BytesAsInt();
		in.skipBytes(4);
		part.faceDataOffset = base + in.read4BytesAsInt();
		part.childParts = new N2k3DChildModelPart[part.childCount];
		for (int i = 0; i < part.childCount; i++) {
			N2k3DChildModelPart child = new N2k3DChildModelPart();
			// Each child is reached by seeking, so childStride may be larger than the 24 bytes
			// read: child 1 of a record at base with child offset 52 and stride 28 starts at base
			// + 80, and reading begins 4 bytes in.
			in.seek(part.childOffset + (long) i * part.childStride + 4L);
			child.faceStart = in.read4BytesAsInt();
			child.faceCount = in.read4BytesAsInt();
			child.valueAt12 = in.read4BytesAsInt();
			in.skipBytes(4);
			child.vertexStart = in.read4BytesAsInt();
			child.vertexCount = in.read4BytesAsInt();
			part.childParts[i] = child;
		}
		return part;
	}

	final N2k3DModelPart[] getModels() {
		return this.modelParts;
	}
}
