/*
 * Exports model parts from the resource file as Wavefront OBJ text. For each part that has
 * children, the vertex and face lists of all its children are fetched once through the BaseIffFile
 * helpers. Each child is then written as a "g default" block of v and vt lines, followed by a
 * named group of f lines. A running count of points written turns each child's part-relative face
 * indices into the file-wide numbering that OBJ uses, so children must be written in this order
 * for indices to stay right.
 */
package calvevex.filedesc;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.List;

import calvevex.util.ByteFileReader;

final class ObjModelWriter {
    protected ObjModelWriter(BaseIffFile iffFile) {
        this.iffFile = iffFile;
        this.file = iffFile.file;
    }

    public final void writeObjModel(File objFile, N2k3DModelPart[] parts) throws IOException {
        ByteFileReader reader = new ByteFileReader(this.file, "r");
        PrintWriter writer = new PrintWriter(new FileWriter(objFile));
        // Line ends are written as single '\n' characters, so the output does not depend on the
        // platform's line separator.
        writer.print("# This file uses centimeters as units for non-parametric coordinates.");
        writer.print('\n');
        writer.print('\n');
        int partCount = parts.length;
        // OBJ indices count the v lines of the whole file, which holds the points of every child
        // written so far.
        int pointsWritten = 0;

        for(int partIndex = 0; partIndex < partCount; ++partIndex) {
            N2k3DModelPart part = parts[partIndex];
            // Skipped parts add no points, so the numbering stays continuous across the parts that
            // are written.
            if (part != null && part.childCount > 0) {
                // The vertex list holds two buffers per child, positions at index 2i and UVs at 2i
                // + 1; the face list holds one index buffer per child.
                List childVertices = this.iffFile.getChildModelVertets(part, reader);
                List childFaces = this.iffFile.resolve3DModelFaceData(part, reader, false);

                for(int childIndex = 0; childIndex < part.childCount; ++childIndex) {
                    // Part 2, child 1 gives the group name m2_1_m.
                    String groupName = String.format("m%d_%d_m", partIndex, childIndex);
                    writer.print("g default");
                    writer.print('\n');
                    FloatBuffer positions = (FloatBuffer)childVertices.get(childIndex << 1);
                    FloatBuffer uvs = (FloatBuffer)childVertices.get((childIndex << 1) + 1);
                    IntBuffer faces = (IntBuffer)childFaces.get(childIndex);
                    // Counts come from the full backing arrays: three floats per point and three
                    // indices per face.
                    int vertexCount = positions.array().length / 3;
                    int faceCount = faces.array().length / 3;
                    // Stored indices count from the part's first point, so a child's faces shift by
                    // the points written before it, less the child's first point in the part.
                    int indexBase = pointsWritten - part.childParts[childIndex].vertexStart;
                    // The total is raised only after indexBase has used the old value. With 500
                    // points written and vertexStart 120, indexBase is 380, so stored index 125
                    // becomes 506, the sixth point of this child.
                    pointsWritten += vertexCount;

                    int index;
                    StringBuffer line;
                    for(index = 0; index < vertexCount; ++index) {
                        line = new StringBuffer("v");
                        line.append(" ").append(positions.get());
                        line.append(" ").append(positions.get());
                        line.append(" ").append(positions.get());
                        writer.print(line.toString());
                        writer.print('\n');
                    }

                    for(index = 0; index < vertexCount; ++index) {
                        line = new StringBuffer("vt");
                        line.append(" ").append(uvs.get());
                        line.append(" ").append(uvs.get());
                        writer.print(line.toString());
                        writer.print('\n');
                    }

                    writer.print("g " + groupName);
                    writer.print('\n');

                    for(index = 0; index < faceCount; ++index) {
                        line = new StringBuffer("f");
                        // OBJ indices start at 1, so each stored index is shifted up by one. The
                        // same number serves as vertex and texture index because both lists have
                        // one entry per point.
                        int first = faces.get() + 1 + indexBase;
                        int second = faces.get() + 1 + indexBase;
                        int third = faces.get() + 1 + indexBase;
                        line.append(" ").append(first).append("/").append(first);
                        line.append(" ").append(second).append("/").append(second);
                        line.append(" ").append(third).append("/").append(third);
                        writer.print(line.toString());
                        writer.print('\n');
                    }
                }
            }
        }

        // PrintWriter records write errors instead of throwing, so a failed write does not surface
        // as an IOException here.
        writer.flush();
        reader.close();
        writer.close();
    }

    private BaseIffFile iffFile;
    private File file;

}
