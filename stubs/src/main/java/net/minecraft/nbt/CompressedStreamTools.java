// Stand-in for Minecraft 1.12.2's net.minecraft.nbt.CompressedStreamTools (outside code, served by no registry): only what the mod calls.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** A root tag is written as: type byte 10, empty name (UTF), compound payload. */
public class CompressedStreamTools {

    /** readCompressed: gzip. */
    public static NBTTagCompound func_74796_a(InputStream in) throws IOException {
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)))) {
            return func_152456_a(data, NBTSizeTracker.field_152451_a);
        }
    }

    /** writeCompressed: gzip. */
    public static void func_74799_a(NBTTagCompound tag, OutputStream out) throws IOException {
        try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)))) {
            func_74800_a(tag, data);
        }
    }

    /** safeWrite: writes a temporary file then moves it into place. */
    public static void func_74795_b(NBTTagCompound tag, File file) throws IOException {
        File tmp = new File(file.getAbsolutePath() + "_tmp");
        if (tmp.exists()) {
            tmp.delete();
        }
        func_74793_a(tag, tmp);
        if (file.exists()) {
            file.delete();
        }
        if (file.exists()) {
            throw new IOException("Failed to delete " + file);
        }
        // A failed rename throws here, while Minecraft ignores the result of renameTo.
        if (!tmp.renameTo(file)) {
            throw new IOException("Failed to rename " + tmp + " to " + file);
        }
    }

    /** write (uncompressed) to a file. */
    public static void func_74793_a(NBTTagCompound tag, File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            func_74800_a(tag, out);
        }
    }

    /** read (uncompressed) from a file; null when it does not exist. */
    public static NBTTagCompound func_74797_a(File file) throws IOException {
        if (!file.exists()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            return func_152456_a(in, NBTSizeTracker.field_152451_a);
        }
    }

    public static NBTTagCompound func_74794_a(DataInputStream in) throws IOException {
        return func_152456_a(in, NBTSizeTracker.field_152451_a);
    }

    public static NBTTagCompound func_152456_a(DataInput in, NBTSizeTracker tracker) throws IOException {
        byte type = in.readByte();
        if (type == 0) {
            throw new IOException("Root tag must be a named compound tag");
        }
        in.readUTF();
        NBTBase tag = NBTBase.create(type);
        tag.read(in, 0, tracker);
        if (!(tag instanceof NBTTagCompound)) {
            throw new IOException("Root tag must be a named compound tag");
        }
        return (NBTTagCompound) tag;
    }

    public static void func_74800_a(NBTTagCompound tag, DataOutput out) throws IOException {
        out.writeByte(tag.func_74732_a());
        out.writeUTF("");
        tag.write(out);
    }
}
