package calvevex.filedesc;

/** A child record: its range of indices (+4, +8) and of vertices (+20, +24). */
final class N2k3DChildModelPart {
	int faceStart;
	int faceCount;
	int valueAt12;
	int vertexStart;
	int vertexCount;
}
