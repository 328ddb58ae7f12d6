// Stand-in for Minecraft 1.12.2's net.minecraft.network.PacketBuffer (outside code, served by no registry): only what the mod calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;


import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTSizeTracker;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;

/**
 * A ByteBuf wrapper with the game's encodings: VarInts, UTF-8 strings with a VarInt length,
 * NBT (a 0 byte for none), item stacks (id short, count byte, damage short, tag), positions,
 * UUIDs and enums by ordinal. Every plain ByteBuf call goes to the wrapped buffer.
 */
public class PacketBuffer extends ByteBuf {
    private final ByteBuf buf;

    public PacketBuffer(ByteBuf wrapped) {
        this.buf = wrapped;
    }

    /** getVarIntSize */
    public static int func_150790_a(int value) {
        for (int i = 1; i < 5; i++) {
            if ((value & -1 << i * 7) == 0) {
                return i;
            }
        }
        return 5;
    }

    /** writeVarInt */
    public PacketBuffer func_150787_b(int value) {
        while ((value & -128) != 0) {
            writeByte(value & 127 | 128);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    /** readVarInt */
    public int func_150792_a() {
        int result = 0;
        int shift = 0;
        byte b;
        do {
            b = readByte();
            result |= (b & 127) << shift;
            shift += 7;
            if (shift > 35) {
                throw new RuntimeException("VarInt too big");
            }
        } while ((b & 128) == 128);
        return result;
    }

    /** writeVarLong */
    public PacketBuffer func_179254_b(long value) {
        while ((value & -128L) != 0L) {
            writeByte((int) (value & 127L) | 128);
            value >>>= 7;
        }
        writeByte((int) value);
        return this;
    }

    /** readVarLong */
    public long func_179260_f() {
        long result = 0L;
        int shift = 0;
        byte b;
        do {
            b = readByte();
            result |= (long) (b & 127) << shift;
            shift += 7;
            if (shift > 70) {
                throw new RuntimeException("VarLong too big");
            }
        } while ((b & 128) == 128);
        return result;
    }

    /** writeString */
    public PacketBuffer func_180714_a(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 32767) {
            // Throws IllegalStateException, where Minecraft throws Netty's EncoderException with
            // the same message, so a handler that catches only that type will not see this one.
            throw new IllegalStateException("String too big (was " + bytes.length + " bytes encoded, max 32767)");
        }
        func_150787_b(bytes.length);
        writeBytes(bytes);
        return this;
    }

    /** readString */
    public String func_150789_c(int maxLength) {
        int length = func_150792_a();
        if (length > maxLength * 4) {
            // Each check in this method throws IllegalStateException, where Minecraft throws
            // Netty's DecoderException with the same message.
            throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 4 + ")");
        }
        if (length < 0) {
            throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        }
        byte[] bytes = new byte[length];
        readBytes(bytes);
        String s = new String(bytes, StandardCharsets.UTF_8);
        if (s.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        }
        return s;
    }

    /** writeByteArray */
    public PacketBuffer func_179250_a(byte[] array) {
        func_150787_b(array.length);
        writeBytes(array);
        return this;
    }

    /** readByteArray */
    public byte[] func_179251_a() {
        return func_189425_b(readableBytes());
    }

    /** readByteArray with a limit */
    public byte[] func_189425_b(int maxLength) {
        int length = func_150792_a();
        if (length > maxLength) {
            // Throws IllegalStateException, where Minecraft throws DecoderException with the same
            // message.
            throw new IllegalStateException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        }
        byte[] bytes = new byte[length];
        readBytes(bytes);
        return bytes;
    }

    /** writeVarIntArray */
    public PacketBuffer func_186875_a(int[] array) {
        func_150787_b(array.length);
        for (int v : array) {
            func_150787_b(v);
        }
        return this;
    }

    /** readVarIntArray */
    public int[] func_186863_b() {
        // Allocates the array straight from the read count, whereas Minecraft's no-argument form
        // rejects a count above the readable bytes with DecoderException before allocating.
        int[] array = new int[func_150792_a()];
        for (int i = 0; i < array.length; i++) {
            array[i] = func_150792_a();
        }
        return array;
    }

    /** writeBlockPos */
    public PacketBuffer func_179255_a(BlockPos pos) {
        writeLong(pos.func_177986_g());
        return this;
    }

    /** readBlockPos */
    public BlockPos func_179259_c() {
        return BlockPos.func_177969_a(readLong());
    }

    /** writeUniqueId */
    public PacketBuffer func_179252_a(UUID id) {
        writeLong(id.getMostSignificantBits());
        writeLong(id.getLeastSignificantBits());
        return this;
    }

    /** readUniqueId */
    public UUID func_179253_g() {
        return new UUID(readLong(), readLong());
    }

    /** writeEnumValue */
    public PacketBuffer func_179249_a(Enum<?> value) {
        return func_150787_b(value.ordinal());
    }

    /** readEnumValue */
    public <T extends Enum<T>> T func_179257_a(Class<T> type) {
        return type.getEnumConstants()[func_150792_a()];
    }

    /** writeResourceLocation */
    public PacketBuffer func_192572_a(ResourceLocation id) {
        return func_180714_a(id.toString());
    }

    /** readResourceLocation */
    public ResourceLocation func_192575_l() {
        return new ResourceLocation(func_150789_c(32767));
    }

    /** writeCompoundTag: a 0 byte for null. */
    public PacketBuffer func_150786_a(@Nullable NBTTagCompound tag) {
        if (tag == null) {
            writeByte(0);
        } else {
            try {
                CompressedStreamTools.func_74800_a(tag, new ByteBufOutputStream(this));
            } catch (IOException e) {
                // Wraps the IOException in IllegalStateException, where Minecraft wraps it in
                // EncoderException.
                throw new IllegalStateException(e);
            }
        }
        return this;
    }

    /** readCompoundTag */
    @Nullable
    public NBTTagCompound func_150793_b() throws IOException {
        int start = readerIndex();
        if (readByte() == 0) {
            return null;
        }
        readerIndex(start);
        try {
            return CompressedStreamTools.func_152456_a(new ByteBufInputStream(this), new NBTSizeTracker(2097152L));
        } catch (IOException e) {
            // Wraps the IOException in IllegalStateException, where Minecraft wraps it in
            // EncoderException.
            throw new IllegalStateException(e);
        }
    }

    /** writeItemStack: -1 for empty, else id, count, damage and tag. */
    public PacketBuffer func_150788_a(ItemStack stack) {
        if (stack.func_190926_b()) {
            writeShort(-1);
        } else {
            writeShort(Item.func_150891_b(stack.func_77973_b()));
            writeByte(stack.func_190916_E());
            writeShort(stack.func_77960_j());
            // Always writes the stack's own tag, whereas Minecraft sends a tag only when the item
            // is damageable or shares its tag and writes the 0 byte otherwise.
            func_150786_a(stack.func_77978_p());
        }
        return this;
    }

    /** readItemStack */
    public ItemStack func_150791_c() throws IOException {
        int id = readShort();
        if (id < 0) {
            return ItemStack.field_190927_a;
        }
        int count = readByte();
        int damage = readShort();
        ItemStack stack = new ItemStack(Item.func_150899_d(id), count, damage);
        stack.func_77982_d(func_150793_b());
        return stack;
    }

    @Override
    public boolean equals(java.lang.Object a0) {
        return buf.equals(a0);
    }

    @Override
    public java.lang.String toString(int a0, int a1, java.nio.charset.Charset a2) {
        return buf.toString(a0, a1, a2);
    }

    @Override
    public java.lang.String toString(java.nio.charset.Charset a0) {
        return buf.toString(a0);
    }

    @Override
    public java.lang.String toString() {
        return buf.toString();
    }

    @Override
    public int hashCode() {
        return buf.hashCode();
    }

    @Override
    public int compareTo(io.netty.buffer.ByteBuf a0) {
        return buf.compareTo(a0);
    }

    @Override
    public int indexOf(int a0, int a1, byte a2) {
        return buf.indexOf(a0, a1, a2);
    }

    @Override
    public boolean getBoolean(int a0) {
        return buf.getBoolean(a0);
    }

    @Override
    public byte getByte(int a0) {
        return buf.getByte(a0);
    }

    @Override
    public short getShort(int a0) {
        return buf.getShort(a0);
    }

    @Override
    public char getChar(int a0) {
        return buf.getChar(a0);
    }

    @Override
    public int getInt(int a0) {
        return buf.getInt(a0);
    }

    @Override
    public long getLong(int a0) {
        return buf.getLong(a0);
    }

    @Override
    public float getFloat(int a0) {
        return buf.getFloat(a0);
    }

    @Override
    public double getDouble(int a0) {
        return buf.getDouble(a0);
    }

    @Override
    public io.netty.buffer.ByteBuf clear() {
        // Returns this wrapper whenever the wrapped buffer returns itself, so chained calls keep
        // the game's encoders, whereas Minecraft's PacketBuffer returns the wrapped buffer and a
        // chain there leaves the wrapper; every ByteBuf-returning method below does the same.
        io.netty.buffer.ByteBuf r = buf.clear();
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf getBytes(int a0, io.netty.buffer.ByteBuf a1, int a2, int a3) {
        io.netty.buffer.ByteBuf r = buf.getBytes(a0, a1, a2, a3);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf getBytes(int a0, io.netty.buffer.ByteBuf a1, int a2) {
        io.netty.buffer.ByteBuf r = buf.getBytes(a0, a1, a2);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf getBytes(int a0, io.netty.buffer.ByteBuf a1) {
        io.netty.buffer.ByteBuf r = buf.getBytes(a0, a1);
        return r == buf ? this : r;
    }

    @Override
    public int getBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException {
        return buf.getBytes(a0, a1, a2, a3);
    }

    @Override
    public int getBytes(int a0, java.nio.channels.GatheringByteChannel a1, int a2) throws java.io.IOException {
        return buf.getBytes(a0, a1, a2);
    }

    @Override
    public io.netty.buffer.ByteBuf getBytes(int a0, java.io.OutputStream a1, int a2) throws java.io.IOException {
        io.netty.buffer.ByteBuf r = buf.getBytes(a0, a1, a2);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf getBytes(int a0, byte[] a1) {
        io.netty.buffer.ByteBuf r = buf.getBytes(a0, a1);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf getBytes(int a0, byte[] a1, int a2, int a3) {
        io.netty.buffer.ByteBuf r = buf.getBytes(a0, a1, a2, a3);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf getBytes(int a0, java.nio.ByteBuffer a1) {
        io.netty.buffer.ByteBuf r = buf.getBytes(a0, a1);
        return r == buf ? this : r;
    }

    @Override
    public boolean isDirect() {
        return buf.isDirect();
    }

    @Override
    public boolean hasArray() {
        return buf.hasArray();
    }

    @Override
    public byte[] array() {
        return buf.array();
    }

    @Override
    public int arrayOffset() {
        return buf.arrayOffset();
    }

    @Override
    public io.netty.buffer.ByteBuf writeInt(int a0) {
        io.netty.buffer.ByteBuf r = buf.writeInt(a0);
        return r == buf ? this : r;
    }

    @Override
    public int readInt() {
        return buf.readInt();
    }

    @Override
    public io.netty.buffer.ByteBuf setBoolean(int a0, boolean a1) {
        io.netty.buffer.ByteBuf r = buf.setBoolean(a0, a1);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setByte(int a0, int a1) {
        io.netty.buffer.ByteBuf r = buf.setByte(a0, a1);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setChar(int a0, int a1) {
        io.netty.buffer.ByteBuf r = buf.setChar(a0, a1);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setShort(int a0, int a1) {
        io.netty.buffer.ByteBuf r = buf.setShort(a0, a1);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setInt(int a0, int a1) {
        io.netty.buffer.ByteBuf r = buf.setInt(a0, a1);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setLong(int a0, long a1) {
        io.netty.buffer.ByteBuf r = buf.setLong(a0, a1);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setFloat(int a0, float a1) {
        io.netty.buffer.ByteBuf r = buf.setFloat(a0, a1);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setDouble(int a0, double a1) {
        io.netty.buffer.ByteBuf r = buf.setDouble(a0, a1);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf copy() {
        io.netty.buffer.ByteBuf r = buf.copy();
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf copy(int a0, int a1) {
        io.netty.buffer.ByteBuf r = buf.copy(a0, a1);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf unwrap() {
        io.netty.buffer.ByteBuf r = buf.unwrap();
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf capacity(int a0) {
        io.netty.buffer.ByteBuf r = buf.capacity(a0);
        return r == buf ? this : r;
    }

    @Override
    public int capacity() {
        return buf.capacity();
    }

    @Override
    public boolean isReadOnly() {
        return buf.isReadOnly();
    }

    @Override
    public io.netty.buffer.ByteBuf slice() {
        io.netty.buffer.ByteBuf r = buf.slice();
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf slice(int a0, int a1) {
        io.netty.buffer.ByteBuf r = buf.slice(a0, a1);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf duplicate() {
        io.netty.buffer.ByteBuf r = buf.duplicate();
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf order(java.nio.ByteOrder a0) {
        io.netty.buffer.ByteBuf r = buf.order(a0);
        return r == buf ? this : r;
    }

    @Override
    public java.nio.ByteOrder order() {
        return buf.order();
    }

    @Override
    public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf a0) {
        io.netty.buffer.ByteBuf r = buf.readBytes(a0);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf readBytes(byte[] a0, int a1, int a2) {
        io.netty.buffer.ByteBuf r = buf.readBytes(a0, a1, a2);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf a0, int a1) {
        io.netty.buffer.ByteBuf r = buf.readBytes(a0, a1);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf readBytes(java.io.OutputStream a0, int a1) throws java.io.IOException {
        io.netty.buffer.ByteBuf r = buf.readBytes(a0, a1);
        return r == buf ? this : r;
    }

    @Override
    public int readBytes(java.nio.channels.GatheringByteChannel a0, int a1) throws java.io.IOException {
        return buf.readBytes(a0, a1);
    }

    @Override
    public io.netty.buffer.ByteBuf readBytes(byte[] a0) {
        io.netty.buffer.ByteBuf r = buf.readBytes(a0);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf readBytes(int a0) {
        io.netty.buffer.ByteBuf r = buf.readBytes(a0);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf a0, int a1, int a2) {
        io.netty.buffer.ByteBuf r = buf.readBytes(a0, a1, a2);
        return r == buf ? this : r;
    }

    @Override
    public int readBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException {
        return buf.readBytes(a0, a1, a2);
    }

    @Override
    public io.netty.buffer.ByteBuf readBytes(java.nio.ByteBuffer a0) {
        io.netty.buffer.ByteBuf r = buf.readBytes(a0);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeBytes(java.nio.ByteBuffer a0) {
        io.netty.buffer.ByteBuf r = buf.writeBytes(a0);
        return r == buf ? this : r;
    }

    @Override
    public int writeBytes(java.io.InputStream a0, int a1) throws java.io.IOException {
        return buf.writeBytes(a0, a1);
    }

    @Override
    public io.netty.buffer.ByteBuf writeBytes(io.netty.buffer.ByteBuf a0) {
        io.netty.buffer.ByteBuf r = buf.writeBytes(a0);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeBytes(byte[] a0, int a1, int a2) {
        io.netty.buffer.ByteBuf r = buf.writeBytes(a0, a1, a2);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeBytes(byte[] a0) {
        io.netty.buffer.ByteBuf r = buf.writeBytes(a0);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeBytes(io.netty.buffer.ByteBuf a0, int a1, int a2) {
        io.netty.buffer.ByteBuf r = buf.writeBytes(a0, a1, a2);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeBytes(io.netty.buffer.ByteBuf a0, int a1) {
        io.netty.buffer.ByteBuf r = buf.writeBytes(a0, a1);
        return r == buf ? this : r;
    }

    @Override
    public int writeBytes(java.nio.channels.ScatteringByteChannel a0, int a1) throws java.io.IOException {
        return buf.writeBytes(a0, a1);
    }

    @Override
    public int writeBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException {
        return buf.writeBytes(a0, a1, a2);
    }

    @Override
    public io.netty.buffer.ByteBuf writeChar(int a0) {
        io.netty.buffer.ByteBuf r = buf.writeChar(a0);
        return r == buf ? this : r;
    }

    @Override
    public char readChar() {
        return buf.readChar();
    }

    @Override
    public io.netty.buffer.ByteBuf writeFloat(float a0) {
        io.netty.buffer.ByteBuf r = buf.writeFloat(a0);
        return r == buf ? this : r;
    }

    @Override
    public float readFloat() {
        return buf.readFloat();
    }

    @Override
    public io.netty.buffer.ByteBuf skipBytes(int a0) {
        io.netty.buffer.ByteBuf r = buf.skipBytes(a0);
        return r == buf ? this : r;
    }

    @Override
    public boolean readBoolean() {
        return buf.readBoolean();
    }

    @Override
    public byte readByte() {
        return buf.readByte();
    }

    @Override
    public short readUnsignedByte() {
        return buf.readUnsignedByte();
    }

    @Override
    public short readShort() {
        return buf.readShort();
    }

    @Override
    public int readUnsignedShort() {
        return buf.readUnsignedShort();
    }

    @Override
    public long readLong() {
        return buf.readLong();
    }

    @Override
    public double readDouble() {
        return buf.readDouble();
    }

    @Override
    public io.netty.buffer.ByteBuf writeBoolean(boolean a0) {
        io.netty.buffer.ByteBuf r = buf.writeBoolean(a0);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeByte(int a0) {
        io.netty.buffer.ByteBuf r = buf.writeByte(a0);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeShort(int a0) {
        io.netty.buffer.ByteBuf r = buf.writeShort(a0);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeLong(long a0) {
        io.netty.buffer.ByteBuf r = buf.writeLong(a0);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeDouble(double a0) {
        io.netty.buffer.ByteBuf r = buf.writeDouble(a0);
        return r == buf ? this : r;
    }

    @Override
    public boolean isReadable() {
        return buf.isReadable();
    }

    @Override
    public boolean isReadable(int a0) {
        return buf.isReadable(a0);
    }

    @Override
    public boolean isWritable(int a0) {
        return buf.isWritable(a0);
    }

    @Override
    public boolean isWritable() {
        return buf.isWritable();
    }

    @Override
    public io.netty.buffer.ByteBuf setIndex(int a0, int a1) {
        io.netty.buffer.ByteBuf r = buf.setIndex(a0, a1);
        return r == buf ? this : r;
    }

    @Override
    public int maxCapacity() {
        return buf.maxCapacity();
    }

    @Override
    public io.netty.buffer.ByteBufAllocator alloc() {
        return buf.alloc();
    }

    @Override
    public io.netty.buffer.ByteBuf asReadOnly() {
        io.netty.buffer.ByteBuf r = buf.asReadOnly();
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf readerIndex(int a0) {
        io.netty.buffer.ByteBuf r = buf.readerIndex(a0);
        return r == buf ? this : r;
    }

    @Override
    public int readerIndex() {
        return buf.readerIndex();
    }

    @Override
    public int writerIndex() {
        return buf.writerIndex();
    }

    @Override
    public io.netty.buffer.ByteBuf writerIndex(int a0) {
        io.netty.buffer.ByteBuf r = buf.writerIndex(a0);
        return r == buf ? this : r;
    }

    @Override
    public int readableBytes() {
        return buf.readableBytes();
    }

    @Override
    public int writableBytes() {
        return buf.writableBytes();
    }

    @Override
    public int maxWritableBytes() {
        return buf.maxWritableBytes();
    }

    @Override
    public io.netty.buffer.ByteBuf markReaderIndex() {
        io.netty.buffer.ByteBuf r = buf.markReaderIndex();
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf resetReaderIndex() {
        io.netty.buffer.ByteBuf r = buf.resetReaderIndex();
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf markWriterIndex() {
        io.netty.buffer.ByteBuf r = buf.markWriterIndex();
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf resetWriterIndex() {
        io.netty.buffer.ByteBuf r = buf.resetWriterIndex();
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf discardReadBytes() {
        io.netty.buffer.ByteBuf r = buf.discardReadBytes();
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf discardSomeReadBytes() {
        io.netty.buffer.ByteBuf r = buf.discardSomeReadBytes();
        return r == buf ? this : r;
    }

    @Override
    public int ensureWritable(int a0, boolean a1) {
        return buf.ensureWritable(a0, a1);
    }

    @Override
    public io.netty.buffer.ByteBuf ensureWritable(int a0) {
        io.netty.buffer.ByteBuf r = buf.ensureWritable(a0);
        return r == buf ? this : r;
    }

    @Override
    public short getUnsignedByte(int a0) {
        return buf.getUnsignedByte(a0);
    }

    @Override
    public short getShortLE(int a0) {
        return buf.getShortLE(a0);
    }

    @Override
    public int getUnsignedShort(int a0) {
        return buf.getUnsignedShort(a0);
    }

    @Override
    public int getUnsignedShortLE(int a0) {
        return buf.getUnsignedShortLE(a0);
    }

    @Override
    public int getMedium(int a0) {
        return buf.getMedium(a0);
    }

    @Override
    public int getMediumLE(int a0) {
        return buf.getMediumLE(a0);
    }

    @Override
    public int getUnsignedMedium(int a0) {
        return buf.getUnsignedMedium(a0);
    }

    @Override
    public int getUnsignedMediumLE(int a0) {
        return buf.getUnsignedMediumLE(a0);
    }

    @Override
    public int getIntLE(int a0) {
        return buf.getIntLE(a0);
    }

    @Override
    public long getUnsignedInt(int a0) {
        return buf.getUnsignedInt(a0);
    }

    @Override
    public long getUnsignedIntLE(int a0) {
        return buf.getUnsignedIntLE(a0);
    }

    @Override
    public long getLongLE(int a0) {
        return buf.getLongLE(a0);
    }

    @Override
    public java.lang.CharSequence getCharSequence(int a0, int a1, java.nio.charset.Charset a2) {
        return buf.getCharSequence(a0, a1, a2);
    }

    @Override
    public io.netty.buffer.ByteBuf setShortLE(int a0, int a1) {
        io.netty.buffer.ByteBuf r = buf.setShortLE(a0, a1);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setMedium(int a0, int a1) {
        io.netty.buffer.ByteBuf r = buf.setMedium(a0, a1);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setMediumLE(int a0, int a1) {
        io.netty.buffer.ByteBuf r = buf.setMediumLE(a0, a1);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setIntLE(int a0, int a1) {
        io.netty.buffer.ByteBuf r = buf.setIntLE(a0, a1);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setLongLE(int a0, long a1) {
        io.netty.buffer.ByteBuf r = buf.setLongLE(a0, a1);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setBytes(int a0, byte[] a1, int a2, int a3) {
        io.netty.buffer.ByteBuf r = buf.setBytes(a0, a1, a2, a3);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setBytes(int a0, byte[] a1) {
        io.netty.buffer.ByteBuf r = buf.setBytes(a0, a1);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setBytes(int a0, io.netty.buffer.ByteBuf a1, int a2, int a3) {
        io.netty.buffer.ByteBuf r = buf.setBytes(a0, a1, a2, a3);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setBytes(int a0, io.netty.buffer.ByteBuf a1, int a2) {
        io.netty.buffer.ByteBuf r = buf.setBytes(a0, a1, a2);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setBytes(int a0, io.netty.buffer.ByteBuf a1) {
        io.netty.buffer.ByteBuf r = buf.setBytes(a0, a1);
        return r == buf ? this : r;
    }

    @Override
    public int setBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException {
        return buf.setBytes(a0, a1, a2, a3);
    }

    @Override
    public int setBytes(int a0, java.nio.channels.ScatteringByteChannel a1, int a2) throws java.io.IOException {
        return buf.setBytes(a0, a1, a2);
    }

    @Override
    public int setBytes(int a0, java.io.InputStream a1, int a2) throws java.io.IOException {
        return buf.setBytes(a0, a1, a2);
    }

    @Override
    public io.netty.buffer.ByteBuf setBytes(int a0, java.nio.ByteBuffer a1) {
        io.netty.buffer.ByteBuf r = buf.setBytes(a0, a1);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf setZero(int a0, int a1) {
        io.netty.buffer.ByteBuf r = buf.setZero(a0, a1);
        return r == buf ? this : r;
    }

    @Override
    public int setCharSequence(int a0, java.lang.CharSequence a1, java.nio.charset.Charset a2) {
        return buf.setCharSequence(a0, a1, a2);
    }

    @Override
    public short readShortLE() {
        return buf.readShortLE();
    }

    @Override
    public int readUnsignedShortLE() {
        return buf.readUnsignedShortLE();
    }

    @Override
    public int readMedium() {
        return buf.readMedium();
    }

    @Override
    public int readMediumLE() {
        return buf.readMediumLE();
    }

    @Override
    public int readUnsignedMedium() {
        return buf.readUnsignedMedium();
    }

    @Override
    public int readUnsignedMediumLE() {
        return buf.readUnsignedMediumLE();
    }

    @Override
    public int readIntLE() {
        return buf.readIntLE();
    }

    @Override
    public long readUnsignedInt() {
        return buf.readUnsignedInt();
    }

    @Override
    public long readUnsignedIntLE() {
        return buf.readUnsignedIntLE();
    }

    @Override
    public long readLongLE() {
        return buf.readLongLE();
    }

    @Override
    public io.netty.buffer.ByteBuf readSlice(int a0) {
        io.netty.buffer.ByteBuf r = buf.readSlice(a0);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf readRetainedSlice(int a0) {
        io.netty.buffer.ByteBuf r = buf.readRetainedSlice(a0);
        return r == buf ? this : r;
    }

    @Override
    public java.lang.CharSequence readCharSequence(int a0, java.nio.charset.Charset a1) {
        return buf.readCharSequence(a0, a1);
    }

    @Override
    public io.netty.buffer.ByteBuf writeShortLE(int a0) {
        io.netty.buffer.ByteBuf r = buf.writeShortLE(a0);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeMedium(int a0) {
        io.netty.buffer.ByteBuf r = buf.writeMedium(a0);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeMediumLE(int a0) {
        io.netty.buffer.ByteBuf r = buf.writeMediumLE(a0);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeIntLE(int a0) {
        io.netty.buffer.ByteBuf r = buf.writeIntLE(a0);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeLongLE(long a0) {
        io.netty.buffer.ByteBuf r = buf.writeLongLE(a0);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf writeZero(int a0) {
        io.netty.buffer.ByteBuf r = buf.writeZero(a0);
        return r == buf ? this : r;
    }

    @Override
    public int writeCharSequence(java.lang.CharSequence a0, java.nio.charset.Charset a1) {
        return buf.writeCharSequence(a0, a1);
    }

    @Override
    public int bytesBefore(byte a0) {
        return buf.bytesBefore(a0);
    }

    @Override
    public int bytesBefore(int a0, int a1, byte a2) {
        return buf.bytesBefore(a0, a1, a2);
    }

    @Override
    public int bytesBefore(int a0, byte a1) {
        return buf.bytesBefore(a0, a1);
    }

    @Override
    public int forEachByte(io.netty.util.ByteProcessor a0) {
        return buf.forEachByte(a0);
    }

    @Override
    public int forEachByte(int a0, int a1, io.netty.util.ByteProcessor a2) {
        return buf.forEachByte(a0, a1, a2);
    }

    @Override
    public int forEachByteDesc(io.netty.util.ByteProcessor a0) {
        return buf.forEachByteDesc(a0);
    }

    @Override
    public int forEachByteDesc(int a0, int a1, io.netty.util.ByteProcessor a2) {
        return buf.forEachByteDesc(a0, a1, a2);
    }

    @Override
    public io.netty.buffer.ByteBuf retainedSlice(int a0, int a1) {
        io.netty.buffer.ByteBuf r = buf.retainedSlice(a0, a1);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf retainedSlice() {
        io.netty.buffer.ByteBuf r = buf.retainedSlice();
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf retainedDuplicate() {
        io.netty.buffer.ByteBuf r = buf.retainedDuplicate();
        return r == buf ? this : r;
    }

    @Override
    public int nioBufferCount() {
        return buf.nioBufferCount();
    }

    @Override
    public java.nio.ByteBuffer nioBuffer(int a0, int a1) {
        return buf.nioBuffer(a0, a1);
    }

    @Override
    public java.nio.ByteBuffer nioBuffer() {
        return buf.nioBuffer();
    }

    @Override
    public java.nio.ByteBuffer internalNioBuffer(int a0, int a1) {
        return buf.internalNioBuffer(a0, a1);
    }

    @Override
    public java.nio.ByteBuffer[] nioBuffers() {
        return buf.nioBuffers();
    }

    @Override
    public java.nio.ByteBuffer[] nioBuffers(int a0, int a1) {
        return buf.nioBuffers(a0, a1);
    }

    @Override
    public boolean hasMemoryAddress() {
        return buf.hasMemoryAddress();
    }

    @Override
    public long memoryAddress() {
        return buf.memoryAddress();
    }

    @Override
    public io.netty.buffer.ByteBuf retain(int a0) {
        io.netty.buffer.ByteBuf r = buf.retain(a0);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf retain() {
        io.netty.buffer.ByteBuf r = buf.retain();
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf touch(java.lang.Object a0) {
        io.netty.buffer.ByteBuf r = buf.touch(a0);
        return r == buf ? this : r;
    }

    @Override
    public io.netty.buffer.ByteBuf touch() {
        io.netty.buffer.ByteBuf r = buf.touch();
        return r == buf ? this : r;
    }

    @Override
    public boolean release(int a0) {
        return buf.release(a0);
    }

    @Override
    public boolean release() {
        return buf.release();
    }

    @Override
    public int refCnt() {
        return buf.refCnt();
    }

}
