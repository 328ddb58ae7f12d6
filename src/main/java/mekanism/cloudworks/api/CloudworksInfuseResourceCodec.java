/*
 * Adapts material infusions to the QIO resource codec so they are described, compared, hashed and
 * stored by type alone. Each overridden comparison, hash and template write passes values through
 * normalize, which keeps the type and sets the amount to 1, so amounts never affect equality,
 * hashing or templates. Registration is lazy: descriptor calls register first, and a process-wide
 * flag limits the registry check to the first call. Templates hold the type's name and are read
 * back through InfuseRegistry, for codec version 1 only.
 */
package mekanism.cloudworks.api;

import java.util.Locale;
import java.util.Objects;

import mekanism.api.infuse.InfuseRegistry;
import mekanism.api.infuse.InfuseType;
import mekanism.api.qio.resource.QIOResourceCodec;
import mekanism.api.qio.resource.QIOResourceCodecRegistry;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.common.InfuseStorage;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;

/** Built-in exact QIO codec for Mekanism's material infusions. */
public final class CloudworksInfuseResourceCodec implements QIOResourceCodec<InfuseStorage> {

    public static final ResourceLocation ID = new ResourceLocation("cloudworks", "infuse");
    public static final CloudworksInfuseResourceCodec INSTANCE = new CloudworksInfuseResourceCodec();
    /**
     * Guarded by the synchronized register; it is set even when another codec already holds ID, so
     * later calls never retry.
     */
    private static boolean registered;

    private CloudworksInfuseResourceCodec() {
    }

    /** Registers the built-in codec. Repeated calls are safe and never replace another addon's codec. */
    public static synchronized void register() {
        if (!registered) {
            // When another codec already holds ID, this instance is not registered, yet
            // descriptors built here are still given INSTANCE.
            if (!QIOResourceCodecRegistry.INSTANCE.isRegistered(ID)) {
                QIOResourceCodecRegistry.INSTANCE.register(INSTANCE);
            }
            registered = true;
        }
    }

    public static QIOResourceDescriptor descriptor(InfuseStorage type) {
        register();
        return QIOResourceDescriptor.of(INSTANCE, type);
    }

    public static QIOResourceDescriptor descriptor(String infuseName) {
        if (infuseName == null || infuseName.trim().isEmpty()) {
            throw new IllegalArgumentException("Empty infusion type");
        }
        // The name is upper-cased with Locale.ROOT so the lookup does not depend on the default
        // locale's casing rules.
        InfuseType type = InfuseRegistry.get(infuseName.toUpperCase(Locale.ROOT));
        if (type == null) {
            throw new IllegalArgumentException("Unknown infusion type: " + infuseName);
        }
        // A fixed amount of 1 builds a one-unit template of the type.
        return descriptor(new InfuseStorage(type, 1));
    }

    public ResourceLocation getCodecId() {
        return ID;
    }

    @Override
    public String getFamily() {
        return "infuse";
    }

    @Override
    public Class<InfuseStorage> getValueClass() {
        return InfuseStorage.class;
    }

    @Override
    public InfuseStorage normalize(InfuseStorage value) {
        Objects.requireNonNull(value, "Infuse resource cannot be null");
        InfuseType type = value.getType();
        // A null type or an amount of zero or less counts as empty and throws; otherwise a new
        // storage with amount 1 is returned and the argument is left unchanged.
        if (type == null || value.getAmount() <= 0) {
            throw new IllegalArgumentException("Infuse resource cannot be empty");
        }
        return new InfuseStorage(type, 1);
    }

    @Override
    public boolean sameType(InfuseStorage left, InfuseStorage right) {
        // Types are compared by name after normalization, so storages of one type holding 5 and
        // 100 are the same type; an empty argument throws.
        return normalize(left).getType().name.equals(normalize(right).getType().name);
    }

    @Override
    public int typeHash(InfuseStorage value) {
        // Hashes the same name that sameType compares, so values that are the same type get equal
        // hashes.
        return normalize(value).getType().name.hashCode();
    }

    @Override
    public NBTTagCompound writeTemplate(InfuseStorage value) {
        NBTTagCompound tag = new NBTTagCompound();
        // Only the type name is stored; the amount is not part of the template.
        tag.func_74778_a("type", normalize(value).getType().name);
        return tag;
    }

    @Override
    public InfuseStorage readTemplate(NBTTagCompound tag, int version) {
        // Any version other than 1 throws rather than being read.
        if (version != 1) {
            throw new IllegalArgumentException("Unsupported infuse codec version");
        }
        // The stored name is looked up as it is, without the upper-casing that descriptor(String)
        // applies.
        InfuseType type = InfuseRegistry.get(tag.func_74779_i("type"));
        if (type == null) {
            throw new IllegalArgumentException("Unknown InfuseType");
        }
        return new InfuseStorage(type, 1);
    }

    public long getStorageUnitsPerUnit() {
        return 1;
    }
}
