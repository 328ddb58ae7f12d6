// Stand-in for Forge 1.12.2's net.minecraftforge.common.capabilities.CapabilityDispatcher (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.common.capabilities;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.common.util.INBTSerializable;

/**
 * The providers attached to one object (by {@link net.minecraftforge.event.AttachCapabilitiesEvent}).
 * An entity, tile or stack answers getCapability/hasCapability through it and stores its
 * serializable providers under their keys ("ForgeCaps" in Forge's saves).
 */
public class CapabilityDispatcher implements ICapabilitySerializable<NBTTagCompound> {
    private final Map<ResourceLocation, ICapabilityProvider> providers;
    private final ICapabilityProvider parent;

    public CapabilityDispatcher(Map<ResourceLocation, ICapabilityProvider> providers, @Nullable ICapabilityProvider parent) {
        this.providers = new LinkedHashMap<>(providers);
        this.parent = parent;
    }

    public CapabilityDispatcher(Map<ResourceLocation, ICapabilityProvider> providers) {
        this(providers, null);
    }

    public Map<ResourceLocation, ICapabilityProvider> getProviders() {
        return providers;
    }

    @Override
    public boolean hasCapability(Capability<?> capability, @Nullable EnumFacing facing) {
        if (capability == null) {
            return false;
        }
        if (parent != null && parent.hasCapability(capability, facing)) {
            return true;
        }
        for (ICapabilityProvider provider : providers.values()) {
            if (provider.hasCapability(capability, facing)) {
                return true;
            }
        }
        return false;
    }

    @Override
    @Nullable
    public <T> T getCapability(Capability<T> capability, @Nullable EnumFacing facing) {
        if (capability == null) {
            return null;
        }
        if (parent != null && parent.hasCapability(capability, facing)) {
            return parent.getCapability(capability, facing);
        }
        for (ICapabilityProvider provider : providers.values()) {
            if (provider.hasCapability(capability, facing)) {
                return provider.getCapability(capability, facing);
            }
        }
        return null;
    }

    /**
     * Only the attached providers are written, each under its key; Forge's dispatcher also saves
     * an INBTSerializable parent under the key "Parent" and reads it back in deserializeNBT.
     */
    @Override
    public NBTTagCompound serializeNBT() {
        NBTTagCompound tag = new NBTTagCompound();
        for (Map.Entry<ResourceLocation, ICapabilityProvider> entry : providers.entrySet()) {
            if (entry.getValue() instanceof INBTSerializable) {
                NBTBase value = ((INBTSerializable<?>) entry.getValue()).serializeNBT();
                if (value != null) {
                    tag.func_74782_a(entry.getKey().toString(), value);
                }
            }
        }
        return tag;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void deserializeNBT(NBTTagCompound nbt) {
        if (nbt == null) {
            return;
        }
        for (Map.Entry<ResourceLocation, ICapabilityProvider> entry : providers.entrySet()) {
            String key = entry.getKey().toString();
            if (entry.getValue() instanceof INBTSerializable && nbt.func_74764_b(key)) {
                ((INBTSerializable) entry.getValue()).deserializeNBT(nbt.func_74781_a(key));
            }
        }
    }
}
