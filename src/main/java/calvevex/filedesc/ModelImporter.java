/*
 * Patches vertex positions and texture coordinates from a 2KM file, the layout BinaryModelWriter
 * produces, back into the resource file in place. importModelData walks the 2KM parts and maps
 * each eight-byte "model-child" name to a part and child through packageFile.modelParts.
 * writeChildPartData then seeks into the resource file at that child's vertex slots, and for types
 * with a separate UV block at its UV slots, and overwrites fields through writeVertex and
 * writeUVNmap. Face records are read past and never written back. dataType 0 enables UV writing;
 * any other value writes positions only.
 */
package calvevex.filedesc;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import calvevex.util.BufferUtil;
import calvevex.util.ByteFileReader;

final class ModelImporter {

    /**
     * Only the resource file is kept; everything else about the model comes from the package file
     * passed to importModelData.
     */
    protected ModelImporter(BaseIffFile iffFile) {
        this.sourceFile = iffFile.file;
    }

    /**
     * The first number of each part name indexes packageFile.modelParts and the second indexes
     * childParts, so "3-0" selects modelParts[3].childParts[0]; a name that does not parse or is
     * out of range raises an unchecked exception that is not caught here.
     */
    public final void importModelData(File modelFile, N2kPackageFile packageFile, int dataType) throws IOException {
        ByteFileReader reader = new ByteFileReader(modelFile, "r");
        ByteFileReader writer = new ByteFileReader(sourceFile, "rw");
        // Only the first three of the four magic bytes are compared; the fourth is read so the
        // reader lands on the part count.
        byte[] magic = new byte[4];
        reader.read(magic);
        String text = new String(magic).substring(0, 3);
        if (!"2KM".equals(text)) {
            // Both files are closed before throwing because no caller ever receives these handles.
            reader.close();
            writer.close();
            throw new IOException("This is not a Valid N2KM File");
        }

        // The header's vertex size is the byte length of every vertex record and sets both the
        // buffer size and each record's position in writeChildPartData.
        int partCount = reader.read4BytesAsInt();
        int vertexSize = reader.read4BytesAsInt();
        byte[] nameBytes = new byte[8];

        for(int partIndex = 0; partIndex < partCount; ++partIndex) {
            reader.read(nameBytes);
            // trim strips the NUL padding that fills names to eight bytes, since String.trim
            // removes every character at or below U+0020.
            text = (new String(nameBytes)).trim();
            String[] indices = text.split("-");
            int modelIndex = Integer.parseInt(indices[0]);
            int childIndex = Integer.parseInt(indices[1]);
            N2k3DModelPart part = packageFile.modelParts[modelIndex];
            N2k3DChildModelPart childPart = part.childParts[childIndex];
            this.writeChildPartData(childPart, reader, writer, vertexSize, part, dataType);
            // Once the vertex records are consumed, the next int is the face count; each face is
            // three 16-bit indices, so skipping count times 6 leaves the reader on the next part's
            // name.
            reader.skipBytes(reader.read4BytesAsInt() * 6);
        }

        reader.close();
        writer.close();
    }

    /**
     * Reads the vertex count, checks it against the child's own count, then reads all of the
     * child's records in one buffer and writes each vertex at its slot; a child whose stored count
     * is zero gets nothing written.
     */
    private void writeChildPartData(N2k3DChildModelPart childPart, ByteFileReader reader, ByteFileReader writer, int vertexSize, N2k3DModelPart part, int dataType) throws IOException {
        int vertexCount = reader.read4BytesAsInt();
        if (childPart.vertexCount != 0) {
            if (vertexCount != childPart.vertexCount) {
                reader.close();
                writer.close();
                // The message reports both counts, e.g. resource 120 against import 118.
                throw new IOException(String.format("Model Part is Not Matching\nResource: %d\nImport: %d", childPart.vertexCount, vertexCount));
            } else {
                // a stored value of 32767 marks vertex data packed as shorts
                writer.seek(part.vertexDataOffset + 6L);
                // These two bytes are the fourth 16-bit field of the part's first vertex, the
                // field BinaryModelWriter skips for 8-byte packed vertices; the flag is decided
                // once and applies to every vertex of the child.
                float storedValue = (float)writer.readBytesAsInt(2);
                boolean shortData = false;
                if (32767.0F == storedValue) {
                    shortData = true;
                }

                // Records sit vertexSize bytes apart and only their first 12 bytes (position) or
                // 20 bytes (position plus UV) are used, so any extra bytes are ignored.
                ByteBuffer data = ByteBuffer.allocate(vertexSize * vertexCount);
                reader.read(data.array());
                data.rewind();
                int vertexStart = childPart.vertexStart;
                int vertexStride = part.vertexStride;
                int uvStride = part.uvStride;
                int modelType = part.modelType;
                boolean writeUv = dataType == 0;
                // Points at the child's first vertex inside the part's vertex block, e.g.
                // vertexStart 100 with stride 8 gives vertexDataOffset + 800.
                long vertexBase = part.vertexDataOffset + vertexStart * vertexStride;
                float x;
                float y;
                float z;
                // Type 1 keeps UVs inside each vertex record, so they are written straight after
                // the position under the same seek; other types keep UVs in a separate block at
                // uvDataOffset.
                if (modelType == 1) {
                    for(int vertex = 0; vertex < vertexCount; ++vertex) {
                        data.position(vertex * vertexSize);
                        // Each vertex seeks afresh, so only the fields the helpers write change
                        // and the rest of the stride keeps its bytes.
                        writer.seek(vertexBase + vertex * vertexStride);
                        x = BufferUtil.readBytesAsFloat(data, 4);
                        y = BufferUtil.readBytesAsFloat(data, 4);
                        z = BufferUtil.readBytesAsFloat(data, 4);
                        writeVertex(writer, x, y, z, vertexStride, shortData);
                        // Only a 20-byte record carries a UV pair after its three position floats.
                        if (vertexSize == 20) {
                            if (!writeUv) {
                                continue;
                            }

                            x = BufferUtil.readBytesAsFloat(data, 4);
                            y = BufferUtil.readBytesAsFloat(data, 4);
                            writeUVNmap(writer, x, y, vertexStride, shortData);
                        }
                    }

                    return;
                } else {
                    int vertex;
                    for(vertex = 0; vertex < vertexCount; ++vertex) {
                        data.position(vertex * vertexSize);
                        writer.seek(vertexBase + vertex * vertexStride);
                        x = BufferUtil.readBytesAsFloat(data, 4);
                        y = BufferUtil.readBytesAsFloat(data, 4);
                        z = BufferUtil.readBytesAsFloat(data, 4);
                        writeVertex(writer, x, y, z, vertexStride, shortData);
                    }

                    if (vertexSize == 20 && writeUv) {
                        // Mirrors vertexBase for the UV block, e.g. vertexStart 100 with uvStride
                        // 36 gives uvDataOffset + 3600.
                        long uvBase = part.uvDataOffset + uvStride * vertexStart;

                        for(vertex = 0; vertex < vertexCount; ++vertex) {
                            // Offset 12 skips the three position floats to reach u and v.
                            data.position(vertex * vertexSize + 12);
                            writer.seek(uvBase + vertex * uvStride);
                            float u = BufferUtil.readBytesAsFloat(data, 4);
                            float v = BufferUtil.readBytesAsFloat(data, 4);
                            // Each stride skips to where its 16-bit UV pair lives, with strides 4
                            // and 24 starting on it; stride 40 first writes u and the flipped v as
                            // floats at offset 24, after which the shared short write below still
                            // runs at offset 32, and any other stride throws.
                            switch(uvStride) {
                                case 4:
                                case 24:
                                    break;
                                case 16:
                                    writer.skipBytes(4);
                                    break;
                                case 28:
                                    writer.skipBytes(16);
                                    break;
                                case 36:
                                    writer.skipBytes(24);
                                    break;
                                case 40:
                                    writer.skipBytes(24);
                                    writer.writeFloatBigEndin(u);
                                    writer.writeFloatBigEndin(1.0F - v);
                                    break;
                                default:
                                    throw new IOException("Unkown UVN data Type! " + uvStride);
                            }

                            // Scaling by 32767 truncates toward zero, so u 0.5 becomes 16383 and v
                            // 0.25 becomes 24575 after the flip; values outside -1 to 1 keep only
                            // their low 16 bits after the short cast.
                            short shortU = (short)((int)(u * 32767.0F));
                            short shortV = (short)((int)((1.0F - v) * 32767.0F));
                            writer.writeShortBigEndin(shortU);
                            writer.writeShortBigEndin(shortV);
                        }

                        return;
                    }

                }
            }
        }
    }

    /**
     * Runs right after writeVertex, so every skip counts from the end of the position: 6 bytes in
     * when packed, otherwise 3 for stride 4 and 12 for the rest. Short forms store 1 - v scaled to
     * 32767 while float forms store u and v as given; strides 4, 42 and 56 write nothing, and
     * unknown strides throw.
     */
    private static void writeUVNmap(ByteFileReader writer, float u, float v, int vertexStride, boolean shortData) throws IOException {
        short shortU;
        short shortV;
        switch(vertexStride) {
            case 4:
                break;
            case 28:
                shortU = (short)((int)(u * 32767.0F));
                shortV = (short)((int)((1.0F - v) * 32767.0F));
                writer.writeShortBigEndin(shortU);
                writer.writeShortBigEndin(shortV);
                break;
            case 36:
                // Packed, 6 position bytes plus 18 skipped puts the shorts at offset 24; unpacked,
                // 12 plus 8 puts the floats at offset 20.
                if (shortData) {
                    writer.skipBytes(18);
                    shortU = (short)((int)(u * 32767.0F));
                    shortV = (short)((int)((1.0F - v) * 32767.0F));
                    writer.writeShortBigEndin(shortU);
                    writer.writeShortBigEndin(shortV);
                    break;
                }
                writer.skipBytes(8);
                writer.writeFloatBigEndin(u);
                writer.writeFloatBigEndin(v);
                break;
            case 42:
                writer.skipBytes(4);
                break;
            case 48:
                // Float positions plus 24 put the shorts at offset 36, where BinaryModelWriter
                // reads UVs for type 1 records with a 36-byte tail.
                writer.skipBytes(24);
                shortU = (short)((int)(u * 32767.0F));
                shortV = (short)((int)((1.0F - v) * 32767.0F));
                writer.writeShortBigEndin(shortU);
                writer.writeShortBigEndin(shortV);
                break;
            case 52:
                writer.skipBytes(24);
                writer.writeFloatBigEndin(u);
                writer.writeFloatBigEndin(v);
                break;
            case 56:
                writer.skipBytes(4);
                break;
            default:
                throw new IOException("Unkown Vertex data Type! " + vertexStride);
        }

    }

    /**
     * Packed data takes precedence over the stride and scales by 32767, so components should lie
     * within -1 to 1. Otherwise stride 4 writes three bytes scaled by 127 (0.5 becomes 63) and
     * any other stride writes three floats.
     */
    private static void writeVertex(ByteFileReader writer, float x, float y, float z, int vertexStride, boolean shortData) throws IOException {
        if (shortData) {
            // The int cast truncates toward zero, so 0.25 becomes 8191.
            short shortX = (short)((int)(x * 32767.0F));
            short shortY = (short)((int)(y * 32767.0F));
            short shortZ = (short)((int)(z * 32767.0F));
            writer.writeShortBigEndin(shortX);
            writer.writeShortBigEndin(shortY);
            writer.writeShortBigEndin(shortZ);
        } else {
            switch(vertexStride) {
                case 4:
                    // The byte cast keeps only the low 8 bits, so -0.5 becomes -63 and 1.5 becomes
                    // 190, stored as -66.
                    byte byteX = (byte)((int)(x * 127.0F));
                    byte byteY = (byte)((int)(y * 127.0F));
                    byte byteZ = (byte)((int)(z * 127.0F));
                    writer.write(byteX);
                    writer.write(byteY);
                    writer.write(byteZ);
                    break;
                default:
                    writer.writeFloatBigEndin(x);
                    writer.writeFloatBigEndin(y);
                    writer.writeFloatBigEndin(z);
            }

        }
    }


    /**
     * The resource file, reopened read-write by each import call; its vertex and UV bytes are the
     * ones overwritten.
     */
    private File sourceFile;
}
