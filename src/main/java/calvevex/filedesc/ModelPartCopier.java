/*
 * Copies one model's geometry from a source IFF into a model slot of the target file in place. It
 * writes per-child face and vertex ranges, the vertex buffer, an optional UV buffer and the face
 * list at 2 bytes per entry. The source must have no more vertices or faces than the target and
 * the same vertex and UV strides, so its data fits the target's regions. Both files are closed on
 * success and on failure.
 */
package calvevex.filedesc;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import calvevex.util.ByteFileReader;

final class ModelPartCopier {
	private File targetFile;

	protected ModelPartCopier(BaseIffFile iffFile) {
		this.targetFile = iffFile.file;
	}

	public final boolean copyModelPart(BaseIffFile fromIff, N2kPackageFile fromPackage, int modelNum,
			N2k3DModelPart toModel) throws IOException {
		ByteFileReader from = null;
		ByteFileReader to = null;
		try {
			N2k3DModelPart fromModel = fromPackage.getModels()[modelNum];

			int srcMeshNum = fromModel.childCount;
			int targetMeshNum = toModel.childCount;

			int totalVertexNum = fromModel.vertexCount;

			int targetTotalVertexNum = toModel.vertexCount;

			int totalFaceNum = fromModel.faceCount;

			int targetTotalFaceNum = toModel.faceCount;

			int stride = fromModel.vertexStride;
			int uvStride = fromModel.uvStride;

			int targetStride = toModel.vertexStride;
			int targetUvStride = toModel.uvStride;

			// Any mismatch throws before either file is opened.
			if (totalVertexNum > targetTotalVertexNum || totalFaceNum > targetTotalFaceNum
					|| uvStride != targetUvStride || stride != targetStride) {
				throw new IOException(String.format(
						"Model Not Match:\nsource:\nvertex: %d, %d, %d; faceData: %d\nimport:\nvertex: %d, %d, %d; faceData: %d\n",
						new Object[] { Integer.valueOf(targetTotalVertexNum),
								Integer.valueOf(targetStride),
								Integer.valueOf(targetUvStride),
								Integer.valueOf(targetTotalFaceNum), Integer.valueOf(totalVertexNum),
								Integer.valueOf(stride), Integer.valueOf(uvStride),
								Integer.valueOf(totalFaceNum) }));
			}

			from = new ByteFileReader(fromIff.file, "r");
			to = new ByteFileReader(this.targetFile, "rw");
			// Child records follow one another from childOffset, each targetStep bytes long.
			to.seek(toModel.childOffset);

			int minChildModelNum = Math.min(srcMeshNum, targetMeshNum);
			int targetStep = toModel.childStride;

			for (int i = 0; i < minChildModelNum; i++) {
				N2k3DChildModelPart child = fromModel.childParts[i];
				// In each record the first 4 bytes and the 4 at offset 16 are left as they are.
				// The record's first 28 bytes are covered, and the final skip moves on to the next
				// record.
				to.skipBytes(4);
				to.writeIntBigEndin(child.faceStart);
				to.writeIntBigEndin(child.faceCount);
				to.writeIntBigEndin(child.valueAt12);
				to.skipBytes(4);
				to.writeIntBigEndin(child.vertexStart);
				to.writeIntBigEndin(child.vertexCount);
				to.skipBytes(targetStep - 28);
			}

			// clear the entries of target children that have no source counterpart
			for (int i = 0, m = targetMeshNum - minChildModelNum; i < m; i++) {
				to.skipBytes(4);
				to.writeIntBigEndin(0);
				to.writeIntBigEndin(0);
				to.writeIntBigEndin(0);
				to.skipBytes(4);
				to.writeIntBigEndin(0);
				to.writeIntBigEndin(0);
				to.skipBytes(targetStep - 28);
			}

			from.seek(fromModel.vertexDataOffset);
			// The buffer holds totalVertexNum * stride bytes; e.g. 1000 vertices at stride 32 copy
			// 32000 bytes. Target bytes past that keep their old contents.
			ByteBuffer vertexBuffer = ByteBuffer.allocate(totalVertexNum * stride);
			from.read(vertexBuffer.array());
			vertexBuffer.rewind();
			to.seek(toModel.vertexDataOffset);
			to.write(vertexBuffer.array());

			// With a UV stride of zero, no UV data is copied.
			if (uvStride > 0) {
				from.seek(fromModel.uvDataOffset);
				int uvDataSize = totalVertexNum * uvStride;
				ByteBuffer uvBuffer = ByteBuffer.allocate(uvDataSize);
				from.read(uvBuffer.array());
				uvBuffer.rewind();
				to.seek(toModel.uvDataOffset);
				to.write(uvBuffer.array());
			}

			// delta is the number of face entries the target has beyond the source.
			int delta = toModel.faceCount - totalFaceNum;

			from.seek(fromModel.faceDataOffset);
			to.seek(toModel.faceDataOffset);
			ByteBuffer faceIndexBuffer = ByteBuffer.allocate(totalFaceNum << 1);
			from.read(faceIndexBuffer.array());
			faceIndexBuffer.rewind();
			to.write(faceIndexBuffer.array());
			byte[] padding = new byte[2];
			// Those entries are zeroed at two bytes each; e.g. 120 target and 100 source entries
			// write 40 zero bytes.
			if (delta > 0) {
				for (int i = 0; i < delta; i++) {
					to.write(padding);
				}
			}
		} catch (Throwable t) {
			// Both readers are closed before the error is rethrown unchanged.
			if (from != null) {
				from.close();
			}
			if (to != null) {
				to.close();
			}
			throw t;
		}
		from.close();
		to.close();
		return true;
	}
}
