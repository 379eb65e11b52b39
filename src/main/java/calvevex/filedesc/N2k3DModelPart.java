package calvevex.filedesc;

/** A model record; its offsets are file offsets. */
final class N2k3DModelPart {
	int modelType;
	int childCount;
	int childOffset;
	int childStride;
	int vertexCount;
	int vertexStride;
	int vertexDataOffset;
	int uvStride;
	int uvDataSize;
	int uvDataOffset;
	int faceCount;
	int faceStride;
	int faceDataOffset;
	N2k3DChildModelPart[] childParts;
}
