package calvevex.filedesc;

import java.io.IOException;

import calvevex.util.ByteFileReader;
import calvevex.util.H7CompressUtils;
import calvevex.util.ZlibUtils;

final class IffDecompressor {
	private BaseIffFile iffFile;

	IffDecompressor(BaseIffFile iffFile) {
		this.iffFile = iffFile;
	}

	// checks the 4-byte tag of an H7-compressed block
	static boolean isH7Compressed(String s) {
		char[] arr = s.toCharArray();
		if ((arr.length >= 4) && (arr[0] == '\u000e') && (arr[1] == 'H') && (arr[2] == '7') && (arr[3] == '\u00c3'))
			return true;
		return false;
	}

	final void decompressBlocks(ByteFileReader in, ByteFileReader out) throws IOException {
		int blockNum = this.iffFile.fileBlockNum;

		byte[] data = new byte[this.iffFile.headerSize];
		in.read(data);
		out.write(data);

		for (int i = 0; i < blockNum; i++) {
			if (this.iffFile.blocks[i].compressed) {
				String tag = in.readBytesAsString(4);
				long unpackedSize = in.readBytesAsLong(4, true);
				long packedSize = in.readBytesAsLong(4, true);
				in.readBytesAsLong(4, true);
				if (this.iffFile.blocks[i].storedSize == packedSize)
					if ("ZLIB".equals(tag)) {
						data = new byte[(int) (packedSize - 16L)];
						in.read(data);
						data = ZlibUtils.decompress(data);
						out.write(data);
						this.iffFile.blocks[i].size = data.length;
					} else if (isH7Compressed(tag)) {
						int size = in.readBytesAsInt(4, true);
						data = new byte[(int) (packedSize - 20L)];
						in.read(data);
						data = H7CompressUtils.decompress(data, (int) unpackedSize, size);
						out.write(data);
						this.iffFile.blocks[i].size = data.length;
					} else {
						throw new IOException(new StringBuilder("Unknow compress type:")
								.append(tag).toString());
					}
				else {
					in.close();
					out.close();
					throw new IOException(new StringBuilder("UnSupport IFF File: ")
							.append(this.iffFile.file.getPath()).toString());
				}
			} else {
				data = new byte[(int) this.iffFile.blocks[i].size];
				in.read(data);
				out.write(data);
			}
			if (i < blockNum - 1) {
				this.iffFile.blocks[(i + 1)].offset = out.getFilePointer();
			}
		}
		this.iffFile.fileSize = out.getFilePointer();
		out.setLength(out.getFilePointer());

		out.seek(8L);
		out.writeLong(this.iffFile.fileSize);

		for (int i = 0; i < blockNum; i++) {
			out.seek(32 + i * 32 + 12);
			if (this.iffFile.blocks[i].compressed) {
				out.writeIntBigEndin((int) this.iffFile.blocks[i].size);
				out.skipBytes(4);
				if (i != 0)
					out.writeIntBigEndin((int) this.iffFile.blocks[i].offset);
				else {
					out.skipBytes(4);
				}
				out.writeIntBigEndin((int) this.iffFile.blocks[i].size);
			}
		}
	}
}
