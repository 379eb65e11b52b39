package calvevex.filedesc;

import java.util.List;
import java.util.Map;

/** One entry of a package's block table. */
final class IffBlock {
	long type;
	long size;
	int flags;
	long offset;
	long storedSize;
	boolean compressed;
	int indexFlag;
	long indexBaseOffset;
	int indexEntryNum;
	Map<Long, IffIndexEntry> indexMap;
	List indexList;
}
