/*
 * Reads an index-style IFF whose part data lives in a separate CDF file named inside the index. It
 * fills the shared BaseIffFile with data files, their part offsets and sizes, and one block per
 * part in file-then-part order. Three relative pointers locate the part-count records, the table
 * of 8-byte offset/size pairs and the CDF name. Each part's 16-byte header in the CDF is then read
 * to mark compressed blocks and replace stored sizes with unpacked ones, which CdfRebuilder relies
 * on.
 */
package calvevex.filedesc;

import java.io.File;
import java.io.IOException;

import calvevex.util.ByteFileReader;

final class IndexReader {
	private BaseIffFile iffFile;

	IndexReader(BaseIffFile iffFile) {
		this.iffFile = iffFile;
	}

	/**
	 * Canonical paths resolve ".." and links before the prefix test. The appended separator keeps
	 * a sibling such as dir2 from matching dir.
	 */
	private static boolean isInsideDir(File dir, File f) throws IOException {
		String base = dir.getCanonicalPath();
		String target = f.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}

	final BaseIffFile parseIndex(ByteFileReader in) throws IOException {
		this.iffFile.isIndex = true;
		this.iffFile.headerSize = in.read4BytesAsInt();
		this.iffFile.fileSize = in.readBytesAsLong(8, true);
		this.iffFile.fileBlockNum = in.read4BytesAsInt();
		in.skipBytes(4);
		this.iffFile.fileNum = in.read4BytesAsInt();
		// Each pointer is the field's own position plus its value minus one; e.g. a field at 28
		// holding 9 points to 36.
		long p1 = in.getFilePointer() + in.read4Bytes() - 1L;
		long p2 = in.getFilePointer() + in.read4BytesAsInt() - 1L;
		long p3 = in.getFilePointer() + in.read4BytesAsInt() - 1L;

		// the CDF file name is stored as a UTF-16 string; only the low bytes are kept
		in.seek(p3);
		// The name runs from p3 to fileSize at two bytes per character, minus one character; e.g.
		// 22 bytes give 10 characters.
		byte[] s = new byte[(int) (this.iffFile.fileSize - p3) / 2 - 1];
		for (int i = 0; i < s.length; i++) {
			s[i] = in.readByte();
			in.skipBytes(1);
		}
		String fileName = new String(s);
		String path = this.iffFile.file.getPath();
		// The name replaces the index's own file name in its path, so the CDF is looked up in the
		// same directory.
		path = new StringBuilder(String.valueOf(path.replace(this.iffFile.file.getName(), "")))
				.append(fileName).toString();

		File cdfCandidate = new File(path);
		File baseDir = this.iffFile.file.getAbsoluteFile().getParentFile();
		// A name that resolves outside the index's directory is rejected before the CDF is opened.
		if (baseDir != null && !isInsideDir(baseDir, cdfCandidate)) {
			throw new IOException("UnSupport CDF File");
		}
		this.iffFile.cdfFile = cdfCandidate;

		ByteFileReader cdf = new ByteFileReader(this.iffFile.cdfFile, "r");

		int n = this.iffFile.fileNum;
		// The records follow fileNum 4-byte entries at p1. The per-part values after each count
		// are skipped.
		in.seek(p1 + (n << 2));
		this.iffFile.dataFiles = new IffDataFile[n];
		int partTotal = 0;
		for (int i = 0; i < n; i++) {
			this.iffFile.dataFiles[i] = new IffDataFile();
			this.iffFile.dataFiles[i].id = in.read4Bytes();
			this.iffFile.dataFiles[i].type = in.read4Bytes();
			this.iffFile.dataFiles[i].partNum = in.read4BytesAsInt();
			this.iffFile.dataFiles[i].offsets = new long[this.iffFile.dataFiles[i].partNum];
			this.iffFile.dataFiles[i].sizes = new long[this.iffFile.dataFiles[i].partNum];
			in.skipBytes(4 * this.iffFile.dataFiles[i].partNum);
			partTotal += this.iffFile.dataFiles[i].partNum;
		}

		this.iffFile.blocks = new IffBlock[partTotal];
		int j = 0;
		for (int i = 0; i < this.iffFile.fileNum; i++) {
			// Pairs start at p2 + 4*fileNum + 8*j, j being the parts already read.
			in.seek(p2 + 4 * this.iffFile.fileNum
					+ (j << 3));
			for (int k = 0; k < this.iffFile.dataFiles[i].partNum; k++) {
				IffBlock block = new IffBlock();
				this.iffFile.dataFiles[i].offsets[k] = in.read4Bytes();
				this.iffFile.dataFiles[i].sizes[k] = in.read4Bytes();
				block.offset = this.iffFile.dataFiles[i].offsets[k];
				block.storedSize = this.iffFile.dataFiles[i].sizes[k];
				this.iffFile.blocks[(j++)] = block;
				// Parts of one data file must not go back in offset order; equal offsets pass.
				if (k > 0) {
					if (this.iffFile.dataFiles[i].offsets[k] < this.iffFile.dataFiles[i].offsets[(k - 1)]) {
						throw new IOException("UnSupport CDF File");
					}
				}
			}

		}

		j = 0;
		for (int i = 0; i < this.iffFile.fileNum; i++) {
			for (int k = 0; k < this.iffFile.dataFiles[i].partNum; k++) {
				cdf.seek(this.iffFile.dataFiles[i].offsets[k]);
				String tag = cdf.readBytesAsString(4);
				long size = cdf.readBytesAsLong(4, true);
				cdf.readBytesAsLong(4, true);
				cdf.readBytesAsLong(4, true);
				IffBlock block = this.iffFile.blocks[(j++)];
				if ("ZLIB".equals(tag)) {
					block.compressed = true;
					block.size = size;
					this.iffFile.dataFiles[i].sizes[k] = block.size;
					this.iffFile.isCompressed = true;
				} else if (IffDecompressor.isH7Compressed(tag)) {
					block.compressed = true;
					block.size = size;
					this.iffFile.dataFiles[i].sizes[k] = block.size;

					// blocks[j - 1] is the current block, because j was already advanced. If its
					// sizes differ and it is not the first block, it is moved to where the
					// previous block's unpacked data ends.
					if (this.iffFile.blocks[j - 1].storedSize != this.iffFile.blocks[j - 1].size) {
						if (j - 1 > 0) {
							block.offset = (this.iffFile.blocks[(j - 2)].offset + this.iffFile.blocks[(j - 2)].size);
							this.iffFile.dataFiles[i].offsets[k] = block.offset;
						}
						this.iffFile.isCompressed = true;
					}
				} else {
					// Parts with any other tag use their stored size, and their dataFiles size
					// keeps the table value.
					block.size = this.iffFile.blocks[(j - 1)].storedSize;
				}
			}
		}

		cdf.close();

		return this.iffFile;
	}
}
