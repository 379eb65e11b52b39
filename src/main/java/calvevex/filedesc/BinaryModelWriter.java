package calvevex.filedesc;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.List;

import calvevex.filedesc.util3d.DX3Dmath;
import calvevex.util.BufferUtil;
import calvevex.util.ByteFileReader;

final class BinaryModelWriter {
    BinaryModelWriter(BaseIffFile iffFile) {
        this.iffFile = iffFile;
        this.file = iffFile.file;
    }

    public final void writeBinaryModel(File outputFile, N2k3DModelPart[] parts) throws IOException {
        ByteFileReader reader = new ByteFileReader(this.file, "r");
        ByteFileReader writer = new ByteFileReader(outputFile, "rw");
        writer.write("2KM".getBytes());
        writer.write('\u0000');
        int partCount = parts.length;
        int writtenCount = 0;
        for(N2k3DModelPart part : parts) {
            writtenCount += part != null && part.childCount > 0 ? 1 : 0;
        }
        writer.writeInt(Integer.reverseBytes(writtenCount));
        writer.writeInt(Integer.reverseBytes(20));

        for(int partIndex = 0; partIndex < partCount; ++partIndex) {
            N2k3DModelPart part = parts[partIndex];
            if (part != null && part.childCount > 0) {
                long vertexDataOffset = part.vertexDataOffset;
                int vertexCount = part.vertexCount;
                int vertexStride = part.vertexStride;
                int uvStride = part.uvStride;
                reader.seek(vertexDataOffset);
                ByteBuffer data = ByteBuffer.allocate(vertexCount * vertexStride);
                reader.read(data.array());
                data.rewind();
                FloatBuffer positions = FloatBuffer.allocate(vertexCount * 3);
                FloatBuffer uvs = FloatBuffer.allocate(vertexCount << 1);
                int modelType = part.modelType;
                float value;
                float vValue;
                if (modelType != 1) {
                    int vertex;
                    float first;
                    float second;
                    float third;
                    if (vertexStride == 8) {
                        for(vertex = 0; vertex < vertexCount; ++vertex) {
                            first = (float)BufferUtil.readBytesAsShort(data, 2);
                            second = Math.abs((float)BufferUtil.readBytesAsShort(data, 2));
                            third = (float)BufferUtil.readBytesAsShort(data, 2);
                            BufferUtil.readBytesAsInt(data, 2);
                            float scaledX = first / 467.67F;
                            float scaledY = second / 467.67F;
                            float scaledZ = third / 467.67F;
                            positions.put(scaledX);
                            positions.put(scaledY);
                            positions.put(scaledZ);
                        }
                    } else {
                        for(vertex = 0; vertex < vertexCount; ++vertex) {
                            positions.put(BufferUtil.readFloat(data));
                            positions.put(BufferUtil.readFloat(data));
                            positions.put(BufferUtil.readFloat(data));
                            data.position(data.position() + (vertexStride - 12));
                        }
                    }

                    reader.seek(part.uvDataOffset);
                    data = ByteBuffer.allocate(vertexCount * uvStride);
                    reader.read(data.array());
                    data.rewind();
                    if (uvStride == 40) {
                        for(vertex = 0; vertex < vertexCount; ++vertex) {
                            data.position(data.position() + 24);
                            uvs.put(BufferUtil.readFloat(data));
                            uvs.put(1.0F - BufferUtil.readFloat(data));
                            data.position(data.position() + 8);
                        }
                    } else if (uvStride == 36) {
                        for(vertex = 0; vertex < vertexCount; ++vertex) {
                            data.position(data.position() + 22);
                            BufferUtil.readBytesAsInt(data, 2);
                            first = (float)BufferUtil.readBytesAsInt(data, 2);
                            second = (float)BufferUtil.readBytesAsInt(data, 2);
                            uvs.put(first / 32767.0F);
                            uvs.put(1.0F - second / 32767.0F);
                            data.position(data.position() + 8);
                        }
                    } else {
                        if (uvStride != 24) {
                            throw new IOException("UnSupport Nba2K 3D Model Type");
                        }

                        for(vertex = 0; vertex < vertexCount; ++vertex) {
                            first = (float)BufferUtil.readBytesAsInt(data, 2);
                            second = (float)BufferUtil.readBytesAsInt(data, 2);
                            uvs.put(first / 32767.0F);
                            uvs.put(1.0F - second / 32767.0F);
                            data.position(data.position() + 20);
                        }
                    }
                } else {
                    for(int vertex = 0; vertex < vertexCount; ++vertex) {
                        positions.put(BufferUtil.readFloat(data));
                        positions.put(BufferUtil.readFloat(data));
                        positions.put(BufferUtil.readFloat(data));
                        if (vertexStride - 12 == 40) {
                            data.position(data.position() + 24);
                            short halfU = BufferUtil.readBytesAsShort(data, 2);
                            short halfV = BufferUtil.readBytesAsShort(data, 2);
                            float[] uv = DX3Dmath.D3DXFloat16To32Array(new short[]{halfU, halfV});
                            value = uv[0];
                            vValue = 1.0F - uv[1];
                            uvs.put(value);
                            uvs.put(vValue);
                            data.position(data.position() + 12);
                        } else if (vertexStride - 12 == 36) {
                            data.position(data.position() + 22);
                            BufferUtil.readBytesAsInt(data, 2);
                            float first = (float)BufferUtil.readBytesAsInt(data, 2);
                            float second = (float)BufferUtil.readBytesAsInt(data, 2);
                            uvs.put(first / 32767.0F);
                            uvs.put(1.0F - second / 32767.0F);
                            data.position(data.position() + 8);
                        } else {
                            data.position(data.position() + (vertexStride - 12));
                        }
                    }
                }

                positions.rewind();
                uvs.rewind();
                List faceData = this.iffFile.resolveIg3DModelFaceData(part, reader);
                String partName = String.format("%d-0", partIndex);
                writer.write(partName.getBytes());
                int partNameLength = partName.length();

                int written;
                // pad the part name to 8 bytes
                for(written = 0; written < 8 - partNameLength; ++written) {
                    writer.write(0);
                }

                int pointCount = positions.array().length / 3;
                int faceCount = faceData.size() / 3;
                writer.writeInt(Integer.reverseBytes(pointCount));

                int point;
                for(point = 0; point < pointCount; ++point) {
                    value = positions.get();
                    writer.writeIntBigEndin(Float.floatToIntBits(value));
                    value = positions.get();
                    writer.writeIntBigEndin(Float.floatToIntBits(value));
                    value = positions.get();
                    writer.writeIntBigEndin(Float.floatToIntBits(value));
                    vValue = uvs.get();
                    writer.writeIntBigEndin(Float.floatToIntBits(vValue));
                    vValue = uvs.get();
                    writer.writeIntBigEndin(Float.floatToIntBits(vValue));
                }

                writer.writeInt(Integer.reverseBytes(faceCount));
                int faceIndex = 0;

                for(int face = 0; face < faceCount; ++face) {
                    writer.writeShortBigEndin((Integer)faceData.get(faceIndex++));
                    writer.writeShortBigEndin((Integer)faceData.get(faceIndex++));
                    writer.writeShortBigEndin((Integer)faceData.get(faceIndex++));
                }
            }
        }

        writer.setLength(writer.getFilePointer());
        reader.close();
        writer.close();
    }

    private BaseIffFile iffFile;
    private File file;
}
