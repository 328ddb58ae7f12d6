/*
 * Adapts infuse resources, meaning an infuse type plus an amount, to the QIO resource codec
 * registry. Every operation first normalizes the value: null or empty input is rejected and the
 * amount is collapsed to 1. Two resources therefore count as the same only by infuse type name. A
 * template stores just that name and reads back as a one-unit resource. register() must run before
 * descriptors are built, and descriptor() calls it itself.
 */
package mekanism.cloudworks.common.recipe;

import java.util.Objects;

import mekanism.api.infuse.InfuseRegistry;
import mekanism.api.infuse.InfuseType;
import mekanism.api.qio.resource.QIOResourceCodec;
import mekanism.api.qio.resource.QIOResourceCodecRegistry;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.common.InfuseStorage;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;

public final class CloudworksInfuseResourceCodec implements QIOResourceCodec<InfuseStorage> {
    public static final ResourceLocation ID = new ResourceLocation("cloudworks", "infuse");
    public static final CloudworksInfuseResourceCodec INSTANCE = new CloudworksInfuseResourceCodec();

    /**
     * Set once by register() and guarded by its lock, so later calls skip the registry lookup
     * entirely.
     */
    private static boolean registered;

    private CloudworksInfuseResourceCodec() {
    }

    public static synchronized void register() {
        if (!registered) {
            // Skips registering if a codec already holds this ID in the registry, so no duplicate
            // registration happens under the same ID.
            if (!QIOResourceCodecRegistry.INSTANCE.isRegistered(ID)) {
                QIOResourceCodecRegistry.INSTANCE.register(INSTANCE);
            }
            registered = true;
        }
    }

    /**
     * Registers lazily so that any descriptor handed out refers to a codec the registry already
     * knows.
     */
    public static QIOResourceDescriptor descriptor(InfuseStorage resource) {
        register();
        return QIOResourceDescriptor.of(INSTANCE, resource);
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
        // Null fails here with NullPointerException, while a missing type or an amount of zero or
        // below fails below with IllegalArgumentException.
        Objects.requireNonNull(value, "Infuse resource cannot be null");
        InfuseType type = value.getType();
        if (type == null || value.getAmount() <= 0) {
            throw new IllegalArgumentException("Infuse resource cannot be empty");
        }
        // The amount is dropped, so a stack of 40 of some type normalizes to the same type at
        // amount 1.
        return new InfuseStorage(type, 1);
    }

    @Override
    public boolean sameType(InfuseStorage first, InfuseStorage second) {
        // Both sides are normalized first, so an empty argument throws instead of returning false;
        // equality is by type name, not by object identity.
        return normalize(first).getType().name.equals(normalize(second).getType().name);
    }

    @Override
    public int typeHash(InfuseStorage value) {
        return normalize(value).getType().name.hashCode();
    }

    @Override
    public NBTTagCompound writeTemplate(InfuseStorage value) {
        NBTTagCompound payload = new NBTTagCompound();
        // Only the type name is stored and the amount is not written, which is why readTemplate
        // always rebuilds amount 1.
        payload.func_74778_a("type", normalize(value).getType().name);
        return payload;
    }

    @Override
    public InfuseStorage readTemplate(NBTTagCompound payload, int codecVersion) {
        // Any codec version except 1 is rejected.
        if (codecVersion != 1) {
            throw new IllegalArgumentException("Unsupported infuse codec version");
        }
        InfuseType type = InfuseRegistry.get(payload.func_74779_i("type"));
        // A name that InfuseRegistry does not resolve, including a missing key, ends the read with
        // an exception.
        if (type == null) {
            throw new IllegalArgumentException("Unknown InfuseType");
        }
        return new InfuseStorage(type, 1);
    }

    public long getStorageUnitsPerUnit() {
        return 1L;
    }
}
