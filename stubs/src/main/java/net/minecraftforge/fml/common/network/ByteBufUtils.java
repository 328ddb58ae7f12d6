// Stand-in for Forge 1.12.2's net.minecraftforge.fml.common.network.ByteBufUtils (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.fml.common.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;

/** Var-ints, UTF-8 strings, NBT compounds and item stacks on a netty buffer. */
public final class ByteBufUtils {
    private ByteBufUtils() {
    }

    public static int varIntByteCount(int value) {
        int count = 1;
        while ((value & ~0x7F) != 0) {
            value >>>= 7;
            count++;
        }
        return count;
    }

    public static void writeVarInt(ByteBuf to, int value, int maxSize) {
        if (varIntByteCount(value) > maxSize) {
            throw new IllegalArgumentException("Integer " + value + " does not fit in " + maxSize + " bytes");
        }
        while ((value & ~0x7F) != 0) {
            to.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        to.writeByte(value);
    }

    public static int readVarInt(ByteBuf from, int maxSize) {
        int result = 0;
        int read = 0;
        byte b;
        do {
            if (read >= maxSize) {
                throw new IllegalArgumentException("Var-int longer than " + maxSize + " bytes");
            }
            b = from.readByte();
            result |= (b & 0x7F) << (7 * read);
            read++;
        } while ((b & 0x80) != 0);
        return result;
    }

    public static void writeUTF8String(ByteBuf to, String string) {
        byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        // Forge caps this length prefix at 2 bytes (at most 16383 UTF-8 bytes) and reads it back
        // the same way, while this stub allows 5.
        writeVarInt(to, bytes.length, 5);
        to.writeBytes(bytes);
    }

    public static String readUTF8String(ByteBuf from) {
        int length = readVarInt(from, 5);
        if (length < 0 || length > from.readableBytes()) {
            throw new IllegalArgumentException("String length " + length + " exceeds the readable bytes");
        }
        byte[] bytes = new byte[length];
        from.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** A presence byte, then the compound in NBT's binary form. */
    public static void writeTag(ByteBuf to, @Nullable NBTTagCompound tag) {
        // Forge writes no presence boolean: a null tag is a lone zero byte, and otherwise the
        // compound's own type byte comes first.
        to.writeBoolean(tag != null);
        if (tag != null) {
            try (ByteBufOutputStream out = new ByteBufOutputStream(to)) {
                CompressedStreamTools.func_74800_a(tag, out);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot write NBT", e);
            }
        }
    }

    @Nullable
    public static NBTTagCompound readTag(ByteBuf from) {
        if (!from.readBoolean()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new ByteBufInputStream(from))) {
            return CompressedStreamTools.func_74794_a(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read NBT", e);
        }
    }

    /** An empty stack is a null tag; any other stack is its saved compound (item, count, damage, tag). */
    public static void writeItemStack(ByteBuf to, ItemStack stack) {
        // Forge writes a short item id (-1 when empty), a count byte, a damage short, then the
        // tag, rather than one compound.
        writeTag(to, stack == null || stack.func_190926_b() ? null : stack.func_77955_b(new NBTTagCompound()));
    }

    public static ItemStack readItemStack(ByteBuf from) {
        NBTTagCompound tag = readTag(from);
        return tag == null ? ItemStack.field_190927_a : new ItemStack(tag);
    }
}
