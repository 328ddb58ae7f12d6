/*
 * Describes an extension by id and positive version, and pairs a Reader and a Writer to move its
 * value to and from NBT. encode makes a fresh compound for the writer to fill, while decode passes
 * a compound straight to the reader. Both are package-private, so only code in this package
 * converts values.
 */
package mekanism.cloudworks.api;

import java.util.Objects;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;

/** Cloudworks extension descriptor with a versioned NBT codec. */
public final class CloudworksExtensionType<T> {

    private final ResourceLocation id;
    private final int version;
    private final Reader<T> reader;
    private final Writer<T> writer;

    public CloudworksExtensionType(ResourceLocation id, int version, Reader<T> reader, Writer<T> writer) {
        // Zero and negative versions are rejected at construction.
        if (version <= 0) {
            throw new IllegalArgumentException("Extension version must be positive");
        }
        this.id = Objects.requireNonNull(id, "id");
        this.version = version;
        this.reader = Objects.requireNonNull(reader, "reader");
        this.writer = Objects.requireNonNull(writer, "writer");
    }

    public ResourceLocation id() {
        return id;
    }

    public int version() {
        return version;
    }

    T decode(NBTTagCompound data) {
        return reader.read(data);
    }

    NBTTagCompound encode(T value) {
        NBTTagCompound result = new NBTTagCompound();
        writer.write(value, result);
        return result;
    }

    /** Builds the extension value from its NBT payload. */
    public interface Reader<T> {
        T read(NBTTagCompound data);
    }

    /**
     * The writer fills the compound it is given rather than returning one.
     */
    public interface Writer<T> {
        void write(T value, NBTTagCompound data);
    }
}
