/*
 * Reads an IFF header into the shared BaseIffFile: the block table, an optional index of
 * sub-entries inside one block, and each data file's part offsets and sizes. If any block is
 * compressed, parsing stops after the block table and dataFiles is left allocated but empty. For
 * uncompressed files, part offsets become absolute positions. Each part's size is the gap to the
 * next known offset, and the end of the data area is the last bound.
 */
package calvevex.filedesc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import calvevex.util.ByteFileReader;

final class IffHeaderParser {
	private BaseIffFile iffFile;

	IffHeaderParser(BaseIffFile iffFile) {
		this.iffFile = iffFile;
	}

	// value is stored in 64-byte units; the type adds a fixed remainder
	private static long decodeSize(long src, int compressType) {
		// Example: src 3 with type 16415 gives 3 << 6 = 192, plus 16 = 208. A type not listed adds
		// nothing.
		long dest = src << 6;
		switch (compressType) {
		case 16415:
			dest += 16L;
			break;
		case 45087:
			dest += 44L;
			break;
		case 32799:
			dest += 32L;
			break;
		case 20511:
			dest += 20L;
			break;
		case 49183:
			dest += 48L;
			break;
		case 36895:
			dest += 36L;
			break;
		case 24607:
			dest += 24L;
			break;
		case 53279:
			dest += 52L;
			break;
		case 40991:
			dest += 40L;
			break;
		case 28703:
			dest += 28L;
			break;
		case 57375:
			dest += 56L;
		}

		return dest;
	}

	final BaseIffFile parseHeader(ByteFileReader in) throws IOException {
		this.iffFile.headerSize = in.read4BytesAsInt();
		this.iffFile.fileSize = in.readBytesAsLong(8, true);
		this.iffFile.fileBlockNum = in.read4BytesAsInt();
		this.iffFile.blocks = new IffBlock[this.iffFile.fileBlockNum];
		in.skipBytes(4);
		this.iffFile.fileNum = in.read4BytesAsInt();
		this.iffFile.dataFiles = new IffDataFile[this.iffFile.fileNum];
		// Skips the 4-byte field after fileNum; the block table of 32-byte entries follows
		// directly.
		in.read4Bytes();
		// p sums headerSize and every block's unpacked size, giving the end of the data area.
		long p = this.iffFile.headerSize;
		for (int i = 0; i < this.iffFile.fileBlockNum; i++) {
			this.iffFile.blocks[i] = new IffBlock();
			this.iffFile.blocks[i].type = in.read4Bytes();
			in.skipBytes(4);
			in.skipBytes(4);
			this.iffFile.blocks[i].size = in.read4Bytes();
			this.iffFile.blocks[i].flags = in.read4BytesAsInt();
			this.iffFile.blocks[i].offset = in.read4Bytes();
			this.iffFile.blocks[i].storedSize = in.read4Bytes();
			p += this.iffFile.blocks[i].size;
			// A block counts as compressed when its stored size differs from its unpacked size,
			// and one such block marks the whole file.
			this.iffFile.blocks[i].compressed = (this.iffFile.blocks[i].size != this.iffFile.blocks[i].storedSize);
			if (!this.iffFile.isCompressed) {
				this.iffFile.isCompressed = this.iffFile.blocks[i].compressed;
			}
			this.iffFile.blocks[i].indexFlag = in.read4BytesAsInt();
			// If several blocks carry a nonzero index flag, the last one is kept.
			if (this.iffFile.blocks[i].indexFlag != 0) {
				this.iffFile.indexedBlock = i;
			}
		}

		if (this.iffFile.isCompressed) {
			return this.iffFile;
		}

		if (this.iffFile.indexedBlock >= 0) {
			// The index starts with an entry count, then 8-byte entries: a 2-byte type, a 2-byte
			// size in 64-byte units and a 4-byte stored offset.
			int l = in.read4BytesAsInt();
			int compressType = in.readBytesAsInt(2);
			long sizeUnits = in.readBytesAsLong(2);
			long storedOffset = in.read4Bytes();
			long size = decodeSize(sizeUnits, compressType);
			long offset = 0L;
			IffBlock block = this.iffFile.blocks[this.iffFile.indexedBlock];
			if (compressType == 32959) {
				size += 32L;
			}
			// A first entry with stored offset zero is a lead-in. Its decoded size becomes the
			// base offset and it is dropped from the count.
			if (storedOffset == 0L) {
				offset = size;
				block.indexBaseOffset = offset;
				l--;
			}

			int[] compressTypes = new int[l];
			long[] sizes = new long[l];
			long[] offsets = new long[l];
			long[] storedOffsets = new long[l];
			int k = 0;
			if (storedOffset != 0L) {
				compressTypes[k] = compressType;
				sizes[k] = size;
				storedOffsets[k] = storedOffset;
				offsets[k] = (block.offset + offset);
				k++;
			}

			block.indexEntryNum = l;

			Map<Long, IffIndexEntry> map = new HashMap();

			block.indexList = new ArrayList();
			for (int i = k; i < l; i++) {
				compressType = in.readBytesAsInt(2);
				sizeUnits = in.readBytesAsLong(2);
				storedOffset = in.read4Bytes();

				size = decodeSize(sizeUnits, compressType);
				// A first loop entry starts at block.offset plus the lead-in size. Each later
				// entry starts where the previous one ends, e.g. 4096 + 208 = 4304.
				if (i == 0)
					offset = block.offset + offset;
				else {
					offset = offsets[(i - 1)] + sizes[(i - 1)];
				}

				// entries that continue a previous one are merged under the new key
				long key = storedOffset + size;
				// The map is keyed by stored offset, so an entry ending where a known one starts
				// reuses it. For example, an entry stored at 40 with size 60 finds the one at 100
				// and rekeys it to 40.
				IffIndexEntry entry = map.get(Long.valueOf(key));
				if (entry == null) {
					entry = new IffIndexEntry();
				} else {
					map.remove(Long.valueOf(key));
				}
				map.put(Long.valueOf(storedOffset), entry);
				entry.add(compressType, storedOffset, offset, size);

				compressTypes[i] = compressType;
				sizes[i] = size;
				storedOffsets[i] = storedOffset;
				offsets[i] = offset;
			}

			block.indexMap = map;
		}

		// Jumps to this field's position plus its value minus one, the same relative-pointer rule
		// the index uses.
		in.skipBytes((int) (in.read4Bytes() - 5L));
		List listPart = new ArrayList();
		List listPart1 = new ArrayList();

		for (int i = 0; i < this.iffFile.fileNum; i++) {
			List list = new ArrayList();
			IffDataFile dataFile = new IffDataFile();
			// Each record is id, type, a count n and n 4-byte raw offsets.
			dataFile.id = in.read4Bytes();
			dataFile.type = in.read4Bytes();
			int n = in.read4BytesAsInt();
			dataFile.rawOffsets = new long[n];
			boolean isCompressed = false;
			for (int j = 0; j < n; j++) {
				long off = in.read4Bytes();
				dataFile.rawOffsets[j] = off;
				listPart1.add(Long.valueOf(off));
				// An offset past p lies outside the data area. It is dropped, and the next offset
				// that resolves without the index is shifted by one.
				if (off > p) {
					isCompressed = true;
				} else {
					boolean extended = false;
					// The part position j selects the block. A raw offset that is a key in that
					// block's index map is replaced by the first value of the matching entry.
					if (this.iffFile.blocks[j].indexFlag > 0) {
						IffIndexEntry dataFileIndexInfo = (IffIndexEntry) this.iffFile.blocks[j].indexMap.get(Long
								.valueOf(off));
						if (dataFileIndexInfo != null) {
							off = dataFileIndexInfo.list.get(0).longValue();

							dataFile.indexFlag = this.iffFile.blocks[j].indexFlag;
							dataFile.indexEntry = dataFileIndexInfo;
							extended = true;
						}
					}

					if (!extended) {
						// Otherwise the raw offset is relative to the block, so the block's start
						// is added.
						off += this.iffFile.blocks[j].offset + (isCompressed ? 1L : 0L);
					}
					isCompressed = false;
					listPart.add(Long.valueOf(off));
					list.add(Long.valueOf(off));
				}
			}
			// partNum counts only offsets that resolved, so it can be smaller than n while
			// rawOffsets keeps all n.
			dataFile.partNum = list.size();

			dataFile.offsets = new long[list.size()];
			dataFile.sizes = new long[list.size()];
			for (int j = 0; j < list.size(); j++) {
				dataFile.offsets[j] = ((Long) list.get(j)).longValue();
			}
			this.iffFile.dataFiles[i] = dataFile;
		}

		// Adding p gives the last part in the data area an upper bound.
		listPart.add(Long.valueOf(p));
		long[] arr = new long[listPart.size()];
		for (int i = 0; i < listPart.size(); i++) {
			arr[i] = ((Long) listPart.get(i)).longValue();
		}
		Arrays.sort(arr);

		// each part ends where the next known offset begins
		for (int j = 0; j < this.iffFile.fileNum; j++) {
			IffDataFile dataFile = this.iffFile.dataFiles[j];
			for (int k = 0; k < this.iffFile.dataFiles[j].partNum; k++) {
				long off = dataFile.offsets[k];
				// Every resolved offset is in arr, so the search finds it and the next element is
				// its end. Example: with sorted values 100, 300 and 900 (p), the part at 300 gets
				// size 600.
				int l = Arrays.binarySearch(arr, off);
				long right = arr[(l + 1)];
				long blockSize = right - off;
				dataFile.sizes[k] = blockSize;
			}
		}
		return this.iffFile;
	}
}
