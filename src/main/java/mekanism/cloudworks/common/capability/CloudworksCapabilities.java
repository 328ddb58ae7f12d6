/*
 * Registers the CloudworksEnabled capability with Forge at most once, pairing an NBT storage
 * adapter with DefaultCloudworksEnabled as the default factory; once registered, Forge fills the
 * injected ENABLED field.
 */
package mekanism.cloudworks.common.capability;

import mekanism.cloudworks.api.CloudworksEnabled;

import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityInject;
import net.minecraftforge.common.capabilities.CapabilityManager;

public final class CloudworksCapabilities {

    @CapabilityInject(CloudworksEnabled.class)
    public static Capability<CloudworksEnabled> ENABLED = null;

    private static boolean registered;

    private CloudworksCapabilities() {
    }

    /**
     * The synchronized check of the registered flag makes repeated or concurrent calls register
     * only once.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        CapabilityManager.INSTANCE.register(CloudworksEnabled.class, new Capability.IStorage<CloudworksEnabled>() {
            @Override
            public NBTBase writeNBT(Capability<CloudworksEnabled> capability, CloudworksEnabled instance,
                    EnumFacing side) {
                // A null instance serializes to an empty compound instead of throwing.
                return instance == null ? new NBTTagCompound() : instance.serializeNBT();
            }

            @Override
            public void readNBT(Capability<CloudworksEnabled> capability, CloudworksEnabled instance,
                    EnumFacing side,
                    NBTBase nbt) {
                // Any tag that is not a compound, including null, is replaced by an empty compound
                // so deserializeNBT always receives a compound.
                instance.deserializeNBT(nbt instanceof NBTTagCompound ? (NBTTagCompound) nbt : new NBTTagCompound());
            }
        }, DefaultCloudworksEnabled::new);
        // The flag is set only after registration returns, so a call that throws leaves it false
        // and a later call tries again.
        registered = true;
    }
}
