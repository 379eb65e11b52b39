package calvevex.filedesc;

import java.util.ArrayList;
import java.util.List;

/** The offsets that an indexed block's entries give one stored offset. */
final class IffIndexEntry {
	List<Long> list = new ArrayList<Long>();

	void add(int compressType, long key, long offset, long size) {
		this.list.add(Long.valueOf(offset));
	}
}
