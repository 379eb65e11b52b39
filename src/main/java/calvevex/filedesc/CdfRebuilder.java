/*
 * Rewrites the separate CDF data file that an index IFF points to. Each ZLIB or H7 part is
 * decompressed into a temporary file, that file is swapped in, and the offset table in the output
 * copy of the index is patched. The caller passes a BaseIffFile already filled by
 * IndexReader.parseIndex, and its blocks and dataFiles are walked in the same file-then-part order
 * that built them. The old CDF is kept beside it with a .bak suffix, and the progress dialog is
 * disposed on every exit.
 */
package calvevex.filedesc;

import java.io.File;
import java.io.IOException;

import calvevex.util.ByteFileReader;
import calvevex.util.FileOperation;
import calvevex.util.H7CompressUtils;
import calvevex.util.ProgressDialog;
import calvevex.util.ZlibUtils;

final class CdfRebuilder {
	private BaseIffFile iffFile;
	private float progress;
	private ProgressDialog progressDialog;

	CdfRebuilder(BaseIffFile iffFile) {
		this.iffFile = iffFile;
	}

	final void rebuild(ByteFileReader in, ByteFileReader out) throws IOException {
		try {
			FileOperation.copyFileData(in, out);

			File cdfFile = iffFile.cdfFile;

			ByteFileReader cdf = new ByteFileReader(cdfFile, "r");

			File tmpFile = new File(new StringBuilder(String.valueOf(cdfFile.getPath())).append(".temp")
					.toString());

			ByteFileReader tmp = new ByteFileReader(tmpFile, "rw");

			int j = 0;

			int n = iffFile.fileNum;

			this.progress = 0.0F;

			int max = iffFile.blocks.length;

			this.progressDialog = new ProgressDialog(null);

			for (int i = 0; i < n; i++)
				for (int k = 0; k < iffFile.dataFiles[i].partNum; k++) {
					// j counts parts across all data files, so it stays aligned with the flat
					// block array. Each new offset is where this part starts in the rebuilt CDF.
					IffBlock block = iffFile.blocks[(j++)];
					block.offset = tmp.getFilePointer();
					iffFile.dataFiles[i].offsets[k] = block.offset;

					// Each part begins with a 16-byte header: a 4-byte tag, the unpacked size, the
					// packed size and a 4-byte field that is read and ignored.
					String tag = cdf.readBytesAsString(4);
					long unpackedSize = cdf.readBytesAsLong(4, true);
					long packedSize = cdf.readBytesAsLong(4, true);
					cdf.readBytesAsLong(4, true);

					// The header must agree with what the index recorded. On a mismatch both files
					// are closed and the original CDF is left untouched.
					if ((block.size == unpackedSize) && (block.storedSize == packedSize)) {
						if ("ZLIB".equals(tag)) {
							// The packed size includes the 16-byte header, so a packedSize of 1040
							// leaves 1024 bytes of compressed payload.
							byte[] data = new byte[(int) (packedSize - 16L)];
							cdf.read(data);
							data = ZlibUtils.decompress(data);
							tmp.write(data);
							block.size = data.length;
						} else if (IffDecompressor.isH7Compressed(tag)) {
							// H7 parts carry an extra 4-byte field after the header, so the
							// payload is packedSize minus 20.
							int size = cdf.readBytesAsInt(4, true);
							byte[] data = new byte[(int) (packedSize - 20L)];
							cdf.read(data);
							data = H7CompressUtils.decompress(data, (int) unpackedSize, size);
							tmp.write(data);
						} else {
							// Other parts are copied verbatim with their header, so the reader
							// steps back over the 16 bytes it just consumed.
							cdf.seek(cdf.getFilePointer() - 16L);
							byte[] data = new byte[(int) block.storedSize];
							cdf.read(data);
							tmp.write(data);
						}
					} else {
						cdf.close();
						tmp.close();
						throw new IOException(
								new StringBuilder("UnSupport IFF File: ").append(iffFile.file.getPath())
										.append(",\n").append(cdfFile.getPath()).toString());
					}

					this.progress = ((float) j / max * 100.0F);
					this.progressDialog.changeValue(this.progress);
				}
			// Cuts off any bytes left past the written data if the .temp file already existed.
			tmp.setLength(tmp.getFilePointer());
			cdf.close();
			tmp.close();
			File bakFile = new File(
					new StringBuilder(String.valueOf(cdfFile.getPath())).append(".bak").toString());
			if (bakFile.exists()) {
				bakFile.delete();
			}
			// The original becomes the backup first, and the temp file is moved in only if that
			// rename succeeds.
			if (cdfFile.renameTo(bakFile)) {
				tmpFile.renameTo(cdfFile);
			} else {
				throw new IOException("Can`t Rename Temp File");
			}

			in.seek(32L);
			// Offset 32 holds the pointer that IndexReader calls p2. It is the field's own
			// position plus its value minus one.
			long p1 = in.getFilePointer() + in.read4BytesAsInt() - 1L;

			j = 0;
			for (int i = 0; i < n; i++) {
				// Pairs start at p1 + 4*fileNum + 8*j; e.g. with 3 files and 5 earlier parts that
				// is p1 + 12 + 40.
				out.seek(p1 + 4 * iffFile.fileNum + (j << 3));
				for (int k = 0; k < iffFile.dataFiles[i].partNum; k++, j++) {
					out.writeIntBigEndin((int) iffFile.dataFiles[i].offsets[k]);
					out.writeIntBigEndin((int) iffFile.dataFiles[i].sizes[k]);
				}
			}
		} finally {
			if (this.progressDialog != null) {
				this.progressDialog.dispose();
			}
			this.progressDialog = null;
		}
	}
}
