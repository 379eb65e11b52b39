package calvevex.filedesc;

/** One data file of a package, with its parts' offsets and sizes. */
final class IffDataFile {
	long id;
	long type;
	long[] rawOffsets;
	int partNum;
	long[] offsets;
	long[] sizes;
	int indexFlag;
	IffIndexEntry indexEntry;
}
