// Stand-in for Mekanism 1.12.2's mekanism.api.qio.resource.QIOResourceDescriptor (outside code, served by no registry): only what the mod calls.
package mekanism.api.qio.resource;

import java.util.Objects;

import javax.annotation.Nullable;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import mekanism.api.gas.GasStack;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTSizeTracker;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fluids.FluidStack;

/**
 * An amount-free description of one resource type: the codec id, its family, the codec version and
 * the codec's NBT template. Two descriptors are equal when codec id, version and template are
 * equal. A descriptor whose codec is not registered (or whose template no longer reads) is kept
 * as read, but is not resolved. Descriptors sort by codec id, then version, then template text.
 */
public final class QIOResourceDescriptor implements Comparable<QIOResourceDescriptor> {
    private static final String CODEC = "codec";
    private static final String FAMILY = "family";
    private static final String VERSION = "version";
    private static final String PAYLOAD = "payload";

    private final ResourceLocation codecId;
    private final String family;
    private final int codecVersion;
    private final NBTTagCompound payload;
    private final int hash;

    private QIOResourceDescriptor(ResourceLocation codecId, String family, int codecVersion, NBTTagCompound payload) {
        this.codecId = codecId;
        this.family = family;
        this.codecVersion = codecVersion;
        this.payload = payload;
        this.hash = Objects.hash(codecId, codecVersion, payload);
    }

    /** Describes the value's type with the codec; throws if the codec rejects the value. */
    public static <T> QIOResourceDescriptor of(QIOResourceCodec<T> codec, T value) {
        Objects.requireNonNull(codec, "codec");
        T normal = codec.normalize(Objects.requireNonNull(value, "value"));
        NBTTagCompound template = codec.writeTemplate(normal);
        if (template == null) {
            throw new IllegalArgumentException("Codec " + codec.getCodecId() + " wrote no template");
        }
        return new QIOResourceDescriptor(codec.getCodecId(), QIOResourceFamily.requireValid(codec.getFamily()),
              codec.getCodecVersion(), template.func_74737_b());
    }

    /**
     * Reads a descriptor written by write(). A tag without a codec id, or with a bad id or family,
     * throws IllegalArgumentException. When the codec is registered the template is read back and
     * written again, so equal resources give equal descriptors.
     */
    public static QIOResourceDescriptor read(NBTTagCompound tag) {
        if (tag == null || !tag.func_150297_b(CODEC, 8)) {
            throw new IllegalArgumentException("QIO resource descriptor without codec id");
        }
        ResourceLocation id;
        try {
            id = new ResourceLocation(tag.func_74779_i(CODEC));
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Invalid QIO resource codec id", e);
        }
        int version = tag.func_150297_b(VERSION, 99) ? tag.func_74762_e(VERSION) : 1;
        NBTTagCompound payload = tag.func_150297_b(PAYLOAD, 10) ? tag.func_74775_l(PAYLOAD).func_74737_b() : new NBTTagCompound();
        QIOResourceCodec<?> codec = QIOResourceCodecRegistry.INSTANCE.get(id);
        if (codec != null) {
            QIOResourceDescriptor canonical = canonical(codec, payload, version);
            if (canonical != null) {
                return canonical;
            }
            return new QIOResourceDescriptor(id, codec.getFamily(), version, payload);
        }
        String family = tag.func_74779_i(FAMILY);
        return new QIOResourceDescriptor(id, QIOResourceFamily.requireValid(family), version, payload);
    }

    @Nullable
    private static <T> QIOResourceDescriptor canonical(QIOResourceCodec<T> codec, NBTTagCompound payload, int version) {
        try {
            T value = codec.readTemplate(payload.func_74737_b(), version);
            return value == null ? null : of(codec, value);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Reads a descriptor written by write(ByteBuf). */
    public static QIOResourceDescriptor read(ByteBuf buffer) {
        try {
            return read(CompressedStreamTools.func_152456_a(new ByteBufInputStream(buffer), new NBTSizeTracker(2097152L)));
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("Unreadable QIO resource descriptor", e);
        }
    }

    public NBTTagCompound write() {
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74778_a(CODEC, codecId.toString());
        tag.func_74778_a(FAMILY, family);
        tag.func_74768_a(VERSION, codecVersion);
        tag.func_74782_a(PAYLOAD, payload.func_74737_b());
        return tag;
    }

    public void write(ByteBuf buffer) {
        try {
            CompressedStreamTools.func_74800_a(write(), new ByteBufOutputStream(buffer));
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Could not write QIO resource descriptor", e);
        }
    }

    public ResourceLocation getCodecId() {
        return codecId;
    }

    public String getFamily() {
        return family;
    }

    public int getCodecVersion() {
        return codecVersion;
    }

    /** A copy of the codec's template. */
    public NBTTagCompound getPayload() {
        return payload.func_74737_b();
    }

    @Nullable
    public QIOResourceCodec<?> getCodec() {
        return QIOResourceCodecRegistry.INSTANCE.get(codecId);
    }

    /** Storage units one unit of this resource takes, as its codec says (1 if the codec is missing). */
    public long getStorageUnitsPerUnit() {
        QIOResourceCodec<?> codec = getCodec();
        return codec == null ? 1L : Math.max(1L, codec.getStorageUnitsPerUnit());
    }

    public boolean isResolved() {
        return resolve() != null;
    }

    /** The value this descriptor stands for (amount 1), or null if its codec is missing or rejects it. */
    @Nullable
    public Object resolve() {
        QIOResourceCodec<?> codec = getCodec();
        return codec == null ? null : readWith(codec);
    }

    /** The value, if this descriptor belongs to that codec; otherwise null. */
    @Nullable
    public <T> T resolve(QIOResourceCodec<T> codec) {
        if (codec == null || !codecId.equals(codec.getCodecId())) {
            return null;
        }
        return readWith(codec);
    }

    @Nullable
    private <T> T readWith(QIOResourceCodec<T> codec) {
        try {
            T value = codec.readTemplate(payload.func_74737_b(), codecVersion);
            return codec.getValueClass().isInstance(value) ? value : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A fresh item stack of count 1, or null if this is not a resolvable item resource. */
    @Nullable
    public ItemStack resolveItemStackTemplate() {
        ItemStack stack = resolve(QIOResourceCodecs.ITEM_STACK);
        return stack == null ? null : stack.func_77946_l();
    }

    @Nullable
    public FluidStack resolveFluidStackTemplate() {
        FluidStack stack = resolve(QIOResourceCodecs.FLUID_STACK);
        return stack == null ? null : stack.copy();
    }

    @Nullable
    public GasStack resolveGasStackTemplate() {
        GasStack stack = resolve(QIOResourceCodecs.GAS_STACK);
        return stack == null ? null : stack.copy();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof QIOResourceDescriptor)) {
            return false;
        }
        QIOResourceDescriptor other = (QIOResourceDescriptor) o;
        return hash == other.hash && codecVersion == other.codecVersion && codecId.equals(other.codecId)
              && payload.equals(other.payload);
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public int compareTo(QIOResourceDescriptor other) {
        int result = codecId.toString().compareTo(other.codecId.toString());
        if (result == 0) {
            result = Integer.compare(codecVersion, other.codecVersion);
        }
        if (result == 0 && !payload.equals(other.payload)) {
            result = payload.toString().compareTo(other.payload.toString());
            if (result == 0) {
                result = Integer.compare(payload.hashCode(), other.payload.hashCode());
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return codecId + "@" + codecVersion + payload;
    }
}
