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
	int uvDataOffset;
	int faceCount;
	int faceDataOffset;
	N2k3DChildModelPart[] childParts;
}
