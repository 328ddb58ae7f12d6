// Stand-in for LWJGL 2's org.lwjgl.BufferUtils (native library, unusable here): real direct NIO buffers.
package org.lwjgl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;

/**
 * Sizes are element counts multiplied by element width, so an int or float buffer of n takes 4n
 * direct bytes.
 */
public final class BufferUtils {

    private BufferUtils() {
    }

    public static ByteBuffer createByteBuffer(int size) {
        return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
    }

    public static IntBuffer createIntBuffer(int size) {
        return createByteBuffer(size * 4).asIntBuffer();
    }

    public static FloatBuffer createFloatBuffer(int size) {
        return createByteBuffer(size * 4).asFloatBuffer();
    }

    public static DoubleBuffer createDoubleBuffer(int size) {
        return createByteBuffer(size * 8).asDoubleBuffer();
    }

    public static LongBuffer createLongBuffer(int size) {
        return createByteBuffer(size * 8).asLongBuffer();
    }
}
